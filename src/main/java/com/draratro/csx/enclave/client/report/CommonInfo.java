/*
 * Holds three optional strings, the application, its version and the device, for
 * ReportSender.setCommonInfo. The getters carry Constraint annotations with bounds 1 to 128 and a
 * pattern that accepts one non-space character, or text that neither starts nor ends with a space.
 * For example, "app 1" matches and " app" does not. The setters check nothing themselves.
 */
package com.draratro.csx.enclave.client.report;

import com.draratro.csx.model.Constraint;

/**
 * <p>共通情報.</p>
 *
 * <p>setterメソッドでnullを指定すると、そのフィールドの値はnullにクリアされる。</p>
 *
 * @see ReportSender#setCommonInfo(CommonInfo)
 */
public class CommonInfo {
    /** software.*/
    private String software;
    /** softwareVersion.*/
    private String softwareVersion;
    /** hardType.*/
    private String hardType;

    /**
     * アプリケーションの情報.
     * @param software アプリケーションの情報.
     */
    public void setSoftware(String software) {
        // Not checked here; the values are checked only when ReportSender.setCommonInfo validates
        // the whole object.
        this.software = software;
    }

    /**
     * アプリケーションのバージョン.
     * @param softwareVersion アプリケーションのバージョン.
     */
    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    /**
     * 送出端末の情報.
     * @param hardType 送出端末の情報.
     */
    public void setHardType(String hardType) {
        this.hardType = hardType;
    }

    /**
     * 再生端末の情報.
     * @return 再生端末の情報.
     */
    @Constraint(minValue=1, maxValue=128, pattern = "(^[^ ]$)|(^[^ ].*[^ ]$)")
    public String getHardType() {
        return hardType;
    }


    /**
     * アプリケーションの情報.
     * @return アプリケーションの情報.
     */
    @Constraint(minValue=1, maxValue=128, pattern = "(^[^ ]$)|(^[^ ].*[^ ]$)")
    public String getSoftware() {
        return software;
    }

    /**
     * アプリケーションのバージョン.
     * @return アプリケーションのバージョン.
     */
    @Constraint(minValue=1, maxValue=128, pattern = "(^[^ ]$)|(^[^ ].*[^ ]$)")
    public String getSoftwareVersion() {
        return softwareVersion;
    }
}
