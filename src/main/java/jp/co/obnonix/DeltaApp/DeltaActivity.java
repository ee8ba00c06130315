/*
 * Hosts the native library loaded in the static block as a NativeActivity and offers byte-array
 * entry points for text input, in-app billing, Google Play Games sign-in and achievements, a web
 * view overlay, alerts, notifications, links and device info, with text converted between UTF-8
 * and Shift-JIS by the helper methods. Many entry points post their work to the UI thread and
 * report progress through flags read back by polling getters. Billing requests set a static flag
 * that their listener clears, and the web view moves through the OPEN, TERM and CLOSE states. One
 * dialog field is shared by the text field and the web view. The lifecycle methods hide system
 * bars, pause and resume the Games connection and the push receiver, and kill the process on
 * destroy.
 */
package jp.co.obnonix.DeltaApp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NativeActivity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.os.StrictMode;
import android.os.strictmode.Violation;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.valvirio.android_googleplay.DFFOperaOmniaj.BuildConfig;
import com.valvirio.android_googleplay.DFFOperaOmniaj.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.obnonix.ktgl.Jni;
import jp.co.obnonix.ktgl.android.MediaPlayer;

/**
 * Implements PurchasesUpdatedListener so results of the billing flow started in requestAddPayment
 * arrive at onPurchasesUpdated, and the GoogleApiClient callbacks so connection outcomes drive the
 * Google Play Games flags.
 */
@SuppressLint("NewApi")
public class DeltaActivity extends NativeActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, PurchasesUpdatedListener {
    private static final String TAG = "DeltaActivity";
    /**
     * Receives the push-registration result; it is built in onCreate, added through
     * registerReceiver and removed in onPause.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private static final int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 1;
    private boolean isRequestPermissionsCalled = false;
    private CookieController cookieController;
    private AdvertisingIdentifier advertisingIdentifier;

    // GooglePlay
    private GoogleApiClient mGoogleApiClient;
    /**
     * Set when a connection attempt or sign-in resolution ends canceled and cleared before each
     * new connect; isConnctingCanceled reports it.
     */
    private boolean mIsConnectionCancel = false;
    /**
     * True from opening the achievements screen until onActivityResult sees it return.
     */
    private boolean mIsConnectionAchievment = false;
    /**
     * True while a sign-in resolution activity is showing, so onConnectionFailed does not launch a
     * second one; cleared in onActivityResult or when the launch fails.
     */
    private boolean mIntentInProgress;

    private BillingClient mBillingClient;
    /**
     * SKU details keyed by product id, replaced by each successful store check; while it is still
     * null the price getters return -1 or null and requestAddPayment fails at once.
     */
    Map<String, SkuDetails> mSkuDetailsMap;

    /**
     * These static flags form a polling protocol: a request method sets its flag, the work runs
     * asynchronously and the listener clears it, so callers wait on isBilling,
     * isProcessingStoreCheck, isCheckConsume or isProcessingSetupBilling.
     */
    public static boolean isRequest = false;
    public static boolean isRequestStoreCheck = false;
    public static boolean isRequestCheckConsume = false;
    public static boolean isRequestSetupBilling = false;

    /**
     * Set after an alert is shown and cleared by its OK button; IsAlertVisible reads it.
     */
    private static boolean isAlertVisible = false;
    public static boolean isConsuming = false;

    /**
     * True only after billing setup finished with OK; the store check, purchase check and consume
     * refuse to run while it is false.
     */
    private boolean isSetUpBilling = false;
    /**
     * True from DisplayStart until the text dialog is dismissed; IsDisplay and IsEditing both
     * answer with it.
     */
    private boolean isTextFieldEditing;
    /**
     * SetText ignores any id at or above this count.
     */
    private static final int TEXT_FIELD_NUM = 2;
    // R.string.extra_text の各文字に対応する Shift-JIS コード
    private static final byte[][] EXTRA_SJIS = {
            { (byte) 0xF0, 0x40 },
            { (byte) 0xF0, 0x41 },
            { (byte) 0xF0, 0x42 },
            { (byte) 0xF0, 0x43 },
            { (byte) 0xF0, 0x44 },
            { (byte) 0xF0, 0x45 },
            { (byte) 0xF0, 0x46 },
            { (byte) 0xF0, 0x47 },
            { (byte) 0xF0, 0x48 },
            { (byte) 0xF0, 0x49 },
            { (byte) 0xF0, 0x4A },
            { (byte) 0xF0, 0x4B },
            { (byte) 0xF0, 0x4C },
            { (byte) 0xF0, 0x4D },
            { (byte) 0xF0, 0x4E },
            { (byte) 0xF0, 0x4F },
            { (byte) 0xF0, 0x50 },
            { (byte) 0xF0, 0x51 },
            { (byte) 0xF0, 0x52 },
            { (byte) 0xF0, 0x53 },
            { (byte) 0xF0, 0x54 },
            { (byte) 0xF0, 0x55 },
            { (byte) 0xF0, 0x56 },
            { (byte) 0xF0, 0x57 },
            { (byte) 0xF0, 0x58 },
            { (byte) 0xF0, 0x59 },
            { (byte) 0xF0, 0x5A },
            { (byte) 0xF0, 0x5B },
            { (byte) 0xF0, 0x5C },
            { (byte) 0xF0, 0x5D },
            { (byte) 0xF0, 0x5F },
            { (byte) 0xF0, 0x60 },
            { (byte) 0xF0, 0x61 },
            { (byte) 0xF0, 0x62 },
            { (byte) 0xF0, 0x63 },
            { (byte) 0xF0, 0x64 },
            { (byte) 0xF0, 0x65 },
            { (byte) 0xF0, 0x66 },
            { (byte) 0xF0, 0x67 },
            { (byte) 0xF0, 0x68 },
            { (byte) 0xF0, 0x69 },
            { (byte) 0xF0, 0x6A },
            { (byte) 0xF0, 0x6B },
            { (byte) 0xF0, 0x6C },
            { (byte) 0xF0, 0x6D },
            { (byte) 0xF0, 0x6E },
            { (byte) 0xF0, 0x6F },
            { (byte) 0xF0, 0x70 },
            { (byte) 0xF0, 0x71 },
            { (byte) 0xF0, 0x72 },
            { (byte) 0xF0, 0x73 },
            { (byte) 0xF0, 0x74 },
            { (byte) 0xF0, 0x75 },
            { (byte) 0xF0, (byte) 0x85 },
            { (byte) 0xF0, (byte) 0x86 },
            { (byte) 0xF0, (byte) 0x87 },
            { (byte) 0xF0, (byte) 0x88 },
            { (byte) 0xF0, (byte) 0x89 },
            { (byte) 0xF0, (byte) 0x8A },
            { (byte) 0xF0, (byte) 0x8B },
            { (byte) 0xF0, (byte) 0x8C },
            { (byte) 0xF0, (byte) 0x8D },
            { (byte) 0xF0, (byte) 0x8E },
            { (byte) 0xF0, (byte) 0x8F },
            { (byte) 0xF0, (byte) 0x90 },
            { (byte) 0xF0, (byte) 0x91 },
            { (byte) 0xF0, (byte) 0x92 },
            { (byte) 0xF0, (byte) 0x93 },
            { (byte) 0xF0, (byte) 0x94 },
            { (byte) 0xF0, (byte) 0x95 },
            { (byte) 0xF0, (byte) 0x96 },
            { (byte) 0xF0, (byte) 0x97 },
            { (byte) 0xF0, (byte) 0x98 },
            { (byte) 0xF0, (byte) 0x99 },
            { (byte) 0xF0, (byte) 0x9A },
            { (byte) 0xF0, (byte) 0x9B },
            { (byte) 0xF0, (byte) 0x9C },
            { (byte) 0xF0, (byte) 0x9D },
            { (byte) 0xF0, (byte) 0x9E },
            { (byte) 0xF0, (byte) 0x9F },
            { (byte) 0xF0, (byte) 0xA0 },
            { (byte) 0xF0, (byte) 0xA1 },
    };
    private LocalNotification localNotification = null;
    /**
     * Shared buffer of the text field: SetText writes it, the TextWatcher in DisplayStart mirrors
     * every edit into it, GetText reads it, and it seeds the next text dialog.
     */
    private String latestInputText = "";
    private MediaPlayer mediaPlayer_ = null;
    /**
     * Holds whichever dialog opened last, the text-entry one or the web view one; DisplayEnd,
     * destroyDeltaWebView and onPause act on it.
     */
    private DialogEx dialog;
    private LocalStrictMode localStrictMode;

