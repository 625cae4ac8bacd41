/*
 * Wraps a native account-information object held by a long handle, calling it through JNI and
 * turning the JSON text it returns into JSONObject outputs. The owned flag decides whether release
 * deletes the native object, and finalize calls release as a fallback.
 */
package com.draratro.csx.enclave.client.account.information;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AndroidOSのエンクレイブモジュール JAVAラッパー.
 *
 */
public class AccountInformationNg implements IAccountInformationNg {
    /**
     * True only while this wrapper must delete the native object; cleared before the delete so a
     * second release cannot delete it again.
     */
    protected boolean owned;
    /**
     * Zero means released.
     */
    private long nativeHandle;

    public AccountInformationNg(long handle, boolean owned) {
        this.owned = owned ;
        nativeHandle = handle;
    }

    /* (non-Javadoc)
     * @see com.draratro.csx.enclave.client.account.information.IAccountInformationNg#getApplicationProperty(org.json.JSONObject[], org.json.JSONObject[])
     */
    @Override
    public int getApplicationProperty(JSONObject[] data, JSONObject[] accountInfor) {
        // One-element arrays serve as out parameters that the native call fills with JSON text.
        String[] ld = new String[1];
        String[] la = new String[1];
        try {
            // The finally block converts whatever strings were set, whether the native call
            // returns or throws.
            return IAccountInformationNgModuleJNI.AccountInformationNg_getApplicationProperty(this.nativeHandle, this, ld,
                    la);
        } finally {
            // A slot left null leaves the caller's array entry unchanged.
            if(ld[0] != null){
                try {
                    data[0] = new JSONObject(ld[0]);
                } catch (JSONException e) {
                    // Unparsable text yields null rather than an exception, and the native status
                    // code is still returned.
                    data[0] = null;
                }
            }

            if (la[0] != null) {
                try {
                    accountInfor[0] = new JSONObject(la[0]);
                } catch (JSONException e) {
                    accountInfor[0] = null;
                }
            }
        }
    }
    /**
     * Synchronized so a call from user code and one from the finalizer cannot both reach the
     * delete.
     */
    public synchronized void release() {
        if (this.nativeHandle != 0) {
            if (owned) {
                this.owned = false ;
                IAccountInformationNgModuleJNI.delete_AccountInformationNg(this.nativeHandle);
            }
            // Zeroed even when not owned, so the object counts as released either way.
            this.nativeHandle = 0;
        }
    }

    @Override
    protected void finalize() {
        release() ;
    }
}
