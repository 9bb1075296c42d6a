/*
 * Hosts one WebView that shows a remote web app, surrounded by native tab buttons, a draggable
 * back button and a logout control. onCreate configures the WebView and exposes AppObject to page
 * scripts. It then loads the home page with the stored user id as a query parameter, on API 23 and
 * above only after the location and storage permission request is answered. Each loadUrl call
 * installs clients that sort every navigated URL by substring to decide which native controls are
 * visible, and that route map links, downloads and file picks out of the WebView. The user id is
 * shared through SPUtil: page scripts write it via AppObject, and native code reads it to build
 * URLs and to toggle the logout control.
 */
package cn.solnoria.nanchang12348.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.solnoria.nanchang12348.R;
import cn.solnoria.nanchang12348.util.SPUtil;

import java.util.List;

public class MainActivity extends Activity implements View.OnClickListener {

    private ProgressBar pb_web_progress;
    private WebView wb_common_page;
    private ImageView iv_fznc;
    private ImageView iv_fzxc;
    private ImageView iv_flfw;
    private ImageView iv_back;
    /**
     * Key under which SPUtil keeps the user id; it is read to build every tab URL and written by
     * AppObject.
     */
    public static final String ALL_USER_ID = "all_user_id";

    /**
     * Position of the back button at touch-down, compared at touch-up to tell a tap from a drag.
     */
    private float imageViewX = 0;
    private float imageViewY = 0;
    /**
     * Finger offset inside the button at touch-down, subtracted during moves so the button keeps
     * the same spot under the finger instead of jumping its corner to it.
     */
    private float dx;
    private float dy;

    private FrameLayout fl_login;
    private RelativeLayout rl_head;
    private TextView tv_logout;
    /**
     * Request code that pairs the chooser launched in openImageChooserActivity with the result
     * handled in onActivityResult.
     */
    private static final int FILE_CHOOSER_RESULT_CODE = 9999;
    private ValueCallback<Uri> uploadFile;
    /**
     * Pending callback from onShowFileChooser; it is nulled once a result is delivered, so one
     * pick answers one request.
     */
    private ValueCallback<Uri[]> uploadFileAboveL;

    /**
     * Full page URLs for the tab buttons and logout; the three tab URLs get "?userId=" plus the
     * stored id appended before loading.
     */
    public static final String FZNC_URL = "https://app-host.example/sfj/person/ncs/app/ruleOfLawNews";
    public static final String FZXC_URL = "https://app-host.example/sfj/person/ncs/app/ruleOfLawAdvocacy";
    public static final String FLFW_URL = "https://app-host.example/sfj/person/ncs/app/homePage";
    public static final String LOGIN_URL = "https://app-host.example/sfj//person/ncs/app/login";

