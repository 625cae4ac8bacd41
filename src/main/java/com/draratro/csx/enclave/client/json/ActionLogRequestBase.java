package com.draratro.csx.enclave.client.json;

import android.os.Build;

import com.draratro.csx.enclave.client.Api;
import com.draratro.csx.enclave.client.IEnclaveWrapper;
import com.draratro.csx.enclave.client.account.information.IAccountInformationNg;
import com.draratro.csx.enclave.client.actionlog.IActionLogNg;
import com.draratro.csx.enclave.client.consolelog.Console;
import com.draratro.csx.model.CodeValue;
import com.draratro.csx.model.Content;
import com.draratro.csx.model.ContentList;
import com.draratro.csx.model.EventType;
import com.draratro.csx.model.IdType;
import com.draratro.csx.model.LocationType;
import com.draratro.csx.model.NetworkType;
import com.draratro.csx.model.request.ReportRequestBase;
import com.draratro.csx.model.validation.ValidationException;
import com.draratro.csx.model.validation.Validator;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class add the action log to the wrapper.
 */
public abstract class ActionLogRequestBase {

    /** Tag of string for get to debug of class. */
    private static final String TAG = ActionLogRequestBase.class.getSimpleName();

    /** Upper limit of the JSON size. */
    protected static final Integer MAX_LOG_SIZE = 40 * 1024;

    /** Wrapper of API. */
    private IEnclaveWrapper apiWrapper = null;

    /** Flag to use GUID. (true=use GUID, false=not use) */
    private boolean useGuid = true;

    /**
     * Validate the specified log.
     *
     * @param log the specified log.
     * @return 0 if the log is valid, otherwise an error code.
     */
    private int validateLog(final ReportRequestBase<?, ?, ?> log) {

        // result.
        int result;

        // validate parameter.
        if (log == null) {
            Console.error(TAG, "parameter error (log is null)");
            result = 201392389;
            return result;
        }

        // validate log service info.
        Object serviceInfo = log.getServiceInfo();
        // Service info is optional; only a present value is validated.
        if (serviceInfo != null) {
            try {
                Validator.validate(serviceInfo);

            } catch (ValidationException e) {
                // validation error (service info).
                Console.error(TAG, "validation error (service info)");
                Console.debug(TAG, e.getMessage());
                result = 201392389;
                return result;
            }
        }

        // validate log action.
        result = validateActionType(log);
        if (result != 0) {
            return result;
        }

        // validate log contents.
        result = validateContents(log);
        if (result != 0) {
            return result;
        }

        result = 0;

        return result;
    }

    /**
     * Send the specified JSON to the action log API.
     *
     * @param json the specified JSON.
     * @return 0 on success, otherwise an error code.
     */
    private int sendActionLog(final String json) {
        // get api.
        IActionLogNg api = getApi(IActionLogNg.class);
        if (api == null) {
            Console.error(TAG, "getApi error (IActionLogNg)");
            return 201392391;
        }

        // send the json.
        int result = api.addActionLog(json);
        if (result != 0) {
            Console.error(TAG, "addActionLog error");
        }

        return result;
    }

