package jp.co.obnonix.ktgl.android.http.client.request;

/// リクエストの失敗原因を示すコード。
public class Error {

    /**
     * Codes passed to notifyError and on to the native listener; OK is never sent by the code
     * shown here.
     */
    static final int OK = 0; ///< 成功
    static final int ABORTED = 1; ///< 中止された
    static final int TIMEOUT = 2; ///< タイムアウト
    static final int PREREQUISITE = 3; ///< 前提条件の欠損
    static final int PROTOCOL = 4; ///< プロトコル異常
    static final int REFUSED = 5; ///< サーバー拒否
    static final int IO = 6; ///< IO異常
}
