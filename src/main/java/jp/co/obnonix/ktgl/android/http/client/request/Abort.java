/*
 * Once set, the flag stays true; this class offers no way to clear it.
 */
package jp.co.obnonix.ktgl.android.http.client.request;

/// リクエストの中止フラグ。エンジンのスレッドから立てられ、通信スレッドが読む。
public final class Abort {

    public final void abort() {
        aborted_ = true;
    }

    public final boolean aborted() {
        return aborted_;
    }

    private volatile boolean aborted_ = false;
}
