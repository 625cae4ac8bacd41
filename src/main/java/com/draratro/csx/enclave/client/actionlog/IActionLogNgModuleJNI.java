/*
 * Declares the native functions behind ActionLogNg: add one log string by handle, and delete by
 * handle.
 */
package com.draratro.csx.enclave.client.actionlog;

public class IActionLogNgModuleJNI {
    public static final native int ActionLogNg_addActionLog(long nativeHandle, ActionLogNg self, String actionlog);

    public static final native void delete_ActionLogNg(long handle);
}
