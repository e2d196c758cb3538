package app.elnelor.employee;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Thin WebView shell. The elnelor /m/ mobile UI runs inside it; all
 *  auth/state stays in its own cookie-backed session.
 *    - GPS-required gate
 *    - file upload (photos/files)
 *    - getUserMedia camera
 *    - geolocation (in-page getCurrentPosition)
 */
public class MainActivity extends Activity {

    private static final int REQ_CAMERA = 42;
    private static final int REQ_FILE = 43;
    private static final int REQ_BG = 44;

    private WebView web;
    private ValueCallback<Uri[]> fileCallback;
    private PermissionRequest pendingCamera;

    /** Host of the configured base URL — camera is granted to this origin only. */
    private String baseHost = "";

    /** Ask once per app session, the first time a page load reports the user
     *  clocked in. */
    private boolean askedBackground;

    /** After the user clocks in, ask for background location + battery
     *  unrestriction once so tracking survives the screen being off. No-op if
     *  both are already granted or already asked this session. */
    private void askBackgroundOnce() {
        if (askedBackground || isFinishing()) return;
        askedBackground = true;
        boolean needLoc = false;
        if (Build.VERSION.SDK_INT >= 29
                && checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                   != PackageManager.PERMISSION_GRANTED) needLoc = true;

        android.os.PowerManager pm = (android.os.PowerManager) getSystemService(POWER_SERVICE);
        boolean needBat = (pm != null) && !pm.isIgnoringBatteryOptimizations(getPackageName());
        if (!needLoc && !needBat) return;

        String msg = "You are clocked in. ElneLor records your location during work"
            + " hours, also when the phone is locked, so your office can see your visits"
            + " and route. Tracking stops automatically when you clock out.\n\n"
            + (needLoc ? "Next screen: choose \"Allow all the time\" for Location.\n" : "")
            + (needBat ? "Then allow ElneLor to run in the background (battery:"
                       + " \"Don't optimise\" / \"Unrestricted\")." : "");
        final boolean bg = needLoc, battery = needBat;
        new AlertDialog.Builder(this)
            .setTitle("Location during work hours")
            .setMessage(msg)
            .setCancelable(false)
            .setPositiveButton("Continue", (d, w) -> {
                if (bg) {
                    requestPermissions(new String[]{ Manifest.permission.ACCESS_BACKGROUND_LOCATION },
                        REQ_BG);
                } else if (battery) {
                    askBattery();
                }
            })
            .setNegativeButton("Later", null)
            .show();
    }

    @SuppressLint("BatteryLife")
    private void askBattery() {
        android.os.PowerManager pm = (android.os.PowerManager) getSystemService(POWER_SERVICE);
        if (pm == null || pm.isIgnoringBatteryOptimizations(getPackageName())) return;
        try {
            startActivity(new Intent(
                android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + getPackageName())));
        } catch (Exception e) {
            try { startActivity(new Intent(
                android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); }
            catch (Exception ignored) {}
        }
    }

    /** Page hook, run on a background thread since it does blocking network
     *  I/O. Refreshes the cookie base; on the login pages it drops this
     *  device's push token, otherwise it syncs tracking, polls notices,
     *  refreshes the push registration and, once clocked in, asks for
     *  background location on the UI thread. */
    private void handleAppPage(Context app, String cookieBase, String pageUrl) {
        Api.cookie(app, cookieBase != null ? cookieBase : Api.base(app));
        String path = Uri.parse(pageUrl).getPath();
        // logout / expired session: never (re)create a device token.
        if (path != null && (path.equals("/m/login") || path.equals("/login"))) {
            Push.unregister(app);   // signed out → remove this device's token
            return;
        }
        boolean clockedIn = TrackControl.sync(app);   // start/stop location tracking
        AppNotifier.poll(app);                // show new notices
        Push.register(app, false);            // (re)send FCM token if not yet registered
        if (clockedIn) runOnUiThread(new CallbackTask(0, this));
    }

    public static void handleAppPage(MainActivity a, Context app, String cookieBase, String pageUrl) {
        a.handleAppPage(app, cookieBase, pageUrl);
    }

    public static void promptBackground(MainActivity a) { a.askBackgroundOnce(); }

    /** Run the page hook off the main thread for every finished page load. */
    private void onAppPage(String url) {
        if (url == null) return;
        try { CookieManager.getInstance().flush(); } catch (Throwable ignored) {}
        final Context app = getApplicationContext();
        final String cookieBase = getIntent().getStringExtra("base");
        new Thread(new DispatchTask(this, app, cookieBase, url, 0), "tc-page").start();
    }