    /**
     * Product id of the purchase in flight, set by requestAddPayment and cleared once
     * onPurchasesUpdated records a purchase.
     */
    private String selectedProductID = "";
    private Purchase billingInfo;
    private String billingJson = "";
    private String billingSignature = "";
    /**
     * Result of the last billing step, read through getErrorNo: 0 none, 2 fail, 3 cancel, 4 other
     * (no network, no SKU details or a null result).
     */
    private int errorNo = 0;
    private final int ADDON_ERROR_NONE = 0;
    private final int ADDON_ERROR_FAIL = 2;
    private final int ADDON_ERROR_CANCEL = 3;
    private final int ADDON_ERROR_OTHER = 4;
    private final int REQUEST_CODE_PURCHASE_PREMIUM = 8000;
    private final int REQUEST_CODE_ACHIEVEMENT_LIST = 8001;
    /**
     * Request code for the Play services error dialog shown by checkPlayServices.
     */
    private final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Request code of the sign-in resolution, matched in onActivityResult.
     */
    private final int PLAY_GAME_SERVICES_RESOLUTION_REQUEST = 9001;

    /**
     * Web view lifecycle: displayDeltaWebView sets OPEN, DialogEx.dismiss moves OPEN to TERM, and
     * only resetWebViewState returns it to CLOSE.
     */
    private int mWebViewState;
    private final int WEB_VIEW_STATE_CLOSE = 0;
    private final int WEB_VIEW_STATE_OPEN = 1;
    private final int WEB_VIEW_STATE_TERM = 2;

    /**
     * Outcome of the last purchase examined by the purchase query or onPurchasesUpdated, one of
     * the three STATE constants; it starts as STATE_PURCHASED, which is 0.
     */
    private int purchaseState = 0;
    private final int STATE_PURCHASED = 0;
    private final int STATE_PENDING = 1;
    private final int STATE_OTHER = 2;

    /**
     * Set once a connection succeeds and cleared when the sign-in resolution is not accepted;
     * onResume reconnects only while it is true, because onPause always disconnects.
     */
    private boolean isGoReconnectInResume;
    /**
     * When true, a failed connection only tells native code the user is logged out instead of
     * opening the sign-in resolution.
     */
    private boolean isIgnoreAskSignin;
    /**
     * Keeps onCreate and onResume from registering the broadcast receiver twice.
     */
    private boolean isReceiverRegistered;
    /**
     * Used by requestAddPayment to refuse a purchase while no network is connected.
     */
    private ConnectivityManager connectivityManager;


    static
    {
        // Loads the native library when the class is initialized, before any native method of
        // Native can run.
        System.loadLibrary("Delta");

    }

    /**
     * Picks system-bar flags by API level: KitKat and later add immersive sticky so bars swiped
     * into view hide again by themselves, Jelly Bean adds fullscreen, Ice Cream Sandwich hides
     * only the navigation bar, and older releases set no flags.
     */
    private static void hideNavigationBar(Window window){
        if(window == null){
            return;
        }
        View decor_view = window.getDecorView();
        if(decor_view == null){
            return;
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int hide_option = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                              View.SYSTEM_UI_FLAG_FULLSCREEN |
                              View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decor_view.setSystemUiVisibility(hide_option);
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            int hide_option = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                              View.SYSTEM_UI_FLAG_FULLSCREEN;
            decor_view.setSystemUiVisibility(hide_option);
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            int hide_option = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            decor_view.setSystemUiVisibility(hide_option);
        }else{
            int hide_option = View.SYSTEM_UI_FLAG_VISIBLE;
            decor_view.setSystemUiVisibility(hide_option);
        }
    }

