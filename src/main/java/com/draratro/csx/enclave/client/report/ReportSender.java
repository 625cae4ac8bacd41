/*
 * Builds action-log reports, either a launch action or a list of report items, and submits them
 * through CommonInfoProvider, an ActionLogRequestBase subclass. For a list, sendReportList builds
 * entries from the non-null items, and sendReport then fetches the account JSON and reads its
 * "serial" value as the device ID. It attaches that ID to the action and submits it together with
 * the account. setCommonInfo validates and stores the application and device strings in the
 * provider, whose overridden getters return them. Every public method returns 0 on success and a
 * nonzero code otherwise.
 */
package com.draratro.csx.enclave.client.report;

import android.os.Build;

import com.draratro.csx.model.ContentList;
import com.draratro.csx.model.NetworkType;
import com.draratro.csx.model.action.ActionBase;
import com.draratro.csx.model.action.DeviceInfo;
import com.draratro.csx.model.action.LaunchAction;
import com.draratro.csx.model.action.ReportAction;
import com.draratro.csx.model.action.id.IdValue;
import com.draratro.csx.model.report.ReportEntry;
import com.draratro.csx.model.request.ReportRequestBase;
import com.draratro.csx.model.validation.ValidationException;
import com.draratro.csx.model.validation.Validator;
import com.draratro.csx.enclave.client.IEnclaveWrapper;
import com.draratro.csx.enclave.client.consolelog.Console;
import com.draratro.csx.enclave.client.json.ActionLogRequestBase;
import com.draratro.csx.enclave.client.report.item.ReportItem;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ログ送信APIドライバ実装.
 */
public class ReportSender {

    private static final String logTag = ReportSender.class.getSimpleName();

    /**
     * One provider per sender holds both the wrapper and the current common info.
     */
    private final CommonInfoProvider provider = new CommonInfoProvider();

    /**
     * コンストラクタ.
     * @param apiWrapper enclave WRAPPER
     */
    public ReportSender(IEnclaveWrapper apiWrapper) {
        // Rejects null at construction, so later sends never start without a wrapper.
        if (apiWrapper == null) {
            throw new NullPointerException("EnclaveWrapper is null");
        }
        provider.setApiWrapper(apiWrapper);
    }

    /**
     * アカウント情報からデバイスIDを取得してアクションに設定し、送信する.
     * @param action 送信するアクション.
     * @return 戻り値
     */
    private int sendReport(ActionBase<?, ?> action) {
        int result;
        JSONObject[] account = new JSONObject[1];
        // Fills account[0]; a nonzero result is returned unchanged and the action is left
        // untouched.
        result = provider.fetchAccountInfo(account);
        if(result == 0) {
            // Calls this class's private helper that reads "serial", not the provider's method of
            // the same name.
            String deviceId = fetchAccountInfo(account);
            if (deviceId == null) {
                // A nonzero code kept apart from the one used for invalid input, returned when no
                // device ID could be read.
                result = 201392391;
            } else {
                DeviceInfo device = new DeviceInfo();
                device.setDeviceId(deviceId);
                // Changes the caller's action object before submission.
                action.setDeviceInfo(device);
                result = provider.submitLog(action, account);
            }
        }
        return result;
    }

    /**
     * 指定した項目を新しいレポート形式に変換する.
     * @param item 変換対象項目.
     * @return 新しいレポート.
     */
    private ReportEntry<IdValue> buildEntry(ReportItem item) {
        ReportEntry<IdValue> entry = new ReportEntry<IdValue>();
        entry.setItem(item);
        return entry;
    }

    /**
     * デバイスIDを取得する.
     * @param account Holds account information
     * @return デバイスID、取得できなかった場合は<code>null</code>を返す.
     */
    private String fetchAccountInfo(JSONObject[] account) {
        String userId = null;
        try {
            // getString throws JSONException when the "serial" key is absent or cannot be read, so
            // the caller gets null.
            userId = account[0].getString("serial");
        } catch (JSONException e) {
            Console.error(logTag, "Failed to get deviceID(" + e.getMessage() + ")");
        }
        return userId;
    }

    private void addEntry(ContentList<ReportEntry<IdValue>> contentList, ReportItem item) {
        // Null items are skipped silently, so [a, null, b] yields two entries.
        if (item != null) {
            contentList.add(buildEntry(item));
        }
    }

    private ReportAction buildReport(List<ReportItem> reportList) {
        ContentList<ReportEntry<IdValue>> contentList = buildEntries(reportList);
        // An empty list or one holding only nulls, such as [null, null], yields no entries and so
        // no action.
        ReportAction action = contentList.size() == 0 ? null : new ReportAction();
        if (action == null) {
            Console.error(logTag, "reportList is empty");
        } else {
            action.setEntries(contentList);
        }
        return action;
    }

    private ContentList<ReportEntry<IdValue>> buildEntries(List<ReportItem> reportList) {
        ContentList<ReportEntry<IdValue>> contentList = new ContentList<ReportEntry<IdValue>>();
        for (ReportItem reportItem : reportList) {
            addEntry(contentList, reportItem);
        }
        return contentList;
    }