    @Override
    public void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == REQ_FILE && fileCallback != null) {
            fileCallback.onReceiveValue(
                WebChromeClient.FileChooserParams.parseResult(res, data));
            fileCallback = null;
        }
    }

    @Override
    public void onBackPressed() {
        if (web != null && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        String base = getIntent().getStringExtra("base");
        if (base == null || base.isEmpty()) {
            // No server configured yet -> don't crash, go set it up.
            startActivity(new Intent(this, SetupActivity.class)
                .putExtra("edit", true));
            finish();
            return;
        }

        web = findViewById(R.id.web);

        // Remember the server host for camera-permission scoping.
        try {
            baseHost = Uri.parse(base).getHost();
            if (baseHost == null) baseHost = "";
        } catch (Exception e) { baseHost = ""; }

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(web, true);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setGeolocationEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(false);
        s.setSupportZoom(false);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // Append the device label to the user agent.
        s.setUserAgentString(s.getUserAgentString() + " " + DeviceId.label());

        // Identity cookies for this server.
        DeviceId.applyCookies(base, getSharedPreferences("tc", MODE_PRIVATE));

        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                onAppPage(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // only hand off phone/mail/map links to outside apps.
                if (url == null) return false;
                if (url.startsWith("tel:") || url.startsWith("mailto:")
                    || url.startsWith("geo:") || url.contains("google.com/maps")
                    || url.contains("maps.google")) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) { /* no handler */ }
                    return true;
                }
                return false;
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            // geolocation (in-page location): granted and retained for the server host only.
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                    GeolocationPermissions.Callback cb) {
                cb.invoke(origin, isBaseHost(origin), false);
            }

            // ── camera (getUserMedia): trusted host only + Android runtime perm ──
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                String origin = request.getOrigin() == null
                    ? "" : request.getOrigin().getHost();
                boolean trusted = origin != null && !baseHost.isEmpty()
                    && origin.equalsIgnoreCase(baseHost);
                boolean wantCam = false;
                for (String r : request.getResources())
                    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) wantCam = true;
                if (!trusted || !wantCam) { request.deny(); return; }

                if (checkSelfPermission(Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
                    request.grant(new String[]{ PermissionRequest.RESOURCE_VIDEO_CAPTURE });
                } else {
                    if (pendingCamera != null) pendingCamera.deny();
                    pendingCamera = request;
                    requestPermissions(new String[]{ Manifest.permission.CAMERA }, REQ_CAMERA);
                }
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                if (pendingCamera == request) pendingCamera = null;
            }

            // ── file upload: photos/files (file inputs) ──
            @Override
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb,
                    FileChooserParams params) {
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = cb;
                try {
                    startActivityForResult(params.createIntent(), REQ_FILE);
                } catch (Exception e) { fileCallback = null; cb.onReceiveValue(null); }
                return true;
            }
        });

        // start page from the intent's "path" extra; defaults to the login page.
        String path = getIntent().getStringExtra("path");
        if (path == null || path.isEmpty()) path = "/m/login";
        web.loadUrl(base.concat(path));

        // GPS-required gate.
        GpsGate.bind(this, findViewById(R.id.gpsGate), findViewById(R.id.gpsRetry));
        GpsGate.askPermission(this, 41);
    }

    /** Load the page named by a new intent's base and path. */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String base = intent.getStringExtra("base");
        String path = intent.getStringExtra("path");
        if (web != null && base != null && !base.isEmpty()
                && path != null && !path.isEmpty()
                && isBaseHost(base) && isBaseHost(base.concat(path))) {
            web.loadUrl(base.concat(path));
        }
    }

    /** True if the URL's host is the configured server host. */
    private boolean isBaseHost(String url) {
        if (url == null || baseHost.isEmpty()) return false;
        try {
            String host = Uri.parse(url).getHost();
            return host != null && host.equalsIgnoreCase(baseHost);
        } catch (Exception e) { return false; }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        if (code == REQ_BG) {
            TrackControl.syncAsync(this);   // may now be allowed to run in background
            askBattery();                   // then the battery step
        }
        if (code == REQ_CAMERA && pendingCamera != null) {
            PermissionRequest pr = pendingCamera; pendingCamera = null;
            boolean granted = false;
            for (int i = 0; i < perms.length; i++) {
                if (Manifest.permission.CAMERA.equals(perms[i])
                        && res.length > i && res[i] == PackageManager.PERMISSION_GRANTED)
                    granted = true;
            }
            if (granted) pr.grant(new String[]{ PermissionRequest.RESOURCE_VIDEO_CAPTURE });
            else pr.deny();
        }
        GpsGate.refresh(this, findViewById(R.id.gpsGate));
    }

    @Override
    public void onResume() {        // re-check when user returns from Settings
        super.onResume();
        GpsGate.refresh(this, findViewById(R.id.gpsGate));
    }

    @Override
    public void onStart() {         // detect GPS toggled while in the app
        super.onStart();
        GpsGate.watch(this, findViewById(R.id.gpsGate));
    }

    @Override
    public void onStop() {
        GpsGate.unwatch(this);
        super.onStop();
    }
}
