/*
 * Native entry point that frees the object at a given address.
 */
package com.draratro.csx.enclave.client.notice.message;

public class INoticeMessageNgModuleJNI {
  public final static native void delete_NoticeMessageNg(long jarg1);
}