    /**
     * ログ送信(起動ログ).
     * @return 戻り値
     */
    public int sendLaunch() {
        // A fresh LaunchAction with no entries is created for each call.
        return sendReport(new LaunchAction());
    }

    /**
     * 共通情報の設定.
     * @param commonInfo 共通情報
     * @return 戻り値
     */
    public int setCommonInfo(CommonInfo commonInfo) {
        return provider.setCommonInfo(commonInfo);
    }

    /**
     * ログ送信.
     * @param reportList 送信するレポートのリスト.
     * @return 戻り値
     */
    public int sendReportList(List<ReportItem> reportList) {
        int result;
        // A null list and a list with no usable items return the same code.
        if (null == reportList) {
            Console.error(logTag, "reportList is null");
            result = 201392389;
        } else {

            ReportAction reportAction = buildReport(reportList);
            if (null == reportAction) {
                result = 201392389;
            } else {
                result = sendReport(reportAction);
            }
        }
        return result;
    }

    /**
     * Supplies the platform fields from android.os.Build and fixed values, plus the strings copied
     * from CommonInfo.
     */
    private class CommonInfoProvider extends ActionLogRequestBase {
        /**
         * All three stay null until setCommonInfo receives a non-null CommonInfo.
         */
        private String software = null;
        private String softwareVersion = null;
        private String hardType = null;

        /* (non Javadoc)
         * @see com.draratro.csx.enclave.client.json.ActionLogRequestBase#getSourceType()
         */
        @Override
        protected NetworkType getSourceType() {
            // No source type is supplied.
            return null;
        }

        /* (non Javadoc)
         * @see com.draratro.csx.enclave.client.json.ActionLogRequestBase#getManufacturer()
         */
        @Override
        protected String getManufacturer() {
            return Build.MANUFACTURER;
        }

        /* (non Javadoc)
         * @see com.draratro.csx.enclave.client.json.ActionLogRequestBase#getDeviceBrand()
         */
        @Override
        protected String getDeviceBrand() {
            // The brand comes from CommonInfo's hardType, not from Build.
            return hardType;
        }

        /* (non Javadoc)
         * @see com.draratro.csx.enclave.client.json.ActionLogRequestBase#getModel()
         */
        @Override
        protected String getModel() {
            return Build.MODEL;
        }

        /* (non Javadoc)
         * @see com.draratro.csx.enclave.client.json.ActionLogRequestBase#getPlatform()
         */
        @Override
        protected String getPlatform() {
            return "Android";
        }

        /* (non Javadoc)
         * @see com.draratro.csx.enclave.client.json.ActionLogRequestBase#getOsRelease()
         */
        @Override
        protected String getOsRelease() {
            return Build.VERSION.RELEASE;
        }

        /* (non Javadoc)
         * @see com.draratro.csx.enclave.client.json.ActionLogRequestBase#getExtraInfo1()
         */
        @Override
        protected String getExtraInfo1() {
            // The two extra-info fields carry the software name and version from CommonInfo.
            return software;
        }

        /* (non Javadoc)
         * @see com.draratro.csx.enclave.client.json.ActionLogRequestBase#getExtraInfo2()
         */
        @Override
        protected String getExtraInfo2() {
            return softwareVersion;
        }

        /* (non Javadoc)
         * @see com.draratro.csx.enclave.client.json.ActionLogRequestBase#getServiceId()
         */
        @Override
        protected String getServiceId() {
            // Fixed strings that do not depend on CommonInfo.
            return "ARIAKE";
        }

        /* (non Javadoc)
         * @see com.draratro.csx.enclave.client.json.ActionLogRequestBase#getServiceVersion()
         */
        @Override
        protected String getServiceVersion() {
            return "1.1";
        }

        /* (non Javadoc)
         * @see com.draratro.csx.enclave.client.json.ActionLogRequestBase#getApplicationId()
         */
        @Override
        protected String getApplicationId() {
            return "YOUR_APPLICATION_ID";
        }


        /**
         * These overrides only call super, but declaring them here puts them in this package,
         * which lets the enclosing ReportSender call these protected methods.
         */
        @Override
        protected int fetchAccountInfo(JSONObject[] account) {
            return super.fetchAccountInfo(account);
        }

        @Override
        protected int submitLog(ReportRequestBase<?, ?, ?> content,JSONObject[] account) {
            return super.submitLog(content, account);
        }


        /**
         * Validation runs before any assignment, so a failing CommonInfo leaves the earlier values
         * in place and returns the same code as an invalid report list.
         */
        public int setCommonInfo(CommonInfo commonInfo) {
            if (commonInfo != null) {
                try {
                    Validator.validate(commonInfo);
                } catch (ValidationException e) {
                    Console.error(logTag, "validation error (CommonInfo)");
                    Console.debug(logTag, "validation error : "+e.getMessage());
                    return 201392389;
                }
                // Copies the current values, so later setter calls on the CommonInfo do not change
                // what the provider reports.
                software = commonInfo.getSoftware();
                softwareVersion = commonInfo.getSoftwareVersion();
                hardType = commonInfo.getHardType();
            } else {
                // Passing null clears all three fields and still returns 0.
                software = null;
                softwareVersion = null;
                hardType = null;
            }

            return 0;
        }
    }

}
