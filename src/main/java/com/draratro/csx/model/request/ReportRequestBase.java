package com.draratro.csx.model.request;

import com.draratro.csx.model.ContentList;

/**
 * One action log request: header, service info (S), action (A) and contents (C).
 * ReflectJsonEncoder writes every public getter as a JSON key, so the getters are the wire format.
 */
public class ReportRequestBase<S, A, C extends ContentList<?>> {

    private String id = null;
    private String timeZoneOffset = null;
    private Long timestamp = null;
    private String locationType = null;
    private String country = null;
    private String networkType = null;
    private String idType = null;
    private String idValue = null;
    private String manufacturer = null;
    private String deviceBrand = null;
    private String model = null;
    private String platform = null;
    private String osRelease = null;
    private String extraInfo1 = null;
    private String extraInfo2 = null;
    private String serviceId = null;
    private String applicationId = null;
    private String serviceVersion = null;
    private S serviceInfo = null;
    private A action = null;
    private C contents = null;

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    public void setTimeZoneOffset(String timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }

    public String getTimeZoneOffset() {
        return this.timeZoneOffset;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Long getTimestamp() {
        return this.timestamp;
    }

    public void setLocationType(String locationType) {
        this.locationType = locationType;
    }

    public String getLocationType() {
        return this.locationType;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountry() {
        return this.country;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public String getNetworkType() {
        return this.networkType;
    }

    public void setIdType(String idType) {
        this.idType = idType;
    }

    public String getIdType() {
        return this.idType;
    }

    public void setIdValue(String idValue) {
        this.idValue = idValue;
    }

    public String getIdValue() {
        return this.idValue;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getManufacturer() {
        return this.manufacturer;
    }

    public void setDeviceBrand(String deviceBrand) {
        this.deviceBrand = deviceBrand;
    }

    public String getDeviceBrand() {
        return this.deviceBrand;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getModel() {
        return this.model;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getPlatform() {
        return this.platform;
    }

    public void setOsRelease(String osRelease) {
        this.osRelease = osRelease;
    }

    public String getOsRelease() {
        return this.osRelease;
    }

    public void setExtraInfo1(String extraInfo1) {
        this.extraInfo1 = extraInfo1;
    }

    public String getExtraInfo1() {
        return this.extraInfo1;
    }

    public void setExtraInfo2(String extraInfo2) {
        this.extraInfo2 = extraInfo2;
    }

    public String getExtraInfo2() {
        return this.extraInfo2;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getServiceId() {
        return this.serviceId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getApplicationId() {
        return this.applicationId;
    }

    public void setServiceVersion(String serviceVersion) {
        this.serviceVersion = serviceVersion;
    }

    public String getServiceVersion() {
        return this.serviceVersion;
    }

    /**
     * The service info slot holds the device info (S is DeviceInfo for actions).
     */
    public void setDeviceInfo(S serviceInfo) {
        this.serviceInfo = serviceInfo;
    }

    public S getServiceInfo() {
        return this.serviceInfo;
    }

    /**
     * Null here; each action class returns its EventType code.
     */
    public Integer getActionTypeId() {
        return null;
    }

    public A getAction() {
        return this.action;
    }

    public void setContentList(C contentList) {
        this.contents = contentList;
    }

    /**
     * Same slot as setContentList, so an override of that one applies here too.
     */
    public void setEntries(C entries) {
        setContentList(entries);
    }

    public C getContents() {
        return this.contents;
    }

}
