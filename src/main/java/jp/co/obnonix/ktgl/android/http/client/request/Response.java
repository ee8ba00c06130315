/*
 * Reads an HTTP response through an Executor and keeps its status, body and headers. read writes
 * the request, reads the status and headers and posts them, then streams the body in 512 KiB
 * chunks, posting progress for each chunk and storing the result only when the end of stream is
 * reached. On API level 18 and below it turns off automatic redirects and follows 301, 302 and 303
 * itself through redirect, which calls read again on the same instance with a new connection. Each
 * path that returns false has already posted an error code.
 */
package jp.co.obnonix.ktgl.android.http.client.request;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.obnonix.ktgl.android.util.Log;

public final class Response {

    /**
     * Returns null when reading failed; the listener has already received the error code.
     */
    static final Response instantiate(Executor context) {
        Response out = new Response();
        if(!out.read(context)) {
            return null;
        }
        return out;
    }

    public final int status() {
        return status_;
    }

    public final byte[] content() {
        return content_;
    }

    public final String[] headerNames() {
        return headerNames_;
    }

    public final String[] headerValues() {
        return headerValues_;
    }

    private Response() {
    }

    private final boolean read(Executor context) {
        // JELLY_BEAN_MR2 is API 18, so only newer systems follow redirects automatically; older
        // ones are handled by hand below.
        final boolean useAutomaticRedirect = Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2;
        Map<String,List<String>> savedProperties = null;
        if(!useAutomaticRedirect) {
            context.disableAutomaticRedirect();
            // Taken now because request properties cannot be read once the connection is made, and
            // the redirect needs them to rebuild the request.
            savedProperties = context.requestProperties();
        }
        context.loadCookie();
        if( ! context.writeBody() ) {
            return false;
        }

        // readStatus returns 0 only after posting an error.
        int status = context.readStatus();
        if( 0 == status ) {
            return false;
        }

        if(!useAutomaticRedirect) {
            switch(status) {
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_SEE_OTHER:
                    // The nested read stores its result on this same instance, so instantiate
                    // returns the final hop's status, headers and body.
                    return redirect(context,savedProperties);
            }
        }

        Set<String> headerKeys = context.headerKeys();
        List<String> headerNameList = new ArrayList<>(headerKeys.size());
        List<String> headerValueList = new ArrayList<>(headerKeys.size());
        // Skips the null key HttpURLConnection uses for the status line; names and values stay
        // index-aligned.
        for( String name : headerKeys ) {
            if( null == name) {
                continue;
            }
            headerNameList.add(name);
            headerValueList.add(context.headerValue(name));
        }
        String[] headerNames = headerNameList.toArray(new String[headerNameList.size()]);
        String[] headerValues = headerValueList.toArray(new String[headerValueList.size()]);
        context.notifyBeginning( status, headerNames, headerValues );
        InputStream input = context.openResponseBody();
        if( null == input ) {
            return false;
        }
        // One 512 KiB buffer is reused for every read, and the whole buffer is passed to
        // notifyDownloading.
        final int kHalfMBytes = 512 * 1024;
        long received = 0;
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        byte[] chunk_ = new byte[kHalfMBytes];
        boolean listenReceive = context.listenReceive();
        long contentLength = context.contentLength();
        // Abort is checked before each read; leaving the loop this way reports ABORTED below.
        while(!context.aborted()) {
            int lengthOfline = 0;
            try {
                lengthOfline = input.read(chunk_);
            } catch (SocketTimeoutException e) {
                Log.w(e);
                if( context.aborted() ) {
                    context.notifyError(Error.ABORTED);
                } else {
                    context.notifyError( Error.TIMEOUT );
                }
                return false;
            } catch (SocketException e) {
                Log.e(e);
                context.notifyError( Error.IO );
                return false;
            } catch (IOException e) {
                Log.e(e);
                context.notifyError( Error.IO );
                return false;
            } catch (Exception e) {
                Log.e(e);
                context.notifyError( Error.IO );
                return false;
            }
            // End of stream: only here are the results stored and cookies saved, so a partial body
            // is never kept.
            if( -1 == lengthOfline ) {
                content_ = content.toByteArray();
                status_ = status;
                headerNames_ = headerNames;
                headerValues_ = headerValues;
                context.saveCookie();
                return true;
            }
            // Cumulative count, for example a full 524288-byte read then 100 bytes gives 524388.
            received += lengthOfline;
            context.notifyDownloading( received, contentLength, chunk_ );
            // The body is kept only when the request listens for receive; otherwise content_ ends
            // up empty.
            if( listenReceive ) {
                try {
                    content.write(chunk_, 0, lengthOfline);
                } catch ( OutOfMemoryError e ) {
                    Log.e(e);
                    context.notifyError( Error.IO);
                    return false;
                }
            }
        }
        context.notifyError(Error.ABORTED);
        return false;
    }

    /**
     * Follows the redirect recursively on a new connection, which is closed whatever happens; as
     * with the automatic redirect, a loop fails with an IO error after 20 hops.
     */
    private final boolean redirect(Executor context, Map<String,List<String>> savedProperties ) {
        // The counter is shared by every nested hop on this instance: the 1st to 20th redirects
        // proceed and the 21st fails.
        if( ++redirects_ > 20 ) {
            context.notifyError( Error.IO );
            return false;
        }
        // A missing Location header gives null, which Request.open rejects, posting PREREQUISITE.
        final String location = context.headerValue("Location");
        final HttpURLConnection connection = context.openUrl(location);
        if( null == connection ) {
            return false;
        }
        try {
            for( Map.Entry<String,List<String>> entry : savedProperties.entrySet() ) {
                final String key = entry.getKey();
                final Iterator<String> values = entry.getValue().iterator();
                if( values.hasNext() ) {
                    connection.setRequestProperty(key, values.next());
                }
                while(values.hasNext()) {
                    connection.addRequestProperty( key, values.next());
                }
            }
            Executor newContext = new Executor( connection, context );
            context.configure(connection);
            return read( newContext );
        } finally {
            connection.disconnect();
        }
    }

    private int redirects_ = 0;
    private int status_ = 0;
    private byte[] content_ = null;
    private String[] headerNames_ = null;
    private String[] headerValues_ = null;
}
