/*
 * Wraps a native action-log object held by a long handle, passing each log string to it through
 * JNI. It deletes the native object on release only when owned, and finalize calls release as a
 * fallback.
 */
package com.draratro.csx.enclave.client.actionlog;

/**
 * AndroidOSのエンクレイブモジュール JAVAラッパー.
 *
 */
public class ActionLogNg implements IActionLogNg {

    protected boolean owned;
    private long nativeHandle;

    public ActionLogNg(long nativeHandle, boolean owned) {
        this.owned = owned;
        this.nativeHandle = nativeHandle;
    }

    /* (non-Javadoc)
     * @see com.draratro.csx.enclave.client.actionlog.IActionLogNg#addActionLog(java.lang.String)
     */
    @Override
    public int addActionLog(String actionlog) {
        // Passes the handle as it is; after release it is 0.
        return IActionLogNgModuleJNI.ActionLogNg_addActionLog(nativeHandle, this, actionlog);
    }

    /**
     * Synchronized, and the flag is cleared before the delete, so the native object is deleted at
     * most once.
     */
    public synchronized void release() {
        if (this.nativeHandle != 0) {
            if (owned) {
                this.owned = false;
                IActionLogNgModuleJNI.delete_ActionLogNg(this.nativeHandle);
            }
            this.nativeHandle = 0;
        }
    }

    @Override
    protected void finalize() {
        release();
    }
}