    /**
     * Hides the action bar only on Jelly Bean and later; a window without an action bar gives null
     * and is skipped.
     */
    private static void hideNavigationBar(ActionBar actionBar) {
        if(actionBar == null){
            return;
        }
        boolean hide = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            hide = true;
        }
        if(hide == true){
            actionBar.hide();
        }
    }

    /**
     * Posts through runOnUiThread, so it may be called from any thread; on the UI thread it runs
     * at once. Both the window flags and the action bar are handled.
     */
    private void hideNavigationBar(final DeltaActivity target){
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                if(target == null){
                    return;
                }
                hideNavigationBar(target.getWindow());
                hideNavigationBar(target.getActionBar());

            }
        });
    }

    /**
     * Same as the activity overload for a dialog window; callers run it again after showing a
     * dialog or keyboard, since those can bring the bars back.
     */
    private void hideNavigationBar(final Dialog target){
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                if(target == null){
                    return;
                }
                hideNavigationBar(target.getWindow());
                hideNavigationBar(target.getActionBar());
            }
        });
    }

    private Native jni;
    /**
     * Bridge whose native methods are bound in the library loaded by the static block; it carries
     * the push token, logout notices and strict-mode reports, and its EGL hooks only report
     * success.
     */
    private class Native extends Jni{
        public Native(Application application)
        {
            super(application);
        }
        public boolean enableEglContext() {
            return true;
        }
        public boolean disableEglContext(){
            return true;
        }
        public native void deniedPermission();
        public native void setRegistId(String id);
        public native void setGameCenterLogOut();
        public native void strictmode(String what, String stack_trace);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Application application = super.getApplication();
        // Native is created before super.onCreate, so jni is already assigned when NativeActivity
        // starts the native code.
        jni = new Native(application);

        super.onCreate(savedInstanceState);
        localStrictMode = new LocalStrictMode();


        // アプリケーション情報の表示
        BuildConfig build_config = Config.BuildConfig;

        // Application info is logged field by field for diagnostics; sharedLibraryFiles may be
        // null and is then skipped.
        ApplicationInfo app_info = application.getApplicationInfo();
        Log.d(TAG, "backupAgentName => " + app_info.backupAgentName);
        Log.d(TAG, "className => " + app_info.className);
        Log.d(TAG, "dataDir => " + app_info.dataDir);
        Log.d(TAG, "manageSpaceActivityName => " + app_info.manageSpaceActivityName);
        Log.d(TAG, "permission => " + app_info.permission);
        Log.d(TAG, "processName => " + app_info.processName);
        Log.d(TAG, "publicSourceDir => " + app_info.publicSourceDir);
        Log.d(TAG, "sourceDir => " + app_info.sourceDir);
        Log.d(TAG, "taskAffinity => " + app_info.taskAffinity);
        String[] files = app_info.sharedLibraryFiles;
        if (files != null) {
            for (int i = 0; files.length > i; ++i) {
                Log.d(TAG, "sharedLibraryFile[" + i + "] => " + files[i]);
            }
        }

        // Bars are hidden and the screen kept on from the first frame.
        hideNavigationBar(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        // 証明書取得のためのBroadCastEventを定義
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only broadcasts whose SENT_TOKEN_TO_SERVER extra is true pass their "token"
                // extra to native code; others are ignored.
                if (intent.getBooleanExtra(getString(R.string.SENT_TOKEN_TO_SERVER), false)) {
                    String token = intent.getStringExtra("token");
                    jni.setRegistId(token);
                }
            }
        };
        // Registered here and again in onResume; the isReceiverRegistered flag limits it to one
        // registration.
        registerReceiver();
        // GooglePlayServiceの確認
        if (checkPlayServices()) {
            // 証明書ID取得のインテントをサービス開始
            Intent intent = createPushNotificationIntent();
            // The registration service starts only when Play services are available; otherwise
            // checkPlayServices may have shown an error dialog and no token will arrive.
            startService(intent);
        }
        // Makes numbered subdirectories 00 through 99 under the app's external files directory,
        // for example i = 7 gives "/07"; existing ones are kept and a failed mkdir is only logged.
        for (int i = 0; i < 100; i++) {
            File dir = new File(getExternalFilesDir(null) + String.format(Locale.getDefault(), "/%02d", i));
            if(!dir.isDirectory()){
                if(!dir.mkdir()){
                    Log.d("DeltaActivity", "makeDownloadDirectory failed. directory is "+ dir);
                }
            }
        }

        //通信状況確認
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        AdjustConfig config = null;
        // The running package's id picks the production or sandbox environment.
        if (app_info.packageName.equals(build_config.APPLICATION_ID)) {
            config = new AdjustConfig(this, "YOUR_ADJUST_APP_TOKEN",
                                      AdjustConfig.ENVIRONMENT_PRODUCTION);
        } else {
            config = new AdjustConfig(this, "YOUR_ADJUST_APP_TOKEN",
                                      AdjustConfig.ENVIRONMENT_SANDBOX);
        }
        config.setAppSecret(0L, 0L, 0L, 0L, 0L);
        config.setLogLevel(LogLevel.VERBOSE);
        // Adjust receives its configuration here, and onResume and onPause forward the activity
        // lifecycle to it.
        Adjust.onCreate(config);

        cookieController = new CookieController();
        // CookieSyncManager must exist before CookieController.syncCookies calls its getInstance.
        CookieSyncManager.createInstance(this.getApplicationContext());
        advertisingIdentifier = new AdvertisingIdentifier();

        if((app_info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0){
            Log.d(TAG,"DEBUG = TRUE");
        }
        isTextFieldEditing = false;

        // 音量の調整キーで「メディア」の音量を調整できるようにする設定
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The billing client is built and its connection started at once, so setup is usually
        // under way before the first billing request.
        setupBilling(this);

        // Built through an overridable factory, like createPushNotificationIntent, so a subclass
        // can supply its own.
        localNotification = createGuerrillaNotification();
    }


    /**
     * Targets RegistrationIntentService; a subclass may return a different intent.
     */
    protected Intent createPushNotificationIntent(){
        return new Intent( this, RegistrationIntentService.class );
    }

    protected LocalNotification createGuerrillaNotification(){
        return new LocalNotification(getApplicationContext());
    }


    @Override
    protected void onStart() {
        super.onStart();

        isRequestPermissionsCalled = false;
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        Adjust.onResume();

        // Re-registers the receiver that onPause removed.
        registerReceiver();

        // After a successful connection the client was disconnected in onPause, so it reconnects
        // here; isIgnoreAskSignin is set so a failure now reports a logout rather than showing
        // sign-in UI.
        if (mGoogleApiClient != null && isGoReconnectInResume) {
            isIgnoreAskSignin = true;

            mIsConnectionCancel = false;
            mGoogleApiClient.connect();
        }

        hideNavigationBar(this);
    }

    @Override
    protected void onPause()
    {
        Log.d(TAG, "onPause was called");
        // The keyboard is hidden with the focused view's token when there is one; an open text
        // field is closed through DisplayEnd(0), which dismisses the dialog.
        if (dialog != null) {
            InputMethodManager input_method_manager =
                    (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            View view = dialog.getCurrentFocus();
            if(view != null){
                input_method_manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            else{
                input_method_manager.hideSoftInputFromWindow(null, 0);
            }
            hideNavigationBar(dialog);
            if(isTextFieldEditing){
                DisplayEnd(0);
            }
        }
        Log.d(TAG, "onPause was called");

        // Pairs with registerReceiver in onResume; clearing the flag lets that call register
        // again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        isReceiverRegistered = false;
        super.onPause();

        Adjust.onPause();

        // Music is paused here and stopped in onStop.
        if(null != this.mediaPlayer_)
        {
            this.mediaPlayer_.pause();
        }

        // Disconnected on every pause; onResume reconnects while isGoReconnectInResume is true.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }


    @Override
    protected void onStop() {
        Log.d(TAG, "onStop was called");
        super.onStop();
        if(null != this.mediaPlayer_) {
            this.mediaPlayer_.stop();
        }
    }


    @Override
    protected void onDestroy()
    {
        // Shuts down the strict-mode listener thread before the process ends.
        if(null != localStrictMode){
            localStrictMode.term();
            localStrictMode = null;
        }

        Log.d(TAG, "onDestroy super.onDestroy was called");
        if(null != this.mediaPlayer_)
        {
            this.mediaPlayer_.clear();
            this.mediaPlayer_ = null;
        }
        Log.d(TAG, "onDestroy this.mediaPlayer_ was called");

        // Ends the billing connection and drops the client.
        if (null != this.mBillingClient) {
            this.mBillingClient.endConnection();
            mBillingClient = null;
        }
        Log.d(TAG, "onDestroy mBillingClient was called");
        Log.d(TAG,  "KillProcess:" + "Default");
        System.runFinalization();
        // Kills the process itself, so the native library and every static flag start fresh on the
        // next launch.
        Process.killProcess(Process.myPid());
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        Log.d(TAG, "onRequestPermissionsResult was called");
    }


    @Override
    public void onConnected(Bundle bundle) {
        // From now on onResume reconnects after each pause.
        isGoReconnectInResume = true;
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects right away when the connection is suspended and has not come back.
        if (!mGoogleApiClient.isConnected()) {
            mIsConnectionCancel = false;
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        int errorCode = connectionResult.getErrorCode();
        // A CANCELED error sets the cancel flag before any other branch, so isConnctingCanceled
        // reports it even on the silent path below.
        if (errorCode == ConnectionResult.CANCELED) {
            mIsConnectionCancel = true;
        }
        // Silent mode: a failure only tells native code that the user is logged out.
        if (isIgnoreAskSignin) {
            jni.setGameCenterLogOut();
            return;
        }

        // Only sign-in or resolution errors with an available resolution open UI, one at a time;
        // mIntentInProgress keeps isConnectingGooglePlay true until onActivityResult, and
        // isIgnoreAskSignin is set first so any later failure stays silent.
        if (errorCode == ConnectionResult.SIGN_IN_REQUIRED || errorCode == ConnectionResult.RESOLUTION_REQUIRED) {
            if (!mIntentInProgress) {
                if (connectionResult.hasResolution()) {
                    try {
                        mIsConnectionCancel = false;
                        isIgnoreAskSignin = true;
                        mIntentInProgress = true;
                        connectionResult.startResolutionForResult(this, PLAY_GAME_SERVICES_RESOLUTION_REQUEST);
                    } catch (IntentSender.SendIntentException e) {
                        // When the resolution intent cannot be sent, the flags are reset and a
                        // plain connect is tried again.
                        isIgnoreAskSignin = false;
                        mIntentInProgress = false;
                        if (!mGoogleApiClient.isConnected()) {
                            mIsConnectionCancel = false;
                            mGoogleApiClient.connect();
                        }
                    }
                }
            }
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Bars are hidden again each time the window regains focus, such as after a dialog or
        // another activity closes.
        if (hasFocus == false) {
            return;
        }
        hideNavigationBar(this);
    }

    boolean isSupportedExtraSjis() {
        // Android 3.0未満の場合は、機種依存文字を扱うことができないので対応しない
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);
    }
    /**
     * Decodes the whole text, then on Honeycomb and later replaces the decoded form of each
     * EXTRA_SJIS row with the character at the same index of R.string.extra_text; that string
     * therefore needs no more characters than EXTRA_SJIS has rows, in the same order.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    String convertSjisToUtf(final byte[] sjis_text) {

       try {
            final String extra_text = getString(R.string.extra_text);
            // Exceptions are only caught for an unsupported charset, and in that case the method
            // returns an empty string.
            // Android's "Shift-JIS" is ICU's Windows-31J, which also answers to "windows-31j" and
            // decodes each user-defined code (F040-F9FC) to its own private-use character; a
            // JIS X 0208-only Shift-JIS would decode them all alike.
            String utf_text = new String(sjis_text, "windows-31j");
            if(isSupportedExtraSjis()) {
                for (int i = 0; i < extra_text.length(); i++) {
                    // Each row is decoded with the same charset as the text, so the search string
                    // matches exactly what the whole-text decode produced.
                    utf_text = utf_text.replace(new String(EXTRA_SJIS[i], "windows-31j"), String.valueOf(extra_text.charAt(i)));
                }
            }
            return utf_text;
        }catch(UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Encodes one character at a time: a character found in R.string.extra_text is written as the
     * EXTRA_SJIS row at its index, any other through the Shift_JIS charset. Before Honeycomb the
     * whole string is encoded at once. Returns null only when a charset is missing.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    byte[] convertUtfToSjis(final String utf_text) {
        try {
            if(isSupportedExtraSjis()) {
                boolean exists;
                final String extra_text = getString(R.string.extra_text);
                // Capacity is the text's UTF-8 byte length, Android's default charset; for
                // characters outside extra_text Shift-JIS needs no more bytes than UTF-8 (one for
                // ASCII, at most two otherwise).
                ByteBuffer buffer = ByteBuffer.allocate(utf_text.getBytes().length);
                for (int i = 0; i < utf_text.length(); i++) {
                    char ch = utf_text.charAt(i);
                    exists = false;
                    for (int extra_sjis_idx = 0; extra_sjis_idx < extra_text.length(); extra_sjis_idx++) {
                        if (ch == extra_text.charAt(extra_sjis_idx)) {
                            buffer.put(EXTRA_SJIS[extra_sjis_idx]);
                            exists = true;
                            break;
                        }
                    }
                    if(false == exists) {
                        buffer.put(String.valueOf(ch).getBytes("Shift_JIS"));
                    }
                }
                // Copies only the bytes written: "aあ" takes 4 UTF-8 bytes of capacity and returns
                // 3 Shift-JIS bytes.
                return Arrays.copyOf(buffer.array(), buffer.position());
            } else {
                return utf_text.getBytes("Shift_JIS");
            }
        }catch(UnsupportedEncodingException e) {
            return null;
        }
    }
    /**
     * UTF-8 bytes of the converted text; a charset failure inside convertSjisToUtf yields an empty
     * array here, not null.
     */
    byte[] convertSjisToUtfReturnByte(final byte[] sjis_text) {
        try {
            return convertSjisToUtf(sjis_text).getBytes("UTF-8");
        }catch(UnsupportedEncodingException e) {
            return null;
        }
    }
    /**
     * UTF-8 bytes in, Shift-JIS bytes out, by way of the String overload.
     */
    byte[] convertUtfToSjis(final byte[] utf_text) {
        try {
            return convertUtfToSjis(new String(utf_text, "UTF-8"));
        }catch(UnsupportedEncodingException e) {
            return null;
        }
    }
    /**
     * Used for alert and notification text, which arrives as UTF-8; null only if UTF-8 is
     * unsupported.
     */
    String convertByteToString(final byte[] byte_text) {
        try {
            return new String(byte_text, "UTF-8");
        } catch(UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Edit field that ends editing when back is released, before the input method can take the
     * key; it always passes id 0.
     */
    private class EditTextEx extends EditText {

        public EditTextEx(Context context) {
            super(context);
        }

        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {

            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                DisplayEnd(0);
            }
            return super.onKeyPreIme(keyCode, event);
        }
      }

    /**
     * Dialog shared by text entry and the web view; its dismiss hook keeps the editing flag and
     * the web view state in step with what is on screen.
     */
    private class DialogEx extends Dialog {

        private int nFrameForOpenCheck = 0;

        public DialogEx(Context context) {
            super(context);
        }

        @Override
        public void dismiss() {

            // The keyboard is hidden only while a text field is open.
            if (isTextFieldEditing) {
                InputMethodManager mgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                hideNavigationBar(dialog);
            }
            super.dismiss();
            isTextFieldEditing = false;

            // Dismissing while the web view is open, by closeWebView, the back key, an outside
            // touch or destroyDeltaWebView, moves the state to TERM; resetWebViewState later
            // returns it to CLOSE.
            if (isOpenWebView() && !isTermWebView()) {
                mWebViewState = WEB_VIEW_STATE_TERM;
            }
        }

        /**
         * Starts a ten-call countdown; outside touches stay disabled until
         * CheckAndSetOutsideCancelable has run ten times after the dialog opens.
         */
        public void ResetFrameForOpenCheck() {

            // 10f後にOutsideCancelableを有効化する
            nFrameForOpenCheck = 10;
        }

        /**
         * Each call counts one frame: from 10 the tenth call reaches 0 and enables outside cancel,
         * and later calls do nothing since the counter stays at 0.
         */
        public void CheckAndSetOutsideCancelable() {

            if (nFrameForOpenCheck > 0) {
                nFrameForOpenCheck--;
                if (nFrameForOpenCheck == 0) {
                    // 10f経過したタイミングでOutsideCancelableを有効化
                    dialog.setCanceledOnTouchOutside(true);
                }
            }
        }
    }

    /**
     * Sets isTextFieldEditing before the UI work runs, so IsEditing reports true at once. The
     * runnable builds an edit field seeded from latestInputText, forces the keyboard open and
     * wraps the field in a full-width dialog; the id is handed to DisplayEnd when the field
     * closes.
     */
    void DisplayStart(final int id, final float x, final float y, final float w, final float h, final float s, final byte[] hint, final byte[] text, final boolean bModeNumber) {

        isTextFieldEditing = true;
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                final EditText editText = new EditTextEx(DeltaActivity.this);

                editText.setText(latestInputText);
                editText.setFocusable(true);
                editText.setFocusableInTouchMode(true);
                editText.requestFocus();

                // Number mode accepts digits with a decimal point; otherwise plain text.
                if (bModeNumber == true) {
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                } else {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT);
                }

                // Puts the cursor after the prefilled text.
                editText.setSelection(editText.getText().length());

                // Every edit is copied to latestInputText, which GetText reads.
                editText.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void afterTextChanged(Editable s) {
                        latestInputText = s.toString();
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });

                editText.setOnKeyListener(new View.OnKeyListener() {

                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {

                        if (event.getAction() == KeyEvent.ACTION_UP) {

                            final int nKeyCode = event.getKeyCode();

                            // Closes on release of back, or of Enter carrying FLAG_EDITOR_ACTION,
                            // the keyboard's action key; returning false leaves the key to normal
                            // handling.
                            if (nKeyCode == KeyEvent.KEYCODE_BACK || (nKeyCode == KeyEvent.KEYCODE_ENTER && (event.getFlags() & KeyEvent.FLAG_EDITOR_ACTION) != 0)) {
                                InputMethodManager mgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                                mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                DisplayEnd(id);
                            }
                        }
                        return false;
                    }
                });

                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {

                        // Losing focus also closes the field.
                        if (hasFocus == false) {
                            InputMethodManager mgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                            mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            DisplayEnd(id);
                        }
                    }
                });

                InputMethodManager mgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                // Forced open so the keyboard appears without a tap on the field.
                mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                mgr.showSoftInput(editText, 0);

                dialog = new DialogEx(DeltaActivity.this);
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(editText);
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                // Outside touches start disabled and are enabled by the countdown; back still
                // cancels, and the cancel listener then hides the keyboard.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        InputMethodManager mgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                        mgr.hideSoftInputFromWindow(DeltaActivity.this.dialog.getCurrentFocus().getWindowToken(), 0);
                    }
                });

                dialog.ResetFrameForOpenCheck();
                dialog.show();
            }
        });
    }

    /**
     * Advances the outside-cancel countdown only while the input method accepts text and a dialog
     * exists.
     */
    void CheckAndSetDialogOutsideCancelable() {

        InputMethodManager mgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        if (mgr.isAcceptingText() && dialog != null) {
            dialog.CheckAndSetOutsideCancelable();
        }
    }

    /**
     * Dismisses on the UI thread, where DialogEx.dismiss clears isTextFieldEditing; the id is not
     * used.
     */
    void DisplayEnd(final int id) {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                dialog.dismiss();

            }
        });
    }

    void CloseEditing() {
    }

    void OpenEditing(final int id, final boolean bValueType) {
    }

    void SetEnable(final int id, final boolean bEnable) {
    }

    boolean IsEnable(final int id) {
        return true;
    }

    /**
     * Reports the single editing flag whatever id is given.
     */
    boolean IsDisplay(final int id) {

        return isTextFieldEditing;
    }

    boolean IsEditing() {

        return isTextFieldEditing;
    }

    /**
     * Ids 0 and 1 are accepted. Bytes are decoded with the default charset, UTF-8 on Android, on
     * the UI thread where the TextWatcher also writes the buffer.
     */
    void SetText(final int id, final byte[] bytes) {

        if (id >= TEXT_FIELD_NUM) {
            return;
        }

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                latestInputText = new String(bytes);
            }
        });
    }


    /**
     * Returns the buffer as UTF-8 with every four-byte character, such as an emoji, removed by
     * Utf8Utility; the id is ignored.
     */
    byte[] GetText(int id) {

        try {
            Utf8Utility utf8_utility = new Utf8Utility(latestInputText);

            return utf8_utility.revision().getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            return null;
        }
    }


    /**
     * Thin wrapper over the WebView CookieManager that prints each call to standard output.
     */
    private class CookieController {
        public void enableCookie() {
            System.out.println("enable");
            android.webkit.CookieManager.getInstance().setAcceptCookie(true);
        }
        public void disableCookie() {
            System.out.println("disable");
            android.webkit.CookieManager.getInstance().setAcceptCookie(false);
        }
        public void deleteAllCookies() {
            System.out.println("deleteAllCookies");
            android.webkit.CookieManager.getInstance().removeAllCookie();
        }
        public boolean hasCookies() {
            System.out.println("hasCookies");
            return android.webkit.CookieManager.getInstance().hasCookies();
        }
        public void syncCookies() {
            System.out.println("syncCookies");
            android.webkit.CookieSyncManager.getInstance().sync();
        }
    }

    /**
     * Returned as a plain Object.
     */
    public Object getCookieController() {
        return cookieController;
    }

    /**
     * These four delegate to AdvertisingIdentifier; the id comes back as bytes in the default
     * charset.
     */
    public boolean requestAdvertisingIdentifier() {
        return advertisingIdentifier.request(this);
    }

    public boolean isProcessingAdvertisingIdentifier() {
        return advertisingIdentifier.getProcessing();
    }

    public byte[] getAdvertisingIdentifierID() {
        return advertisingIdentifier.getId().getBytes();
    }

    public boolean getAdvertisingIdentifierStatus() {
        return advertisingIdentifier.getStatus();
    }

    /**
     * On OK takes the first purchase that is pending or purchased, skipping others with
     * STATE_OTHER, and stops there: for [unspecified, purchased with profile id "T1"] it leaves
     * STATE_PURCHASED and records the second. The flag clears in every case so isCheckConsume
     * stops reporting busy.
     */
    private PurchasesResponseListener mPurchasesResponseListener = new PurchasesResponseListener() {
        @Override
        public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
            if (result == null) {
                isRequestCheckConsume = false;
                return;
            }
            if (result.getResponseCode() == BillingResponseCode.OK) {
                for (Purchase purchase : purchases) {

                    if(purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                        purchaseState = STATE_PENDING;
                    } else if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        purchaseState = STATE_PURCHASED;
                    } else {
                        purchaseState = STATE_OTHER;
                        continue;
                    }

                    String accID = purchase.getAccountIdentifiers() != null ? purchase.getAccountIdentifiers().getObfuscatedProfileId() : null;
                    if(accID != null && !accID.isEmpty()){
                        billingInfo = purchase;
                        billingJson = purchase.getOriginalJson();
                        billingSignature = purchase.getSignature();
                    }
                    break;
                }
            }
            isRequestCheckConsume = false;
        }
    };

    /**
     * On OK rebuilds the map from scratch, keyed by SKU id; on any other code the previous map
     * stays. The flag clears either way.
     */
    private SkuDetailsResponseListener mStoreCheckListener = new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(
                BillingResult billingResult,
                List<SkuDetails> skuDetailsList) {
            if (billingResult == null) {
                isRequestStoreCheck = false;
                return;
            }
            if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                mSkuDetailsMap = new HashMap<>();
                for (SkuDetails skuDetails : skuDetailsList) {
                    mSkuDetailsMap.put(skuDetails.getSku(), skuDetails);
                }
            }
            isRequestStoreCheck = false;
        }
    };

    /**
     * Connects only when setup is not done and the client is not ready; isRequestSetupBilling
     * stays true until onBillingSetupFinished sets isSetUpBilling from the response code. A
     * disconnect is ignored, so isSetUpBilling keeps its value.
     */
    public void startBillingSetup() {
        if (!isSetUpBilling && !mBillingClient.isReady()) {
            isRequestSetupBilling = true;
            mBillingClient.startConnection(new BillingClientStateListener() {

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult == null) {
                        isSetUpBilling = false;
                        isRequestSetupBilling = false;
                        return;
                    }
                    if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                        isSetUpBilling = true;
                    } else {
                        isSetUpBilling = false;
                    }
                    isRequestSetupBilling = false;
                }

                @Override
                public void onBillingServiceDisconnected() {
                    return;
                }
            });
        }
    }

    /**
     * Builds the client once with pending purchases enabled and this activity as purchase
     * listener, then starts the connection.
     */
    private void setupBilling(Activity mainActivity) {
        if (mBillingClient == null) {
            mBillingClient = BillingClient.newBuilder(mainActivity).enablePendingPurchases()
                    .setListener(this).build();
        }
        startBillingSetup();
    }

    public boolean isProcessedSetupBilling() {
        return isSetUpBilling;
    }

    public boolean isProcessingSetupBilling() {
        return isRequestSetupBilling;
    }

    /**
     * Without finished setup the flag is cleared and nothing runs. Otherwise stored JSON and
     * signature are cleared before the query, so a result never mixes with older data; an
     * exception during the call clears the flag.
     */
    public void requestCheckPayment() {

        if (!isSetUpBilling) {
            isRequestCheckConsume = false;
            return;
        }
        isRequestCheckConsume = true;

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ClearBillingData();
                    mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, mPurchasesResponseListener);
                } catch (Exception e) {
                    e.printStackTrace();
                    isRequestCheckConsume = false;
                }
            }
        });
    }

    public boolean isCheckConsume() {
        return isRequestCheckConsume;
    }

    /**
     * Expects comma-separated product ids: split with limit 0 drops trailing empty parts and the
     * loop drops inner ones, so "a,,b," queries a and b.
     */
    public void requestStoreCheck(final byte[] productID) {

        if (!isSetUpBilling) {
            isRequestStoreCheck = false;
            return;
        }
        isRequestStoreCheck = true;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String[] strarray = new String(productID).split(",",0);
                    List<String> skuList = new ArrayList<String>();
                    for(String strtmp : strarray) {
                        if (!TextUtils.isEmpty(strtmp)) {
                            skuList.add(strtmp);
                        }
                    }

                    SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                    builder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                    SkuDetailsParams params = builder.build();
                    mBillingClient.querySkuDetailsAsync(params, mStoreCheckListener);
                } catch (Exception e) {
                    e.printStackTrace();
                    isRequestStoreCheck = false;
                }
            }
        });
    }

    public boolean isProcessingStoreCheck() {
        return isRequestStoreCheck;
    }

    /**
     * Whole units from micros, truncated: 1,990,000 micros gives 1 and 120,000,000 gives 120.
     * Returns -1 when no map exists or the id is unknown.
     */
    public int getPrice(final byte[] productID) {
        if(mSkuDetailsMap==null){
            return -1;
        }
        String id = new String( productID );

        SkuDetails  details = mSkuDetailsMap.get(id);
        if(details==null){
            return -1;
        }
        return (int) (details.getPriceAmountMicros() / 1000000);
    }

    /**
     * Formatted price text, or null when the id is unknown or no store check has succeeded.
     */
    public byte[] getPriceString(final byte[] productID) {
        if(mSkuDetailsMap==null){
            return null;
        }
            String id = new String( productID );

            SkuDetails  details = mSkuDetailsMap.get(id);
            if(details==null){
                return null;
            }
            return details.getPrice().getBytes();
    }

    /**
     * Returns the currency code, not a price.
     */
    public byte[] getPriceLocalString(final byte[] productID) {
        if(mSkuDetailsMap==null){
            return null;
        }
        String id = new String( productID );

        SkuDetails  details = mSkuDetailsMap.get(id);
        if(details==null){
            return null;
        }
        return details.getPriceCurrencyCode().getBytes();
    }

    /**
     * Clears the previous result and sets isRequest before any check, so each failure path below
     * clears it with ADDON_ERROR_OTHER; a missing or disconnected network, or SKU details never
     * loaded, fail at once.
     */
    public void requestAddPayment(final byte[] productID, final byte[] transactionID, final byte[] userID) {

        selectedProductID = new String(productID);
        billingJson = "";
        billingSignature = "";
        isRequest = true;
        errorNo = ADDON_ERROR_NONE;

        NetworkInfo activeNetwork = this.connectivityManager.getActiveNetworkInfo();
        if(activeNetwork == null){
            errorNo = ADDON_ERROR_OTHER;
            isRequest = false;
            return;
        }else if(!activeNetwork.isConnected()){
            errorNo = ADDON_ERROR_OTHER;
            isRequest = false;
            return;
        }

        if(null == mSkuDetailsMap){
            errorNo = ADDON_ERROR_OTHER;
            isRequest = false;
            return;
        }

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                String dev_user_id = new String(userID);
                String transaction_id = new String(transactionID);
                try {
                    SkuDetails sku = mSkuDetailsMap.get(selectedProductID);
                    BillingFlowParams flowparam = BillingFlowParams.newBuilder()
                            .setSkuDetails(sku)
                            .setObfuscatedAccountId(dev_user_id)
                            .setObfuscatedProfileId(transaction_id)
                            .build();
                    mBillingClient.launchBillingFlow(DeltaActivity.this, flowparam);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Null result gives ADDON_ERROR_OTHER, user cancel ADDON_ERROR_CANCEL and any other non-OK
     * code ADDON_ERROR_FAIL. On OK the first pending or purchased purchase sets purchaseState and,
     * if it carries a profile id, the stored data. isRequest ends false on every path.
     */
    @Override
    public void onPurchasesUpdated(
            BillingResult billingResult,
            final List<Purchase> purchases) {

        errorNo = ADDON_ERROR_NONE;
        if (billingResult == null) {
            errorNo = ADDON_ERROR_OTHER;
            isRequest = false;
            return;
        }
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingResponseCode.USER_CANCELED) {
            errorNo = ADDON_ERROR_CANCEL;
            isRequest = false;
            return;
        } else if (responseCode != BillingResponseCode.OK) {
            errorNo = ADDON_ERROR_FAIL;
            isRequest = false;
            return;
        }

        // Purchases in other states are skipped with STATE_OTHER; the loop stops at the first
        // pending or purchased one whether or not it had a profile id.
        for (Purchase purchase : purchases) {

            if(purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                purchaseState = STATE_PENDING;
            } else if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                purchaseState = STATE_PURCHASED;
            } else {
                purchaseState = STATE_OTHER;
                continue;
            }

            errorNo = ADDON_ERROR_NONE;
            // Acknowledgement is not done here, only logged.
            if (!purchase.isAcknowledged()) {
                Log.d("TAG", purchase.getSkus().get(0) + " is not Acknowledged yet. it will be Acknowledge by SQEX BRIDGE.");
            }


            String accID = purchase.getAccountIdentifiers() != null ? purchase.getAccountIdentifiers().getObfuscatedProfileId() : null;
            if(accID != null && !accID.isEmpty()){
                billingInfo = purchase;
                billingJson = purchase.getOriginalJson();
                billingSignature = purchase.getSignature();
            }

            selectedProductID = "";
            break;
        }
        isRequest = false;
    }

    public boolean isBilling() {
        return isRequest;
    }

    public boolean isConsuming() {
        return isConsuming;
    }

    public int getErrorNo() {
        return errorNo;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    /**
     * Empty array while no purchase JSON is stored; otherwise the stored purchase's profile id,
     * which exists because JSON is stored only together with a purchase that has one.
     */
    public byte[] getBillingTransactionID() {
        if(billingJson.isEmpty()) {
            return billingJson.getBytes();
        }
        else {
            return billingInfo.getAccountIdentifiers().getObfuscatedProfileId().getBytes();
        }
    }

    /**
     * Base64.DEFAULT breaks lines every 76 characters and ends with a newline.
     */
    public byte[] getBillingJson() {
        return Base64.encode(billingJson.getBytes(), Base64.DEFAULT);
    }

    public byte[] getBillingSignature() {

        return billingSignature.getBytes();
    }

    /**
     * First SKU of the stored purchase; billingInfo must already be set.
     */
    public byte[] getBillingSku(){
        return billingInfo.getSkus().get(0).getBytes();
    }

    /**
     * billingInfo itself is kept.
     */
    public void ClearBillingData() {

        billingJson = "";
        billingSignature = "";
    }

    /**
     * Sends a consume request for the stored purchase's token and returns true once it is sent,
     * not when it completes; isConsuming stays true until the callback, whatever its result.
     * Without setup or on an exception it returns false with ADDON_ERROR_FAIL.
     */
    public boolean ConsumeItem() {

        if (!isSetUpBilling) {
            errorNo = ADDON_ERROR_FAIL;
            return false;
        }

        if (!billingInfo.isAcknowledged()) {
            Log.d("TAG", billingInfo.getSkus().get(0) + " is not Acknowledged yet.");
        }
        isConsuming = true;

        try {
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(billingInfo.getPurchaseToken())
                            .build();

            ConsumeResponseListener listener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String outToken) {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        Log.d(TAG, "Consume failed");
                        isConsuming = false;
                    }else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                        Log.d(TAG, "Consume OK");
                        isConsuming = false;
                    }
                }
            };

            mBillingClient.consumeAsync(consumeParams, listener);
        } catch (Exception e) {
            errorNo = ADDON_ERROR_FAIL;
            isConsuming = false;
            return false;
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("TAG","onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);

        // Return from the sign-in resolution: acceptance reconnects unless already connected;
        // otherwise a cancel sets the cancel flag and onResume stops reconnecting.
        if (requestCode == PLAY_GAME_SERVICES_RESOLUTION_REQUEST) {

            mIntentInProgress = false;

            if (resultCode == RESULT_OK) {

                // Make sure the app is not already connected
                if (!mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.reconnect();
                }
            }
            else {

                // RESULT_CANCELED
                if (resultCode == RESULT_CANCELED) {
                    mIsConnectionCancel = true;
                }
                isGoReconnectInResume = false;
            }
        }
        else if(requestCode == REQUEST_CODE_ACHIEVEMENT_LIST) {

            // Leaving the achievements screen clears its flag.
            clearConnctingAchievment();
        }
    }

    /**
     * Treats the decoded bytes as a package name and reports whether it is installed;
     * getApplicationInfo throws NameNotFoundException for unknown names.
     */
    public boolean IsInstallApp(final byte[] scheme) {

        if (scheme == null) {
            return false;

        }

        final String scheme_name = convertSjisToUtf(scheme);

        boolean bResult = false;

        try {
            PackageManager package_manager = getPackageManager();
            ApplicationInfo application_info = package_manager.getApplicationInfo(scheme_name, PackageManager.GET_META_DATA);

            if (application_info != null) {
                bResult = true;
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            bResult = false;
        }
        return bResult;
    }

    /**
     * Launches the portal app when installed, otherwise opens its web address. The strings pass
     * through getBytes and back through convertSjisToUtf, which returns ASCII text unchanged.
     */
    void DisplayWebBrowserPortalApp() {

        if (IsInstallApp(getString(R.string.PORTAL_APP_SCHEME).getBytes())) {
            Log.d( "DeltaActivity", getString(R.string.PORTAL_APP_SCHEME) );

            DisplayAppGeneral(getString(R.string.PORTAL_APP_SCHEME).getBytes());
        }
        else {
            Log.d("DeltaActivity", getString(R.string.PORTAL_APP_ADDRESS));

            DisplayWebBrowserGeneral(getString(R.string.PORTAL_APP_ADDRESS).getBytes());
        }
    }

    void DisplayWebBrowserToGetNewVersionApp() {

        Log.d( "DeltaActivity", getString(R.string.NEW_VERSION_ADDRESS) );

        DisplayWebBrowserGeneral(getString(R.string.NEW_VERSION_ADDRESS).getBytes());
    }

    /**
     * Starts the package's launch intent on the UI thread.
     */
    void DisplayAppGeneral(final byte[] scheme) {

        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (scheme == null) {
                    return;

                }
                String scheme_name = convertSjisToUtf(scheme);
                PackageManager packageManager = getPackageManager();
                Intent intent = packageManager.getLaunchIntentForPackage(scheme_name);
                startActivity(intent);
            }
        });
    }

    /**
     * Opens the URL with ACTION_VIEW so the system picks a browser.
     */
    void DisplayWebBrowserGeneral(final byte[] url) {

        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (url == null) {
                    return;
                }
                String url_str = convertSjisToUtf(url);
                Uri uri = Uri.parse(url_str);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
    }

    /**
     * Shift-JIS bytes of the device model; GetDeviceSystemVersion does the same for the release
     * string.
     */
    byte[] GetDeviceModel() {

        return convertUtfToSjis(Build.MODEL);
    }

    byte[] GetDeviceSystemVersion() {

        return convertUtfToSjis(Build.VERSION.RELEASE);
    }

    /**
     * Modal alert built from UTF-8 title and message; only OK closes it, which also hides the bars
     * again and clears isAlertVisible.
     */
    public void ShowAlertWithTitle(final byte[] utf_byte_title, final byte[] utf_byte_message) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                String title = convertByteToString(utf_byte_title);
                String message = convertByteToString(utf_byte_message);
                Log.d("DeltaActivity", title);
                Log.d("DeltaActivity", message);

                AlertDialog.Builder builder = new AlertDialog.Builder(DeltaActivity.this);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hideNavigationBar(DeltaActivity.this);
                        isAlertVisible = false;
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.setCancelable(false);
                alertDialog.show();
                isAlertVisible = true;
            }
        });
    }

    /**
     * Same alert, titled with the push_title string.
     */
    public void ShowAlert(final byte[] utf_byte_message) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                String message = convertByteToString(utf_byte_message);
                Log.d("DeltaActivity", message);

                AlertDialog.Builder builder = new AlertDialog.Builder(DeltaActivity.this);
                builder.setTitle(getApplicationContext().getString(R.string.push_title));
                builder.setMessage(message);
                builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hideNavigationBar(DeltaActivity.this);
                        isAlertVisible = false;
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.setCancelable(false);
                alertDialog.show();
                isAlertVisible = true;
            }
        });
    }

    public boolean IsAlertVisible() { return isAlertVisible; }

    /**
     * Builds the Games client once without connecting; connectGooglePlay starts the connection.
     */
    public void initGooglePlay() {

        if (mGoogleApiClient != null) {
            return;
        }

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Games.API)
                .addScope(Games.SCOPE_GAMES)
                .build();
    }

    /**
     * bAskConnect false makes failures silent with a logout notice; true lets onConnectionFailed
     * open sign-in. Does nothing when not initialized or already connected.
     */
    public void connectGooglePlay(boolean bAskConnect) {

        if (mGoogleApiClient != null && !mGoogleApiClient.isConnected()) {
            isIgnoreAskSignin = !bAskConnect;

            mIsConnectionCancel = false;
            mGoogleApiClient.connect();
        }
    }

    /**
     * The flag is set after the screen starts and cleared in onActivityResult.
     */
    public void openGooglePlayAchievementsWindow() {

        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), REQUEST_CODE_ACHIEVEMENT_LIST);
            mIsConnectionAchievment = true;
        }
    }

    /**
     * 100 or more unlocks; smaller values add that many steps to an incremental achievement, so 30
     * adds 30 steps. Does nothing while disconnected.
     */
    public void postGooglePlayAchievement(final byte[] achievement_id, final int progress_percent) {

        if (achievement_id == null) {
            return;
        }

        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            String str_achievement_id = convertSjisToUtf(achievement_id);
            if (progress_percent >= 100) {
                Games.Achievements.unlock(mGoogleApiClient, str_achievement_id);
            }
            else {
                Games.Achievements.increment(mGoogleApiClient, str_achievement_id, progress_percent);
            }
        }
    }

    public boolean isConnectedGooglePlay() {
        return (mGoogleApiClient != null && mGoogleApiClient.isConnected());
    }

    /**
     * Also counts the time a sign-in resolution screen is open.
     */
    public boolean isConnectingGooglePlay() {
        return (mGoogleApiClient != null && (mGoogleApiClient.isConnecting() || mIntentInProgress));
    }

    public boolean isConnctingCanceled() {
        return mIsConnectionCancel;
    }

    public void clearConnctingAchievment() {
        mIsConnectionAchievment = false;
    }

    public boolean isConnctingAchievment() {
        return mIsConnectionAchievment;
    }

    /**
     * Returns false if any byte array is null; otherwise sets OPEN before the UI work runs and
     * returns true. The dialog rectangle comes from ratios of the display size, each clamped to
     * 0..1.
     */
    public boolean displayDeltaWebView(final byte[] deliver_url, final byte[] request_header, final byte[] request_body,
                                       final float left_ratio, final float top_ratio, final float right_ratio, final float bottom_ratio) {

        if (deliver_url == null || request_header == null || request_body == null) {
            return false;

        }

        mWebViewState = WEB_VIEW_STATE_OPEN;

        this.runOnUiThread(new Runnable() {

            @SuppressLint("SetJavaScriptEnabled")
            @Override
            public void run() {

                // ============================================================
                // WebViewに対する設定
                // ============================================================
                WebView web_view = new WebView(DeltaActivity.this) {

                    @Override
                    public InputConnection onCreateInputConnection(final EditorInfo outAttrs) {

                        // Hides the bars again when the page opens an input connection, since the
                        // keyboard can bring them back.
                        hideNavigationBar(dialog);
                        return super.onCreateInputConnection(outAttrs);
                    }
                };

                web_view.clearCache(true);
                web_view.getSettings().setJavaScriptEnabled(true);

                web_view.getSettings().setDomStorageEnabled(true);
                web_view.getSettings().setUseWideViewPort(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    web_view.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                }

                // ============================================================
                // WebViewに対するイベントを設定
                // ============================================================
                web_view.setWebViewClient(new WebViewClient() {

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {

                        // Once TERM is reached every navigation is swallowed.
                        if (isTermWebView()) {
                            return true;
                        }

                        // JavaScript連携用のスキーム
                        String scheme = "native:";
                        // URLs of the "native:" scheme are commands; other URLs return false so
                        // the WebView loads them itself.
                        if ( url.startsWith( scheme ) )
                        {
                            // closeWebView( WebView を閉じる )
                            String search = "closeWebView";
                            if ( url.endsWith( search ) )
                            {
                                // WebViewを閉じる
                                destroyDeltaWebView();
                                return true;
                            }

                            // openBrowser( ブラウザを表示 )
                            search = "openBrowser";
                            // Takes the text after the last "openBrowser/": for
                            // "native:openBrowser/abc" the index is 7, plus one is 8, plus 11 is
                            // 19, leaving "abc". Without the slash the URL is swallowed.
                            if ( url.matches(".*"+search+".*") )
                            {
                                // パラメータとしてブラウザで表示するURLが付加
                                int paramPos = url.lastIndexOf( "openBrowser/" );
                                if ( paramPos < 0 ) return true;
                                ++paramPos;
                                url = url.substring( paramPos + search.length() );
                                DisplayWebBrowserGeneral( convertUtfToSjis( url ) );

                                return true;
                            }
                        }
                        return false;
                    }
                });

                // Keys are ignored after TERM; a released back key goes back in history, or closes
                // the view when there is none. Returning false lets keys reach the view as well.
                web_view.setOnKeyListener(new View.OnKeyListener() {

                    @Override
                    public boolean onKey(View view, int key_code, KeyEvent key) {

                        if (isTermWebView()) {
                            return false;
                        }

                        final WebView webView = (WebView)view;

                        switch ( key.getAction()) {

                            case KeyEvent.ACTION_UP:
                                final int nKeyCode = key.getKeyCode();

                                switch ( nKeyCode)
                                {
                                    case KeyEvent.KEYCODE_BACK:
                                    {
                                        if ( webView.canGoBack() )
                                        {
                                            webView.goBack();
                                        }
                                        else
                                        {
                                            // WebViewを閉じる
                                            destroyDeltaWebView();
                                        }
                                    }break;
                                }
                                break;
                        }
                        return false;
                    }
                });

                // Long presses are consumed so no selection or context menu appears.
                web_view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return true;
                    }
                });

                web_view.setLongClickable(false);


                // ============================================================
                // WebViewへのコンテンツ読み込み
                String url = convertSjisToUtf(deliver_url);
                // The header is UTF-8; "empty" means load the URL, by POST when the body decodes
                // to non-empty text and by GET otherwise. Any other value is loaded as the HTML
                // document itself with the URL as base.
                String header = convertByteToString(request_header);
                if ( header.equals( "empty" ) )
                {
                    if ( !convertSjisToUtf(request_body).equals( "" ) )
                    {
                        web_view.postUrl( url, request_body );
                    }
                    else
                    {
                        web_view.loadUrl( url );
                    }
                }
                else
                {
                    web_view.loadDataWithBaseURL( url, header, "text/html", "utf-8", null );
                }

                // ============================================================
                // Display
                WindowManager wm = (WindowManager)DeltaActivity.this.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();

                dialog = new DialogEx(DeltaActivity.this);
                Window dialog_window = dialog.getWindow();
                // Kept not focusable while it is shown and the bars are hidden, so showing it does
                // not reveal the system bars; the flag is cleared at the end so the page can take
                // input.
                dialog_window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                dialog_window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog_window.requestFeature(Window.FEATURE_NO_TITLE);

                Point pt = new Point();
                display.getSize(pt);
                float left;
                if(left_ratio < 0.0f) left = 0.0f;
                else if(left_ratio > 1.0f) left = 1.0f;
                else left = left_ratio;

                float top;
                if(top_ratio < 0.0f) top = 0.0f;
                else if(top_ratio > 1.0f) top = 1.0f;
                else top = top_ratio;

                // Example: a 1920x1080 display with ratios 0.1, 0.2, 0.9, 0.8 gives left 192, top
                // 216, width 1728 − 192 = 1536 and height 864 − 216 = 648.
                int nLeft = (int)(pt.x * left);
                int nTop = (int)(pt.y * top);

                float right;
                if(right_ratio < 0.0f) right = 0.0f;
                else if(right_ratio > 1.0f) right = 1.0f;
                else right = right_ratio;

                float bottom;
                if(bottom_ratio < 0.0f) bottom = 0.0f;
                else if(bottom_ratio > 1.0f) bottom = 1.0f;
                else bottom = bottom_ratio;

                int nWidth = (int)(pt.x * right) - nLeft;
                int nHeight = (int)(pt.y * bottom) - nTop;

                // The window fills the screen with top-left gravity; the x and y offsets and the
                // content size place the web view.
                WindowManager.LayoutParams layoutParams = dialog_window.getAttributes();
                layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                layoutParams.x = nLeft;
                layoutParams.y = nTop;

                ViewGroup.LayoutParams layoutParam = new ViewGroup.LayoutParams(nWidth, nHeight);

                dialog_window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT);

                dialog.setContentView(web_view, layoutParam);

                // Dim behind with amount 0 leaves the game visible and undimmed.
                layoutParams.dimAmount = 0.0f;
                dialog_window.setAttributes(layoutParams);
                dialog_window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                // Touching outside cancels, which dismisses and moves the state to TERM.
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                hideNavigationBar(dialog);
                // Runs after the bars are hidden, because runOnUiThread inside hideNavigationBar
                // executes at once on the UI thread.
                dialog_window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
        });

        return true;
    }

    /**
     * Dismisses on the UI thread; DialogEx.dismiss then sets TERM.
     */
    public void destroyDeltaWebView() {

        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                dialog.dismiss();
            }
        });
    }

    /**
     * The only way back to CLOSE after TERM.
     */
    public void resetWebViewState() {
        mWebViewState = WEB_VIEW_STATE_CLOSE;
    }

    public boolean isOpenWebView() {
        return (mWebViewState != WEB_VIEW_STATE_CLOSE);
    }

    public boolean isTermWebView() {
        return (mWebViewState == WEB_VIEW_STATE_TERM);
    }

    /**
     * -1 when the app's own package is not found.
     */
    public int getAndroidVersionCode() {
        PackageManager manager = this.getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo( this.getPackageName(), 0 );
        }
        catch( PackageManager.NameNotFoundException e ) {
            return -1;
        }
        return info.versionCode;
    }

    public byte[] getAndroidVersionName() {
        PackageManager manager = this.getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo( this.getPackageName(), 0 );
            return info.versionName.getBytes("UTF-8");
        }
        catch(PackageManager.NameNotFoundException | UnsupportedEncodingException e) {
            return null;
        }
    }


