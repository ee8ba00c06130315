/*
 * Every message goes out under one fixed tag; the Throwable overloads log the exception's string
 * plus its stack trace, at error or warning level.
 */
package jp.co.obnonix.ktgl.android.util;

/// ktgl のログ出力。android.util.Log へ渡す。
public final class Log {

    private static final String TAG = "ktgl";

    public static final void e( String message ) {
        android.util.Log.e( TAG, message );
    }

    public static final void e( Throwable e ) {
        android.util.Log.e( TAG, e.toString(), e );
    }

    public static final void w( Throwable e ) {
        android.util.Log.w( TAG, e.toString(), e );
    }
}
