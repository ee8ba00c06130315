package jp.co.obnonix.ktgl.android.http.client.request;

import android.webkit.CookieManager;

import java.net.HttpURLConnection;
import java.util.List;

/**
 * Keeps the HTTP client's cookies in android.webkit.CookieManager, the store the web view and the
 * activity's CookieController use too. Cookies are saved for the URL they were last loaded for.
 */
public final class Cookie {

    /// 接続先 URL の Cookie をリクエストヘッダーに載せる。
    public final void load( HttpURLConnection connection ) {
        url_ = connection.getURL().toString();
        final String cookies = CookieManager.getInstance().getCookie( url_ );
        if( null != cookies ) {
            connection.setRequestProperty( "Cookie", cookies );
        }
    }

    /// Set-Cookie の値をそれぞれ保存する。null なら何もしない。
    public final void save( List<String> values ) {
        if( null == values || null == url_ ) {
            return;
        }
        final CookieManager manager = CookieManager.getInstance();
        for( String value : values ) {
            manager.setCookie( url_, value );
        }
    }

    private String url_ = null;
}