/**
 * Removes characters that take four or more UTF-8 bytes from a string.
 */
private class Utf8Utility {

    private byte[] str;

    public Utf8Utility(final String str) {
        try {
            this.str = str.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            // Falls back to a single zero byte.
            this.str = new byte[1];
        }
    }

    /**
     * Walks by lead byte, copying sequences of one to three bytes and skipping longer ones: "a",
     * "é" and an emoji encode as 61, C3 A9, F0 9F 98 80, lead F0 (240) gives length 4, so the
     * result is "aé". Input from String.getBytes is valid UTF-8, so each step lands on a lead
     * byte.
     */
    public String revision() {
        byte[] revision_str = new byte[this.str.length];
        int nRevision = 0;

        int nPosition = 0;
        while (nPosition < this.str.length) {
            final int nCodeLength = this.getCodeLength(str[nPosition] & 0xff);

            // 4バイト以上の文字は除外する
            if (nCodeLength < 4) {
                for (int i = 0; i < nCodeLength; i++) {
                    revision_str[nRevision++] = str[nPosition + i];
                }
            }

            // Together with the next line this advances by exactly the sequence length.
            nPosition += (nCodeLength - 1);
            nPosition++;
        }

        String revision = "";
        try {
            revision = new String(revision_str, 0, nRevision, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
        }

        return revision;
    }

    /**
     * Sequence length from a lead byte in 0..255; 5 and 6 cover the old long forms, and any other
     * byte gives 0.
     */
    private int getCodeLength(final int nCode) {
        if (nCode < 0) {
            return 0;
        }

        // 0～127
        if (nCode <= 127) {
            return 1;
        }

        // 194～223
        if (nCode >= 194 &&  nCode <= 223) {
            return 2;
        }

        // 224～239
        if (nCode >= 224 && nCode <= 239) {
            return 3;
        }

        // 240～247
        if (nCode >= 240 && nCode <= 247) {
            return 4;
        }

        // 248～251
        if (nCode >= 248 && nCode <= 251) {
            return 5;
        }

        // 252～253
        if (nCode >= 252 && nCode <= 253) {
            return 6;
        }

        return 0;
    }
}

