/*
 * Holds a request's listener flags and abort state, and delivers its results to native code. Each
 * notify method wraps a call to the matching native method in a Runnable and posts it to a Handler
 * on the main looper, so native callbacks run on the main thread in the order they were posted,
 * whatever thread the network work runs on. Error and completion notices are always posted;
 * beginning, downloading and receive notices are dropped unless their flag was set at
 * construction. open parses a URL and opens its connection, reporting failures the same way.
 */
package jp.co.obnonix.ktgl.android.http.client.request;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import jp.co.obnonix.ktgl.android.util.Log;

public class Request {

    /**
     * The flags are fixed for the request's lifetime; Response.read also reads listenReceive to
     * decide whether to keep the body.
     */
    protected Request(boolean listenBeginning,boolean listenReceive, boolean listenDownloading) {
        abort_ = new Abort();
        listenBeginning_ = listenBeginning;
        listenReceive_ = listenReceive;
        listenDownloading_ = listenDownloading;
    }

    public final boolean listenBeginning() {
        return listenBeginning_;
    }

    public final boolean listenReceive() {
        return listenReceive_;
    }

    /**
     * Posted whatever the flags are, so errors always reach the listener.
     */
    public final void notifyError( final long cppListener, final int code ) {
        Handler mainLoop = createMainLoopHandler();
        Runnable r = new Runnable(){ public final void run() {
            onError( cppListener, code );
        }};
        mainLoop.post(r);
    }

    /// ステータスコードとヘッダーを受け取った通知。
    public final void notifyBeginning( final long cppListener, final int code, final String [] names, final String[] values ) {
        if( ! listenBeginning_ ) {
            return;
        }
        Handler mainLoop = createMainLoopHandler();
        Runnable r = new Runnable(){ public final void run() {
            onBeginning( cppListener, code, names, values );
        }};
        mainLoop.post(r);
    }

    /// 途中経過通知
    public final void notifyDownloading( final long cppListener, final long received, final long contentLength, byte[] chunk_ ) {
        if( ! listenDownloading_ ) {
            return;
        }
        // The caller reuses its read buffer for the next read before the posted task runs, so the
        // task must hold its own copy.
        final byte[] copy = Arrays.copyOf( chunk_, chunk_.length );
        Handler mainLoop = createMainLoopHandler();
        Runnable r = new Runnable(){ public final void run() {
            onDownloading( cppListener, received, contentLength, copy );
        }};
        mainLoop.post(r);
    }

    /// 結果の通知。
    /**
     * ステータスの後、コンテントとヘッダーが通知される。
     */
    public final void notifyReceive( final long cppListener, final int code, final byte[] content, final String[] headerNames, final String[] headerValues ) {
        // Same flag that decides whether Response.read accumulates the body at all.
        if( ! listenReceive_ ) {
            return;
        }
        Handler mainLoop = createMainLoopHandler();
        Runnable r = new Runnable(){ public final void run() {
            onReceive( cppListener, code, content, headerNames, headerValues );
        }};
        mainLoop.post(r);
    }

    /// 完了の通知。
    public final void notifyCompletion( final long cppListener ) {
        Handler mainLoop = createMainLoopHandler();
        Runnable r = new Runnable(){ public final void run() {
            onCompletion( cppListener );
        }};
        mainLoop.post(r);
    }

    public final Abort abort() {
        return abort_;
    }

    public final boolean aborted() {
        return abort().aborted();
    }

    /**
     * Returns null after posting PREREQUISITE for a URL that does not parse, or IO if opening
     * fails; a parsable non-HTTP URL fails the cast here and is also reported as IO.
     */
    public final HttpURLConnection open( String urlString, long cppListener ) {
        URL url = null;
        try {
            url = new URL( urlString );
        } catch (MalformedURLException e) {
            Log.e(e);
            notifyError( cppListener, Error.PREREQUISITE );
            return null;
        } catch (Exception e) {
            Log.e(e);
            notifyError( cppListener, Error.PREREQUISITE );
            return null;
        }
        try {
            return (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            Log.e(e);
            notifyError( cppListener, Error.IO );
            return null;
        } catch (Exception e) {
            Log.e(e);
            notifyError( cppListener, Error.IO );
            return null;
        }
    }

    /**
     * A new Handler per call; all of them feed the one main looper queue, which keeps posting
     * order.
     */
    private final static Handler createMainLoopHandler() {
        return new Handler( Looper.getMainLooper() );
    }

    private native void onError( long cppListener, int code );
    private native void onBeginning( long cppListener, int status, String[] headerNames, String[] headerValues );
    private native void onDownloading( long cppListener, long received, long contentLength, byte[] chunk );
    private native void onReceive( long cppListener, int status, byte[] content, String[] headerNames, String[] headerValues );
    private native void onCompletion( long cppListener );

    private Abort abort_ = null;
    private boolean listenBeginning_ =  false;
    private boolean listenReceive_ = false;
    private boolean listenDownloading_ = false;
}
