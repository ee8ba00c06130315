/*
 * These tests drive the activity's engine-facing UI calls under Robolectric: text entry dialogs,
 * Shift_JIS conversion, alerts and the in-app web view. They also cover launching other apps and
 * the browser, device information, the clipboard and cookies. Each test begins with Device.start,
 * which resets the activity's static flags, and reads results through the shadows of dialogs,
 * activities, displays and system services. Strings cross the calls as UTF-8 byte arrays unless
 * Shift_JIS is named. The dialog helpers assume the view under test is the first child of the
 * latest dialog's content frame.
 */
package jp.co.obnonix.DeltaApp;

import static jp.co.obnonix.DeltaApp.Device.utf8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.os.Build;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.valvirio.android_googleplay.DFFOperaOmniaj.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import jp.co.obnonix.ktgl.android.http.client.request.Cookie;

/**
 * This registers both shadows for every test in the class, replacing the keyboard's
 * isAcceptingText and the web view's postUrl.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeltaActivityTest.HostKeyboard.class, DeltaActivityTest.HostWebView.class})
public class DeltaActivityTest {

    /** The host's keyboard: says whether it accepts text. */
    @Implements(InputMethodManager.class)
    public static class HostKeyboard extends ShadowInputMethodManager {
        /**
         * Tests set this directly to switch what isAcceptingText reports.
         */
        static boolean accepting;

        @Implementation
        protected boolean isAcceptingText() {
            return accepting;
        }
    }

    /** The host's web view: records what it was asked to post. */
    @Implements(WebView.class)
    public static class HostWebView extends ShadowWebView {
        /**
         * Holds the last URL and body joined by one space, so a POST can be checked without any
         * network.
         */
        static String posted;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            posted = url + " " + new String(postData, StandardCharsets.UTF_8);
        }
    }

    // android.R.id.content is the frame that holds whatever view the activity set on the dialog.
    private static View content(Dialog dialog) {
        return ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    // Zero placement values plus the hint and text are enough to open the editor; number picks the
    // numeric keyboard.
    private static EditText field(DeltaActivity activity, boolean number) {
        activity.DisplayStart(0, 0, 0, 0, 0, 0, utf8("hint"), utf8("text"), number);
        return (EditText) content(ShadowDialog.getLatestDialog());
    }

    // Only slot 0 is shown in the editor, and setting slot 2 does not disturb it. The editor
    // closes on DisplayEnd, on the back key, or when the field loses focus.
    @Test
    public void textFieldEditsAndCloses() {
        DeltaActivity activity = Device.start().get();
        activity.SetText(0, utf8("名前"));
        activity.SetText(2, utf8("ignored"));
        EditText text = field(activity, false);
        assertTrue(activity.IsEditing());
        assertTrue(activity.IsDisplay(0));
        assertEquals("名前", text.getText().toString());
        assertEquals(InputType.TYPE_CLASS_TEXT, text.getInputType());
        // Worked example: "abc😀" reads back as the three bytes of "abc", so the emoji is dropped
        // from the text.
        text.setText("abc😀");
        assertArrayEquals(utf8("abc"), activity.GetText(0));
        activity.DisplayEnd(0);
        assertFalse(activity.IsEditing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        EditText number = field(activity, true);
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, number.getInputType());
        number.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.IsEditing());

        EditText focused = field(activity, false);
        focused.getOnFocusChangeListener().onFocusChange(focused, false);
        assertFalse(activity.IsEditing());
    }

    // Only calls made while the keyboard accepts text count toward arming. Ten calls while it
    // refuses leave the dialog unarmed, nine accepting calls are still short, and the tenth arms
    // cancel-on-touch-outside.
    @Test
    public void outsideCancelIsArmedAfterTenCallsWhileTheKeyboardAcceptsText() {
        DeltaActivity activity = Device.start().get();
        field(activity, false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        HostKeyboard.accepting = false;
        for (int i = 0; i < 10; i++) activity.CheckAndSetDialogOutsideCancelable();
        HostKeyboard.accepting = true;
        for (int i = 0; i < 9; i++) activity.CheckAndSetDialogOutsideCancelable();
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
        activity.CheckAndSetDialogOutsideCancelable();
        assertTrue(shadowOf(dialog).isCancelableOnTouchOutside());
    }

    // The String and UTF-8 byte overloads must give the same Shift_JIS bytes, and converting back
    // must restore the text. The extra_text resource must also survive a full round trip.
    @Test
    public void shiftJisMapsThePlatformDependentCharacters() {
        DeltaActivity activity = Device.start().get();
        byte[] sjis = {'a', 'b', 'c', (byte) 0xF0, 0x40, (byte) 0xF0, (byte) 0xA1};
        assertArrayEquals(sjis, activity.convertUtfToSjis("abc①∪"));
        assertArrayEquals(sjis, activity.convertUtfToSjis(utf8("abc①∪")));
        assertEquals("abc①∪", activity.convertSjisToUtf(sjis));
        assertArrayEquals(utf8("abc①∪"), activity.convertSjisToUtfReturnByte(sjis));

        String extra = activity.getString(R.string.extra_text);
        assertEquals(extra, activity.convertSjisToUtf(activity.convertUtfToSjis(extra)));
    }

    // The alert carries the push_title title and cannot be cancelled by back or by touching
    // outside. It stays flagged visible until its neutral button is clicked and the looper runs.
    // ShowAlertWithTitle uses the title it is given.
    @Test
    public void alertsStayUntilOk() {
        DeltaActivity activity = Device.start().get();
        activity.ShowAlert(utf8("メッセージ"));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.push_title), shadowOf(alert).getTitle());
        assertEquals("メッセージ", shadowOf(alert).getMessage());
        assertTrue(activity.IsAlertVisible());
        assertFalse(shadowOf(alert).isCancelable());
        assertFalse(shadowOf(alert).isCancelableOnTouchOutside());
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Device.idle();
        assertFalse(activity.IsAlertVisible());

        activity.ShowAlertWithTitle(utf8("題"), utf8("本文"));
        assertEquals("題", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(activity.IsAlertVisible());
    }

    // The test fails at once if the activity refuses to open the view; the header and body choose
    // how the page is loaded.
    private static WebView open(DeltaActivity activity, String header, String body,
                                float left, float top, float right, float bottom) {
        assertTrue(activity.displayDeltaWebView(utf8("https://example.com/a"), utf8(header), utf8(body),
                left, top, right, bottom));
        return (WebView) content(ShadowDialog.getLatestDialog());
    }

    // Placement values are fractions of the screen size. On a 1000-pixel-wide screen, 0.1 and 0.9
    // put the window at x 100 with a view 800 wide. Values outside 0 to 1 stop at the screen edge,
    // and a null URL opens nothing. A non-empty body is posted, and a header other than "empty" is
    // loaded as HTML with the URL as its base.
    @Test
    public void webViewLoadsPostsOrShowsHtmlWhereTheRatiosPlaceIt() {
        DeltaActivity activity = Device.start().get();
        assertFalse(activity.displayDeltaWebView(null, utf8("empty"), utf8(""), 0, 0, 1, 1));
        assertFalse(activity.isOpenWebView());

        Point screen = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screen);
        WebView get = open(activity, "empty", "", 0.1f, 0.2f, 0.9f, 0.8f);
        assertTrue(activity.isOpenWebView());
        assertEquals("https://example.com/a", shadowOf(get).getLastLoadedUrl());
        WindowManager.LayoutParams at = ShadowDialog.getLatestDialog().getWindow().getAttributes();
        assertEquals((int) (screen.x * 0.1f), at.x);
        assertEquals((int) (screen.y * 0.2f), at.y);
        assertEquals((int) (screen.x * 0.9f) - at.x, get.getLayoutParams().width);
        assertEquals((int) (screen.y * 0.8f) - at.y, get.getLayoutParams().height);

        WebView whole = open(activity, "empty", "id=1", -1f, -1f, 2f, 2f);
        assertEquals("https://example.com/a id=1", HostWebView.posted);
        assertEquals(0, ShadowDialog.getLatestDialog().getWindow().getAttributes().x);
        assertEquals(screen.x, whole.getLayoutParams().width);

        WebView html = open(activity, "<p>hi</p>", "", 0, 0, 1, 1);
        assertEquals("https://example.com/a", shadowOf(html).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals("<p>hi</p>", shadowOf(html).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void webViewCommandsAndBackKey() {
        DeltaActivity activity = Device.start().get();
        WebView view = open(activity, "empty", "", 0, 0, 1, 1);
        WebViewClient client = shadowOf(view).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(view, "https://example.com/b"));
        assertTrue(client.shouldOverrideUrlLoading(view, "native://openBrowser/https://example.com/c"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/c", browser.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(view, "native://closeWebView"));
        assertTrue(activity.isTermWebView());
        assertTrue(client.shouldOverrideUrlLoading(view, "https://example.com/b"));
        activity.resetWebViewState();
        assertFalse(activity.isOpenWebView());

        WebView history = open(activity, "empty", "", 0, 0, 1, 1);
        // No public View method returns the key listener, so reflection reads it from View's
        // private listener holder.
        View.OnKeyListener keys = ReflectionHelpers.getField(
                ReflectionHelpers.getField(history, "mListenerInfo"), "mOnKeyListener");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        shadowOf(history).setCanGoBack(true);
        keys.onKey(history, KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(history).getGoBackInvocations());
        assertFalse(activity.isTermWebView());
        shadowOf(history).setCanGoBack(false);
        keys.onKey(history, KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isTermWebView());

        activity.resetWebViewState();
        open(activity, "empty", "", 0, 0, 1, 1);
        activity.destroyDeltaWebView();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    // Without the portal package, IsInstallApp is false, also for null, and the portal call falls
    // back to opening its web address. Once the package and a launcher entry exist, the call
    // launches the app. DisplayAppGeneral with this app's own package must resolve to the launcher
    // activity.
    @Test
    public void otherAppsAndTheBrowser() {
        DeltaActivity activity = Device.start().get();
        String portal = activity.getString(R.string.PORTAL_APP_SCHEME);
        assertFalse(activity.IsInstallApp(utf8(portal)));
        assertFalse(activity.IsInstallApp(null));
        activity.DisplayWebBrowserPortalApp();
        assertEquals(activity.getString(R.string.PORTAL_APP_ADDRESS),
                shadowOf(activity).getNextStartedActivity().getDataString());

        Device.install(portal);
        // The launcher entry lets a lookup by ACTION_MAIN and CATEGORY_LAUNCHER for the portal
        // package resolve to an activity.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = portal;
        launcher.activityInfo.name = portal + ".Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(portal), launcher);
        assertTrue(activity.IsInstallApp(utf8(portal)));
        activity.DisplayWebBrowserPortalApp();
        assertEquals(portal, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());

        activity.DisplayAppGeneral(utf8(activity.getPackageName()));
        assertEquals(com.valvirio.android_googleplay.DFFOperaOmniaj.DeltaActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.DisplayWebBrowserGeneral(utf8("https://example.com/d"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/d", view.getDataString());
        activity.DisplayWebBrowserToGetNewVersionApp();
        assertEquals(activity.getString(R.string.NEW_VERSION_ADDRESS),
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    // Model and OS version come back as Shift_JIS bytes, and the screen size is the display's real
    // size. Version code and name are those of the test build.
    @Test
    public void deviceAndAppInfo() throws Exception {
        DeltaActivity activity = Device.start().get();
        assertArrayEquals(Build.MODEL.getBytes("Shift_JIS"), activity.GetDeviceModel());
        assertArrayEquals(Build.VERSION.RELEASE.getBytes("Shift_JIS"), activity.GetDeviceSystemVersion());
        ShadowDisplay display = shadowOf(activity.getWindowManager().getDefaultDisplay());
        display.setRealWidth(1080);
        display.setRealHeight(2340);
        assertEquals(1080, activity.GetDeviceScreenWidth());
        assertEquals(2340, activity.GetDeviceScreenHeight());
        assertEquals(1, activity.getAndroidVersionCode());
        assertArrayEquals(utf8("1.0.0"), activity.getAndroidVersionName());
    }

    // A null string leaves the earlier clip in place, and the stored clip is labelled plain text.
    @Test
    public void clipboardTakesPlainText() {
        DeltaActivity activity = Device.start().get();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        activity.setClipBoardString(utf8("コピー"));
        activity.setClipBoardString(null);
        assertEquals("コピー", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(clipboard.getPrimaryClipDescription().hasMimeType("text/plain"));
    }

    // The controller's methods are called by name through reflection. Cookie.save writes under the
    // URL of the connection from the last load, so load must come first. A cookie saved for one
    // path is sent to another path on the same host, and deleteAllCookies empties the shared
    // store.
    @Test
    public void cookieControllerSwitchesTheStoreTheHttpClientUses() throws Exception {
        DeltaActivity activity = Device.start().get();
        Object controller = activity.getCookieController();
        CookieManager store = CookieManager.getInstance();
        call(controller, "disableCookie");
        assertFalse(store.acceptCookie());
        call(controller, "enableCookie");
        assertTrue(store.acceptCookie());

        Cookie cookie = new Cookie();
        cookie.load((HttpURLConnection) new URL("http://127.0.0.1:9/a").openConnection());
        // save(null) must change nothing, so the store still reports no cookies.
        cookie.save(null);
        assertFalse((Boolean) call(controller, "hasCookies"));
        cookie.save(Collections.singletonList("k=v"));
        assertTrue((Boolean) call(controller, "hasCookies"));
        HttpURLConnection next = (HttpURLConnection) new URL("http://127.0.0.1:9/b").openConnection();
        cookie.load(next);
        assertEquals("k=v", next.getRequestProperty("Cookie"));
        call(controller, "syncCookies");
        call(controller, "deleteAllCookies");
        assertFalse((Boolean) call(controller, "hasCookies"));
        assertNull(store.getCookie("http://127.0.0.1:9/a"));
    }

    // getDeclaredMethod finds only no-argument methods declared on the runtime class itself, not
    // inherited ones; setAccessible lets non-public ones be invoked.
    private static Object call(Object target, String name) throws Exception {
        Method method = target.getClass().getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(target);
    }
}