    /**
     * Path fragments matched with contains() to classify URLs: login and register pages hide the
     * bottom controls, and the three tab pages count as top pages where the back button is hidden.
     */
    public static final String TOP_FZNC_STR = "ncs/app/ruleOfLawNews";
    public static final String TOP_FZXC_STR = "ncs/app/ruleOfLawAdvocacy";
    public static final String TOP_FLFW_STR = "ncs/app/homePage";
    public static final String TOP_LOGIN_STR = "ncs/app/login";
    public static final String TOP_REGISTER_STR = "/ncs/app/register";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        fl_login = findViewById(R.id.fl_login);
        wb_common_page = findViewById(R.id.wb_view);
        pb_web_progress = findViewById(R.id.pb_web_progress);
        iv_fznc = findViewById(R.id.iv_fznc);
        iv_fznc.setOnClickListener(this);
        iv_fzxc = findViewById(R.id.iv_fzxc);
        iv_fzxc.setOnClickListener(this);
        iv_flfw = findViewById(R.id.iv_flfw);
        iv_flfw.setOnClickListener(this);
        rl_head = findViewById(R.id.ll_head);
        tv_logout = findViewById(R.id.tv_logout);
        tv_logout.setOnClickListener(this);
        // JavaScript has to be on both for the pages themselves and for the appObject bridge
        // registered below.
        wb_common_page.getSettings().setJavaScriptEnabled(true);
        wb_common_page.getSettings().setUseWideViewPort(true);
        wb_common_page.getSettings().setLoadWithOverviewMode(true);
        wb_common_page.getSettings().setSupportZoom(true);
        wb_common_page.getSettings().setDatabaseEnabled(true);
        // Private app directory that is handed to the WebView as the place to keep geolocation
        // permission data.
        String dir = this.getApplicationContext().getDir("database",Context.MODE_PRIVATE).getPath();
        wb_common_page.getSettings().setGeolocationEnabled(true);
        wb_common_page.getSettings().setGeolocationDatabasePath(dir);
        wb_common_page.getSettings().setDomStorageEnabled(true);
        wb_common_page.getSettings().setLoadsImagesAutomatically(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            wb_common_page.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        wb_common_page.getSettings().setBuiltInZoomControls(true);
        wb_common_page.getSettings().setDisplayZoomControls(false);
        wb_common_page.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        wb_common_page.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // Page scripts reach this object as appObject, calling appObject.saveUserId(...) and
        // appObject.clearUserId().
        wb_common_page.addJavascriptInterface(new AppObject(),"appObject");
        iv_back = findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);
        iv_back.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    dx = event.getX();
                    dy = event.getY();
                    imageViewX = v.getX();
                    imageViewY = v.getY();
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    v.setX(event.getRawX() - dx);
                    // Converts the raw screen Y into the parent's coordinates by removing the
                    // status bar, title bar and header heights. For example, rawY 800, dy 20,
                    // status bar 60, title bar 0 and header 100 give Y 620.
                    v.setY(event.getRawY() - dy - getStatusBarHeight() - getTitleBarHeight() - rl_head.getHeight());
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Only an exact zero displacement counts as a tap; a move of even one pixel
                    // makes the gesture a drag and no click fires.
                    if (Math.abs(v.getY() - imageViewY) == 0 && Math.abs(v.getX() - imageViewX) == 0) {
                        iv_back.performClick();
                    }
                }
                // Consuming the whole gesture means the click listener fires only through
                // performClick above.
                return true;
            }
        });
        // Hidden at start; shouldOverrideUrlLoading shows it once navigation leaves the tab pages.
        iv_back.setVisibility(View.GONE);
        // On API 23 and above the first load waits for the permission answer; on older versions it
        // starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            initPermissions();
        } else {
            loadUrl(FLFW_URL + "?userId=" + SPUtil.getStringFromSP(this, ALL_USER_ID));
        }
        // Logout is shown only when a non-empty user id is stored; clearUserId stores the empty
        // string, which hides it.
        tv_logout.setVisibility("".equals(SPUtil.getStringFromSP(this, ALL_USER_ID)) ? View.GONE : View.VISIBLE);
    }

    /**
     * All three permissions are requested together in one system dialog.
     */
    private String[] locationPermission = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private void initPermissions() {
        // 10086 is the request code that onRequestPermissionsResult checks for.
        ActivityCompat.requestPermissions(this, locationPermission, 10086);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 10086) {
            // An empty result array, as when the request is interrupted, loads no page at all.
            if (grantResults.length > 0) {
                // Stops at the first denial and shows a toast. If any permission can still be
                // asked for, it asks again and returns without loading; otherwise break falls
                // through and the home page loads anyway. When every permission is granted, the
                // loop ends and the home page loads.
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, "请开启定位权限", Toast.LENGTH_SHORT).show();
                        if (canAskAgain()) {
                            initPermissions();
                            return;
                        }
                        break;
                    }
                }
                loadUrl(FLFW_URL + "?userId=" + SPUtil.getStringFromSP(this, ALL_USER_ID));
            }
        }
    }

    /**
     * True when the system still allows a rationale for at least one of the permissions, which
     * decides whether the request is repeated.
     */
    private boolean canAskAgain() {
        for (String permission : locationPermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks up the platform status bar dimension by name and returns 0 when the resource is not
     * found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen",
                "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Space between the status bar and the content area; for example, content top 60 and status
     * bar 60 give 0 for a window without a title.
     */
    public int getTitleBarHeight() {
        int viewTop = getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();
        return (viewTop - getStatusBarHeight());
    }

    /**
     * Starts the load, then replaces the WebView, chrome and download clients with new instances,
     * so every call installs fresh handlers over the previous ones.
     */
    public void loadUrl(String url) {
        wb_common_page.loadUrl(url);
        wb_common_page.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancels every load that hits a certificate error, so such pages do not load.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean handled = true;
                // Login or register pages hide the tab bar, the back button and the home button,
                // and clear history. Tab pages show the tab bar without a back button. Any other
                // page shows all three controls.
                if (url != null && (url.contains(TOP_LOGIN_STR) || url.contains(TOP_REGISTER_STR))) {
                    wb_common_page.clearHistory();
                    fl_login.setVisibility(View.GONE);
                    iv_back.setVisibility(View.GONE);
                    iv_flfw.setVisibility(View.GONE);
                } else if (url != null && (url.contains(TOP_FZNC_STR) || url.contains(TOP_FLFW_STR) || url.contains(TOP_FZXC_STR))) {
                    fl_login.setVisibility(View.VISIBLE);
                    iv_back.setVisibility(View.GONE);
                    iv_flfw.setVisibility(View.VISIBLE);
                } else {
                    fl_login.setVisibility(View.VISIBLE);
                    iv_back.setVisibility(View.VISIBLE);
                    iv_flfw.setVisibility(View.VISIBLE);
                }
                // A home URL carrying userId shows logout; this branch never hides it.
                if (url.contains(TOP_FLFW_STR) && url.contains("userId")) {
                    tv_logout.setVisibility(View.VISIBLE);
                }
                // Returning false lets the WebView load http and https itself. Every other scheme
                // is consumed, and only the map scheme is acted on, so other schemes go nowhere.
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    handled = false;
                } else {
                    if (url.startsWith("qqmap://")) {
                        // When the map package is not installed, a download page loads in the
                        // WebView instead.
                        if (!isInstalled("com.tencent.map")) {
                            wb_common_page.loadUrl("http://map.qq.com/mobile/downloadinstall.html");
                        } else {
                            // This one exact URL is loaded inside the WebView; any other map link
                            // goes to the map app through an intent aimed at its package.
                            if ("qqmap://map?referer=auto".equals(url)) {
                                wb_common_page.loadUrl(url);
                            } else {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setPackage("com.tencent.map");
                                intent.setData(Uri.parse(url));
                                startActivity(intent);
                            }
                        }
                    }
                }
                return handled;
            }
        });
        wb_common_page.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // The callback is held until onActivityResult; returning true tells the WebView
                // this app shows the chooser.
                uploadFileAboveL = filePathCallback;
                openImageChooserActivity();
                return true;
            }

            public void onReceivedIcon(WebView view, Bitmap icon) {
                super.onReceivedIcon(view, icon);
            }

            // The location grant is true only when the requesting origin has the same host as
            // FLFW_URL, so every other origin is denied.
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                //注意：callback.invoke的第三个参数决定赋予app的是临时权限还是永久权限，第一个参数也需要正确
                callback.invoke(origin, Uri.parse(FLFW_URL).getHost().equals(Uri.parse(origin).getHost()), false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }


            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar hides at 100 and reappears on the next value below 100, as when a new
                // page starts.
                if (newProgress == 100) {
                    pb_web_progress.setVisibility(View.GONE);
                } else {
                    if (View.GONE == pb_web_progress.getVisibility()) {
                        pb_web_progress.setVisibility(View.VISIBLE);
                    }
                    pb_web_progress.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }

        });
        wb_common_page.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // The URL is handed to whatever activity handles ACTION_VIEW for it, so the
                // WebView itself downloads nothing.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
    }

    /**
     * Opens a system chooser limited to openable images; the pick comes back through
     * onActivityResult under FILE_CHOOSER_RESULT_CODE.
     */
    private void openImageChooserActivity() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        startActivityForResult(Intent.createChooser(i, "选择文件"), FILE_CHOOSER_RESULT_CODE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Hides every control and loads the login page; the stored user id is not cleared
            // here.
            case R.id.tv_logout:
                tv_logout.setVisibility(View.GONE);
                fl_login.setVisibility(View.GONE);
                iv_back.setVisibility(View.GONE);
                iv_flfw.setVisibility(View.GONE);
                loadUrl(LOGIN_URL);
                break;
            case R.id.iv_back:
                // Back steps only within pages below a tab page, then hides itself if the step
                // lands on a tab page.
                if (!isTopPage() && wb_common_page.canGoBack()) {
                    wb_common_page.goBack();
                    if (isTopPage()) {
                        iv_back.setVisibility(View.GONE);
                    }
                }
                break;
            case R.id.iv_fznc:
                // Clearing history first keeps back navigation from crossing from one tab into
                // another.
                wb_common_page.clearHistory();
                loadUrl(FZNC_URL + "?userId=" + SPUtil.getStringFromSP(this, ALL_USER_ID));
                switchButton(0);
                break;
            case R.id.iv_fzxc:
                wb_common_page.clearHistory();
                loadUrl(FZXC_URL + "?userId=" + SPUtil.getStringFromSP(this, ALL_USER_ID));
                switchButton(1);
                break;
            case R.id.iv_flfw:
                wb_common_page.clearHistory();
                loadUrl(FLFW_URL + "?userId=" + SPUtil.getStringFromSP(this, ALL_USER_ID));
                switchButton(2);
                break;
        }
    }

    /**
     * True when the current history entry is one of the three tab pages; an empty history gives
     * false. It also re-shows the tab bar and home button when they are hidden, as after leaving
     * the login page.
     */
    private boolean isTopPage() {
        boolean topPage = false;
        WebBackForwardList list = wb_common_page.copyBackForwardList();
        if (list != null && list.getSize() > 0) {
            int current = list.getCurrentIndex();
            WebHistoryItem item = list.getItemAtIndex(current);
            if (item != null) {
                String currentUrl = item.getUrl();
                if (currentUrl.contains(TOP_FZNC_STR) || currentUrl.contains(TOP_FLFW_STR) || currentUrl.contains(TOP_FZXC_STR)) {
                    if (fl_login.getVisibility() == View.GONE) {
                        iv_flfw.setVisibility(View.VISIBLE);
                        fl_login.setVisibility(View.VISIBLE);
                    }
                    topPage = true;
                }
            }
        }
        return topPage;
    }

    /**
     * 0 highlights the first icon and 1 the second. Only two icons switch, so 2 (home) sets both
     * to their normal image.
     */
    private void switchButton(int where) {
        iv_fznc.setImageResource(where == 0 ? R.mipmap.icon_fznc_click : R.mipmap.icon_fznc_normal);
        iv_fzxc.setImageResource(where == 1 ? R.mipmap.icon_fzxc_click : R.mipmap.icon_fzxc_normal);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // The hardware back key mirrors the back button: it steps through WebView history unless
        // the page is a tab page, and otherwise falls to default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && wb_common_page.canGoBack() && !isTopPage()) {
            wb_common_page.goBack();
            if (isTopPage()) {
                iv_back.setVisibility(View.GONE);
            }
            // Refreshes logout visibility, since the page may have saved or cleared the id
            // meanwhile.
            tv_logout.setVisibility("".equals(SPUtil.getStringFromSP(this, ALL_USER_ID)) ? View.GONE : View.VISIBLE);
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        // Ignores other requests, or any result that arrives with no callback pending.
        if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadFileAboveL == null) {
            return;
        }
        // Stays null on cancel or when there is no data, which the WebView takes as a cancelled
        // pick.
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                // When both are present, a non-null data string replaces the clip-data list with a
                // single Uri.
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }
        // Delivers the result, then drops the callback so a later result cannot reuse it.
        uploadFileAboveL.onReceiveValue(results);
        uploadFileAboveL = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode != FILE_CHOOSER_RESULT_CODE || (uploadFile == null && uploadFileAboveL == null)) {
            return;
        }

        // Null when the pick was cancelled or returned no intent.
        Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
        // The multi-Uri callback takes precedence; the single-Uri path runs only if uploadFile is
        // set.
        if (uploadFileAboveL != null) {
            onActivityResultAboveL(requestCode, resultCode, intent);
        } else if (uploadFile != null) {
            uploadFile.onReceiveValue(result);
            uploadFile = null;
        }
    }

    /**
     * Opens the store details page for the package; an ActivityNotFoundException from a device
     * with no handler for market: URIs is caught and printed.
     */
    private void goToMarket(Context context, String packageName) {
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Scans the full installed-package list linearly and returns true on the first exact name
     * match.
     */
    private boolean isInstalled(String packageName) {
        boolean installed = false;
        PackageManager manager = getPackageManager();
        List<PackageInfo> pinfo = manager.getInstalledPackages(0);
        if (pinfo != null) {
            for (PackageInfo info : pinfo) {
                if (info.packageName.equals(packageName)) {
                    installed = true;
                    break;
                }
            }
        }
        return installed;
    }

    /**
     * Bridge whose annotated public methods page scripts can call; the WebView invokes them on its
     * own background thread, not the UI thread.
     */
    class AppObject {

        @JavascriptInterface
        public void saveUserId(String userId) {
            // Stores the id that later tab loads append to their URLs.
            SPUtil.putStringToSP(MainActivity.this, ALL_USER_ID, userId);
        }

        @JavascriptInterface
        public void clearUserId() {
            // The empty string marks logged out, so the next visibility check hides logout.
            SPUtil.putStringToSP(MainActivity.this, ALL_USER_ID, "");
        }
    }
}
