package com.draratro.smarttennissensor.server.sync;

public enum SyncState {

    /**
     * Data is already sent to the server.
     * 送信済みデータ
     */
    FIXED,

    /**
     * Data should be sent to the server by update.
     * 未送信データ(更新)
     */
    DIRTY_UPDATE,

    /**
     * Data should be sent to the server by delete.
     * 未送信データ(削除)
     */
    DIRTY_DELETE,

    /**
     * No comment in the source, but used for records not yet fetched.
     */
    NOT_DL_YET
}