    /**
     * On Android P and later routes non-SDK API violations found by StrictMode to a listener on
     * one background thread, which logs them and passes message and stack trace to native code;
     * older versions install nothing. term stops that thread.
     */
    private class LocalStrictMode {
        final private boolean STATE;
        private final StrictMode.OnVmViolationListener listener;
        final private ExecutorService executor;

        public LocalStrictMode() {
            STATE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
            if(STATE) {
                executor = Executors.newSingleThreadExecutor();
                listener = new StrictMode.OnVmViolationListener() {
                    @Override
                    public void onVmViolation(Violation violation) {
                        Log.d("StrictMode", violation.getMessage());
                        Log.d("StrictMode", Log.getStackTraceString(violation));
                        jni.strictmode(violation.getMessage(), Log.getStackTraceString(violation));
                    }
                };
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                        .detectNonSdkApiUsage()
                        .penaltyListener(executor, listener)
                        .build());
            } else {
                executor = null;
                listener = null;
            }
        }

        public void term() {
            if(STATE && executor!=null) {
                executor.shutdownNow();
            }
        }
    }

    /**
     * Listens for REGISTRATION_COMPLETE, at most once until onPause unregisters.
     */
    private void registerReceiver(){
        if(!isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                    new IntentFilter(getString(R.string.REGISTRATION_COMPLETE)));
            isReceiverRegistered = true;
        }
    }

    /**
     * For user-fixable errors shows Play services' own dialog; returns false for any state other
     * than SUCCESS.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int availability = api.isGooglePlayServicesAvailable(this);
        if (availability != ConnectionResult.SUCCESS) {
            if (api.isUserResolvableError(availability)) {
                api.getErrorDialog(this, availability,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Uses request code 0; the message is UTF-8.
     */
    public void SetLocalNotification(int time_sec, final byte[] utf_byte_message){
        if( localNotification == null ) return;
        String message = convertByteToString(utf_byte_message);
        Log.d("DeltaActivity", "SetLocalNotification : "+message);
        localNotification.Set( message, time_sec, 0 );
    }

    /**
     * Same with an explicit request code, the value CancelLocalNotification takes.
     */
    public void SetLocalNotification(int time_sec, final byte[] utf_byte_message, int request_code){
        if( localNotification == null ) return;
        String message = convertByteToString(utf_byte_message);
        Log.d("DeltaActivity", "SetLocalNotification : "+message);
        localNotification.Set( message, time_sec, request_code );
    }

    public void CancelLocalNotification(int request_code){
        if( localNotification == null ) return;
        localNotification.Cancel(request_code);
    }

    public void SetRivisionForFirebase(final byte[] revisionCS, final byte[] timingStr) {}

    public void sendAdjustEvent(final byte[] eventName) {}

    public void sendAdjustPayment(final byte[] byte_itemName, final float price,
                                  final byte[] byte_moneyCode, final int numProduct) {}

    public void sendFirebaseUserID(final byte[] str) {}

    public void sendFirebaseBreadCrumb(final byte[] str) {}

    /**
     * Copies the text to the clipboard as plain text labelled "text_data"; the bytes are decoded
     * with the default charset.
     */
    public void setClipBoardString(final byte[] i_str) {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( i_str == null ) return;
                ClipData.Item       clip_data_item = new ClipData.Item( new String(i_str) );
                ClipDescription clip_description = new ClipDescription(
                        "text_data", new String[] {"text/plain"});
                ClipData            clip_data = new ClipData(clip_description, clip_data_item);
                ClipboardManager clip_board_manager =
                        (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                clip_board_manager.setPrimaryClip( clip_data );
            }
        });
    }
    private float mRealScreenWidth;
    private float mRealScreenHeight;
    /**
     * On Jelly Bean MR1 and later uses the real metrics, which include system-bar areas; older
     * releases fall back to the deprecated getWidth and getHeight.
     */
    private void GetDeviceScreenInfo() {
        Point  temp_point = new Point();

        Display display = getWindowManager().getDefaultDisplay();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics metrics = new DisplayMetrics();
            display.getRealMetrics(metrics);
            temp_point.x = metrics.widthPixels;
            temp_point.y = metrics.heightPixels;
        }
        else {
            temp_point.x = display.getWidth();
            temp_point.y = display.getHeight();
        }
        mRealScreenWidth = temp_point.x;
        mRealScreenHeight = temp_point.y;
    }
    /**
     * Measured again on each call so the current orientation is reflected.
     */
    public int GetDeviceScreenWidth() {
        GetDeviceScreenInfo();
        return (int) mRealScreenWidth;
    }
    public int GetDeviceScreenHeight() {
        GetDeviceScreenInfo();
        return (int) mRealScreenHeight;
    }
}