    /**
     * Determine if the specified value is contained in specified enum or not.
     *
     * @param enumz the specified enum.
     * @param value the specified value.
     * @return True if the value is containing, otherwise false.
     */
    private boolean isEnumValue(final Class<? extends CodeValue> enumz, final Integer value) {

        boolean result = false;

        CodeValue[] enumList = enumz.getEnumConstants();
        for (int i = 0; i < enumList.length; i++) {
            CodeValue e = enumList[i];
            // Compares by equals, so a null value throws NullPointerException only if the enum has
            // constants; an empty enum always gives false.
            if (value.equals(e.getValue())) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Validate action type.
     *
     * @param log the specified action log object.
     * @return 0 if the action is valid, otherwise an error code.
     */
    private int validateActionType(final ReportRequestBase<?, ?, ?> log) {
        // result.
        int result;

        // validate action type ID.
        Integer actionTypeId = log.getActionTypeId();
        Object action = log.getAction();
        // A null action type ID is accepted only when there is no action; an action without a type
        // is rejected.
        if (actionTypeId == null) {

            if (action != null) {
                // action type ID is null.
                Console.error(TAG, "validation error (action type ID is null)");
                result = 201392389;
                return result;
            }

        } else if (!isEnumValue(EventType.class, actionTypeId)) {
            // action type ID is invalid.
            Console.error(TAG, "validation error (action type ID)");
            result = 201392389;
            return result;

        } else if (action != null) {
            // validate action for action type ID.
            try {
                Validator.validate(action);

            } catch (ValidationException e) {
                // validation error (action).
                Console.error(TAG, "validation error (action)");
                Console.debug(TAG, e.getMessage());
                result = 201392389;
                return result;
            }
        }

        result = 0;

        return result;
    }

    /**
     * Validate contents.
     *
     * @param log the specified action log object.
     * @return 0 if the contents are valid, otherwise an error code.
     */
    private int validateContents(final ReportRequestBase<?, ?, ?> log) {
        // result.
        int result;

        // validate content.
        ContentList<?> contents = log.getContents();
        if (contents == null) {
            result = 0;
            return result;
        }

        final int size = contents.size();
        for (int i = 0; i < size; i++) {
            Content content = contents.get(i);

            // validate content type ID.
            try {
                Validator.validate(content);

            } catch (ValidationException e) {
                // validation error (content).
                Console.error(TAG, "validation error (content type ID)");
                Console.debug(TAG, e.getMessage());
                result = 201392389;
                return result;
            }

            // validate content info for action type ID.
            Object contentInfo = content.getInfo();
            // Content info is optional; the content itself is always validated first.
            if (contentInfo == null) {
                continue;
            }

            try {
                Validator.validate(contentInfo);

            } catch (ValidationException e) {
                // validation error (content info).
                Console.error(TAG, "validation error (content info)");
                Console.debug(TAG, e.getMessage());
                result = 201392389;
                return result;
            }
        }

        result = 0;

        return result;
    }

    /**
     * Fill the common header to the specified action log.
     *
     * @param log the specified action log object.
     * @param userProperty the user property.
     * @return 0 on success, otherwise an error code.
     */
    private int fillLogHeader(final ReportRequestBase<?, ?, ?> log, final JSONObject[] userProperty) {
        // result.
        int result;

        // set uid.
        log.setId(UUID.randomUUID().toString());

        // set time zone offset.
        log.setTimeZoneOffset(getTimeZoneOffset());

        // set timestamp.
        log.setTimestamp(System.currentTimeMillis());

        // set location type and country.
        try {
            // getISO3Country throws MissingResourceException when the locale has no three-letter
            // code; the country is then left unset and the location type is UNKNOWN.
            String country = Locale.getDefault().getISO3Country();
            log.setLocationType(LocationType.COUNTRY.getValue());
            log.setCountry(country);

        } catch (MissingResourceException e) {
            // unknown location type.
            Console.error(TAG, "get country code error");
            log.setLocationType(LocationType.UNKNOWN.getValue());
        }

        // set network type.
        setSourceType(log);

        // set user info.
        fillUserInfo(log, userProperty);

        // set terminal info.
        log.setManufacturer(getManufacturer());
        log.setDeviceBrand(getDeviceBrand());
        log.setModel(getModel());
        log.setPlatform(getPlatform());
        log.setOsRelease(getOsRelease());
        log.setExtraInfo1(getExtraInfo1());
        log.setExtraInfo2(getExtraInfo2());

        // set service id.
        String serviceId = getServiceId();
        // The service ID, application ID and version are required; any null stops the header fill
        // and the log is not sent, though fields set before it remain on the log.
        if (serviceId == null) {
            Console.error(TAG, "service ID is null");
            result = 201392393;
            return result;
        }
        log.setServiceId(serviceId);

        // set application id.
        String applicationId = getApplicationId();
        if (applicationId == null) {
            Console.error(TAG, "application ID is null");
            result = 201392393;
            return result;
        }
        log.setApplicationId(applicationId);

        // set service version.
        String serviceVersion = getServiceVersion();
        if (serviceVersion == null) {
            Console.error(TAG, "version of service is null");
            result = 201392393;
            return result;
        }
        log.setServiceVersion(serviceVersion);

        result = 0;

        return result;
    }

    /**
     * Set source type.
     *
     * @param log the specified log.
     */
    private void setSourceType(final ReportRequestBase<?, ?, ?> log) {

        // get source type.
        NetworkType type = getSourceType();
        if (type == null) {
            // network type is null, unknown.
            log.setNetworkType(NetworkType.UNKNOWN.getValue());

        } else {
            // set network type value.
            log.setNetworkType(type.getValue());
        }
    }

    /**
     * Logging the specified object.
     *
     * @param log the specified action log object.
     * @param userProperty the user property.
     * @return 0 on success, otherwise an error code.
     */
    protected int submitLog(final ReportRequestBase<?, ?, ?> log, final JSONObject[] userProperty) {
        // result.
        int result;

        // validate log.
        result = validateLog(log);
        if (result != 0) {
            return result;
        }

        // fill log header.
        result = fillLogHeader(log, userProperty);
        if (result != 0) {
            return result;
        }

        // create the json string of action log.
        String json = ReflectJsonEncoder.toJson(log);
        if (json == null) {
            Console.error(TAG, "encode error");
            result = 201392393;
            return result;
        }

        // validate json size.
        if (!JsonUtils.isLogSizeValid(json, MAX_LOG_SIZE)) {
            result = 201392389;
            return result;
        }

        // logging.
        result = sendActionLog(json);
        return result;
    }

    /**
     * Set the API wrapper.
     *
     * @param wrapper the specified API wrapper.
     * @return always 0.
     */
    public synchronized int setApiWrapper(final IEnclaveWrapper wrapper) {
        // Synchronized together with getApi so a reader never sees a half-published wrapper.
        apiWrapper = wrapper;
        return 0;
    }

    /**
     * Get the application property from the account information API.
     *
     * @param userProperty [out] the user property.
     * @return 0 on success, otherwise an error code.
     */
    protected int fetchAccountInfo(final JSONObject[] userProperty) {
        // result.
        int result;

        // get account information api.
        IAccountInformationNg api = getApi(IAccountInformationNg.class);
        if (api == null) {
            Console.error(TAG, "getApi error (IAccountInformation)");
            result = 201392391;
            return result;
        }

        // get application property of service.
        JSONObject[] error = new JSONObject[1];
        // userProperty must have at least one slot; on success the result is written into
        // userProperty[0].
        result = api.getApplicationProperty(userProperty, error);
        if (result != 0) {
            String msg = "getApplicationProperty error";
            if (error[0] != null) {
                msg += ":" + error[0].toString();
            }
            Console.error(TAG, msg);
            return result;
        }

        // A zero result with no property written is still treated as failure.
        if (userProperty[0] != null) {
            // succeeded.
            result = 0;
        } else {
            // failed.
            Console.error(TAG, "Application property error");
            result = 201392391;
        }

        return result;
    }

    /**
     * Get the instance of API with synchronize.
     *
     * @param klass Specified API class
     * @return The instance of API
     */
    public synchronized <T extends Api> T getApi(final Class<T> klass) {
        // Returns null until setApiWrapper is called with a non-null wrapper; callers turn that
        // into an error code.
        if (apiWrapper == null) {
            Console.error(TAG, "getApi error (wrapper is null)");
            return null;
        } else {
            return apiWrapper.getApi(klass);
        }
    }

    /**
     * Get the time zone offset of the terminal, e.g. "+0900".
     *
     * @return different time between UTC+0000 and current terminal time.
     */
    public String getTimeZoneOffset() {
        return JsonUtils.getTimeZoneOffset();
    }

    /**
     * Obtains the type of network.
     *
     * @return the type of network.
     */
    protected abstract NetworkType getSourceType();

    /**
     * Fill the user info to the action log.
     *
     * @param log the specified action log.
     * @param userProperty user property.
     */
    protected void fillUserInfo(final ReportRequestBase<?, ?, ?> log, final JSONObject[] userProperty) {

        String id = null;
        if (useGuid) {
            try {
                // A missing "ngid" key, or a null userProperty[0], falls back to anonymous; a null
                // userProperty[0] throws NullPointerException instead, which is not caught here.
                // The ID value stays null whenever the type is anonymous.
                id = userProperty[0].getString("ngid");
                log.setIdType(IdType.CSXGUID.getValue());
            } catch (JSONException e) {
                log.setIdType(IdType.ANONYMOUS.getValue());
            }
        } else {
            log.setIdType(IdType.ANONYMOUS.getValue());
        }

        log.setIdValue(id);
    }

    /**
     * Obtains the manufacturer.
     *
     * @return the manufacturer.
     */
    protected String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * Obtains the brand of device.
     *
     * @return the brand of device.
     */
    protected String getDeviceBrand() {
        return null;
    }

    /**
     * Obtains the model.
     *
     * @return the model.
     */
    protected String getModel() {
        return Build.MODEL;
    }

    /**
     * Obtains the platform.
     *
     * @return the platform.
     */
    protected String getPlatform() {
        return "Android";
    }

    /**
     * Obtains the version of OS.
     *
     * @return the version of OS.
     */
    protected String getOsRelease() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Obtains the extra information 1.
     *
     * @return the extra information 1.
     */
    protected String getExtraInfo1() {
        return null;
    }

    /**
     * Obtains the extra information 2.
     *
     * @return the extra information 2.
     */
    protected String getExtraInfo2() {
        return null;
    }

    /**
     * Obtains the service ID.
     *
     * @return the service ID.
     */
    protected abstract String getServiceId();

    /**
     * Obtains the application ID.
     *
     * @return the application ID.
     */
    protected abstract String getApplicationId();

    /**
     * Obtains the version of service.
     *
     * @return the version of service.
     */
    protected abstract String getServiceVersion();

}
