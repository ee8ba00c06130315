/*
 * Runs one HTTP exchange over a single HttpURLConnection on behalf of a Request, carrying an
 * opaque native listener handle, an optional body and a Cookie store. execute hands the executor
 * to Response.instantiate, which calls back into it in a fixed order: load cookies, write the
 * body, read the status, read headers, open and read the body, then save cookies. On failure each
 * step logs, reports an Error code through the Request to the native listener, and returns false,
 * null or 0 so the caller stops. Redirect hops get a fresh executor built from this one.
 */
package jp.co.obnonix.ktgl.android.http.client.request;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.obnonix.ktgl.android.util.Log;

public final class Executor {

    /**
     * Without a body, writeBody sends nothing and succeeds.
     */
    public Executor(HttpURLConnection connection_, Request request, long cppListener, Cookie cookie_) {
        this.connection_ = connection_;
        this.request_ = request;
        this.cppListener_ = cppListener;
        this.cookie_ = cookie_;
    }

    public Executor(HttpURLConnection connection_, Request request, long cppListener, byte[] body_, Cookie cookie_) {
        this.connection_ = connection_;
        this.request_ = request;
        this.cppListener_ = cppListener;
        this.body_ = body_;
        this.cookie_ = cookie_;
    }

    /**
     * Used for a redirect hop: the new connection gets the same request, listener handle, body and
     * cookie store, so any body is written again on the new connection.
     */
    public Executor(HttpURLConnection connection_, Executor context) {
        this.connection_ = connection_;
        this.request_ = context.request_;
        this.cppListener_ = context.cppListener_;
        this.body_ = context.body_;
        this.cookie_ = context.cookie_;
    }

    /**
     * A false result means a failure code has already been posted to the listener and response()
     * stays null.
     */
    public final boolean execute() {
        response_ = Response.instantiate(this);
        return null != response_;
    }

    public final Response response() {
        return response_;
    }

    public final void loadCookie() {
        cookie_.load(connection());
    }

    /**
     * The list is null when the response had no Set-Cookie header; Response.read calls this only
     * after the body has been read to its end.
     */
    public final void saveCookie() {
        List<String> value = headerFields().get("Set-Cookie");
        cookie_.save(value);
    }

    public final boolean listenReceive() {
        return request_.listenReceive();
    }

    public final boolean listenBeginning() {
        return request_.listenBeginning();
    }

    public final void notifyError( int code ) {
        request_.notifyError(cppListener_, code );
    }

    public final void notifyBeginning( int code, String[] names, String[] values ) {
        request_.notifyBeginning(cppListener_, code, names, values );
    }

    public final void notifyDownloading( long received, long contentLength, byte[] chunk ) {
        request_.notifyDownloading(cppListener_, received, contentLength, chunk );
    }

    /**
     * HttpURLConnection gives -1 here when the length is unknown.
     */
    public final long contentLength() {
        return connection().getContentLength();
    }

    /**
     * HttpURLConnection refuses this once connected, so Response.read captures it before writeBody
     * or readStatus connect.
     */
    public final Map<String, List<String>> requestProperties() {
        return connection().getRequestProperties();
    }

    public final void disableAutomaticRedirect() {
        connection().setInstanceFollowRedirects(false);
    }

    /**
     * A null body counts as success with nothing sent. Fixed-length mode can only be set before
     * connecting, so setup failures are reported as PREREQUISITE and write failures as IO.
     */
    public final boolean writeBody() {
        if (null == body_) {
            return true;
        }
        try {
            connection().setFixedLengthStreamingMode(body_.length);
        } catch (IllegalStateException e) {
            Log.e(e);
            notifyError( Error.PREREQUISITE );
            return false;
        } catch (IllegalArgumentException e) {
            Log.e(e);
            notifyError( Error.PREREQUISITE );
            return false;
        } catch (Exception e) {
            Log.e(e);
            notifyError( Error.PREREQUISITE );
            return false;
        }
        try {
            connection().getOutputStream().write(body_);
            return true;
        } catch (IOException e) {
            Log.e(e);
            notifyError( Error.IO );
            return false;
        } catch (Exception e) {
            Log.e(e);
            notifyError( Error.IO );
            return false;
        }
    }

