package jp.co.obnonix.ktgl.android.http.client.request;

import android.webkit.CookieManager;

import java.net.HttpURLConnection;
import java.util.List;

/**
 * Keeps the HTTP client's cookies in android.webkit.CookieManager, the store the web view and the
 * activity's CookieController use too.
 */
public final class Cookie {

    /// 接続先 URL の Cookie をリクエストヘッダーに載せる。
    public final void load( HttpURLConnection connection ) {
        // Remembered so that save() stores Set-Cookie values against this connection's URL.
        connection_ = connection;
        final String cookies = CookieManager.getInstance().getCookie( connection.getURL().toString() );
        if( null != cookies ) {
            connection.setRequestProperty( "Cookie", cookies );
        }
    }

    /// Set-Cookie の値を、リダイレクト後の接続先 URL にそれぞれ保存する。null なら何もしない。
    public final void save( List<String> values ) {
        // A save() before any load() has no URL to store against, so it does nothing.
        if( null == values || null == connection_ ) {
            return;
        }
        final String url = connection_.getURL().toString();
        final CookieManager manager = CookieManager.getInstance();
        for( String value : values ) {
            manager.setCookie( url, value );
        }
    }

    private HttpURLConnection connection_ = null;
}