    public final HttpURLConnection openUrl(String url) {
        return request_.open(url, cppListener_);
    }

    /**
     * Returns the body stream, or null after a failure code has been posted.
     */
    public final InputStream openResponseBody() {
        InputStream in = null;
        try {
            in = connection().getInputStream();
        } catch (SocketTimeoutException e) {
            Log.w(e);
            // A timeout that follows an abort is reported as ABORTED rather than TIMEOUT.
            if (request_.aborted()) {
                notifyError(Error.ABORTED);
            } else {
                notifyError( Error.TIMEOUT );
            }
            return null;
        } catch (SocketException e) {
            Log.e(e);
            notifyError( Error.IO );
            return null;
        } catch (FileNotFoundException e) {
            Log.w(e);
            // HttpURLConnection raises FileNotFoundException for error statuses; unless the
            // request was aborted, an empty stream stands in so the read loop ends at once with an
            // empty body instead of failing.
            if (request_.aborted()) {
                notifyError( Error.ABORTED );
                return null;
            } else {
                in = new ByteArrayInputStream(new byte[0]);
            }
        } catch (IOException e) {
            Log.e(e);
            notifyError( Error.IO );
            return null;
        } catch (Exception e) {
            Log.e(e);
            notifyError( Error.IO );
            return null;
        }
        return in;
    }

    /**
     * Returns 0 on failure, which Response.read treats as the signal to stop; getResponseCode also
     * connects and sends the request if that has not happened yet.
     */
    public final int readStatus() {
        try {
            return connection().getResponseCode();
        } catch (SocketTimeoutException e) {
            Log.w(e);
            if (aborted()) {
                notifyError(Error.ABORTED);
            } else {
                notifyError( Error.TIMEOUT );
            }
            return 0;
        } catch (SocketException e) {
            Log.e(e);
            notifyError( Error.IO );
            return 0;
        } catch (IOException e) {
            Log.e(e);
            notifyError( Error.IO );
            return 0;
        } catch (Exception e) {
            Log.e(e);
            notifyError( Error.IO );
            return 0;
        }
    }

    /**
     * Copies this connection's settings onto a redirect connection before it connects; request
     * headers are copied separately by Response.redirect.
     */
    public final void configure(HttpURLConnection connection) {
        connection.setAllowUserInteraction(connection().getAllowUserInteraction());
        connection.setConnectTimeout(connection().getConnectTimeout());
        connection.setDefaultUseCaches(connection().getDefaultUseCaches());
        connection.setDoInput(connection().getDoInput());
        connection.setDoOutput(connection().getDoOutput());
        connection.setIfModifiedSince(connection().getIfModifiedSince());
        connection.setReadTimeout(connection().getReadTimeout());
        connection.setUseCaches(connection().getUseCaches());
    }

    public final boolean aborted() {
        return request_.aborted();
    }

    /**
     * The map can contain a null key for the status line, which Response.read skips.
     */
    public final Set<String> headerKeys() {
        final Map<String,List<String>> fields = headerFields();
        return fields.keySet();
    }

    /**
     * When a header repeats, HttpURLConnection returns only its last value.
     */
    public final String headerValue( String key ) {
        return connection().getHeaderField( key );
    }

    private final Map<String,List<String>> headerFields() {
        return connection().getHeaderFields();
    }

    private final HttpURLConnection connection() {
        return connection_;
    }

    private HttpURLConnection connection_ = null;
    private Request request_ = null;
    /**
     * Opaque handle for the native listener, passed unchanged to every notification.
     */
    private long cppListener_ = 0;
    private byte[] body_ = null;
    private Cookie cookie_ = null;
    private Response response_ = null;
}
