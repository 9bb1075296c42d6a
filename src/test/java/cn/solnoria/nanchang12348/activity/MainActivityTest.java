/*
 * Checks MainActivity under Robolectric by calling its lifecycle, permission callback, web clients
 * and JavaScript bridge directly, and then reading shadow state such as the last loaded URL,
 * goBack counts and started intents. Most tests begin with startAllowed and move between pages
 * with follow, then assert which of the tab bar, back button, home tab and logout link are
 * visible. A user id saved through the bridge is read again by a later activity in the same test,
 * so order matters where one test builds several activities.
 */
package cn.solnoria.nanchang12348.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import cn.solnoria.nanchang12348.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * This array has the same order and contents as the activity's request with code 10086, and
     * the grant-result arrays below are indexed in this order, so index 1 is coarse location.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * This is the home page with an empty userId value. When an id is saved it is appended
     * directly, as in HOME + "42".
     */
    private static final String HOME = MainActivity.FLFW_URL + "?userId=";
    /**
     * Stands for any page that is neither a tab page nor login or register, and is used to reach
     * the state where the back button shows.
     */
    private static final String OTHER = "https://app-host.example/sfj/person/ncs/app/lawyerDetail";

    private MainActivity activity;
    private WebView webView;
    private ShadowWebView web;

    /**
     * Runs the activity through its full startup lifecycle, then drops any activity launches made
     * during startup so later getNextStartedActivity checks see only what the test triggers.
     */
    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.wb_view);
        web = shadowOf(webView);
        shadowOf(activity).clearNextStartedActivities();
    }

    /** Starts the app, allows its permission request, and keeps the home page in the history as it loads. */
    private void startAllowed() {
        start();
        // Zero is PERMISSION_GRANTED for all three permissions.
        activity.onRequestPermissionsResult(10086, PERMISSIONS, new int[]{0, 0, 0});
        web.pushEntryToHistory(HOME);
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private int icon(int id) {
        // Returns the resource id that the ImageView's current drawable came from, which tells
        // which mipmap icon a tab shows.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** What the web view does when the page follows a link: asks the client, and loads it when not overridden. */
    private boolean follow(String url) {
        // A true result means the activity handled the URL itself, so the helper neither loads it
        // nor records it in the history.
        boolean overridden = web.getWebViewClient().shouldOverrideUrlLoading(webView, url);
        if (!overridden) {
            webView.loadUrl(url);
            web.pushEntryToHistory(url);
        }
        return overridden;
    }

    private MainActivity.AppObject bridge() {
        // Returns whatever the activity registered under the JavaScript name appObject, cast to
        // the bridge type.
        return (MainActivity.AppObject) web.getJavascriptInterface("appObject");
    }

    private Uri[][] chooseFile() {
        // The array starts with a non-null entry, so a null handed back on cancel can be told
        // apart from no answer at all. The one-element outer array lets the lambda store the
        // result.
        Uri[][] picked = {{Uri.EMPTY}};
        ValueCallback<Uri[]> callback = value -> picked[0] = value;
        // True means the chrome client kept the callback and will answer it later from
        // onActivityResult.
        assertTrue(web.getWebChromeClient().onShowFileChooser(webView, callback, null));
        return picked;
    }

    @Test
    public void startShowsTheScreenAndAsksForPermissions() {
        start();
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        for (int id : new int[]{R.id.ll_head, R.id.wb_view, R.id.pb_web_progress, R.id.fl_login, R.id.iv_fznc,
                R.id.iv_fzxc, R.id.iv_flfw}) {
            assertEquals(View.VISIBLE, visibility(id));
        }
        // Back and the logout link start hidden, because no other page and no saved user id exist
        // yet.
        assertEquals(View.GONE, visibility(R.id.iv_back));
        assertEquals(View.GONE, visibility(R.id.tv_logout));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        // WebSettings has no getter for geolocation, so the value is read from Robolectric's fake
        // settings class.
        assertTrue(((RoboWebSettings) webView.getSettings()).getGeolocationEnabled());
        assertNotNull(bridge());
        // Startup asks for all three permissions in one request with code 10086.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(10086, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
    }

    @Test
    public void allowedPermissionsLoadTheHomePage() {
        startAllowed();
        assertEquals(HOME, web.getLastLoadedUrl());
        assertTrue(HOME.startsWith("https://"));
    }

    @Test
    public void aRefusedPermissionAsksAgainUntilItCannotAndThenLoadsTheHomePage() {
        start();
        // Marking coarse location as still worth explaining leads the activity to ask again after
        // a denial instead of giving up.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSIONS[1], true);
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        // The -1 denies coarse location (PERMISSION_DENIED) while the other two are granted.
        activity.onRequestPermissionsResult(10086, PERMISSIONS, new int[]{0, -1, 0});
        assertEquals("请开启定位权限", ShadowToast.getTextOfLatestToast());
        ShadowActivity.PermissionsRequest second = shadowOf(activity).getLastRequestedPermission();
        // A different request object proves the activity asked again after the toast, and no page
        // has loaded yet.
        assertNotSame(first, second);
        assertNull(web.getLastLoadedUrl());
        // Once no explanation should be shown, a second denial brings no new request, because the
        // last request is still second. The home page then loads anyway.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSIONS[1], false);
        activity.onRequestPermissionsResult(10086, PERMISSIONS, new int[]{0, -1, 0});
        assertEquals(second, shadowOf(activity).getLastRequestedPermission());
        assertEquals(HOME, web.getLastLoadedUrl());
    }

    @Test
    public void tabsClearHistoryLoadTheirPageAndSwitchIcons() {
        startAllowed();
        // Visiting another page first gives the history something that the tab click must clear.
        follow(OTHER);
        activity.findViewById(R.id.iv_fznc).performClick();
        assertFalse(webView.canGoBack());
        assertEquals(MainActivity.FZNC_URL + "?userId=", web.getLastLoadedUrl());
        // Of the two left tabs, the tapped one shows its click icon and the other its normal icon.
        // The home tab later resets both to normal.
        assertEquals(R.mipmap.icon_fznc_click, icon(R.id.iv_fznc));
        assertEquals(R.mipmap.icon_fzxc_normal, icon(R.id.iv_fzxc));
        activity.findViewById(R.id.iv_fzxc).performClick();
        assertEquals(MainActivity.FZXC_URL + "?userId=", web.getLastLoadedUrl());
        assertEquals(R.mipmap.icon_fznc_normal, icon(R.id.iv_fznc));
        assertEquals(R.mipmap.icon_fzxc_click, icon(R.id.iv_fzxc));
        activity.findViewById(R.id.iv_flfw).performClick();
        assertEquals(HOME, web.getLastLoadedUrl());
        assertEquals(R.mipmap.icon_fznc_normal, icon(R.id.iv_fznc));
        assertEquals(R.mipmap.icon_fzxc_normal, icon(R.id.iv_fzxc));
    }

    @Test
    public void logoutHidesTheBarAndLoadsTheLoginPage() {
        // The first start exists only to reach a bridge that can save the id. startAllowed then
        // builds a new activity that sees the saved id.
        start();
        bridge().saveUserId("42");
        startAllowed();
        follow(OTHER);
        activity.findViewById(R.id.tv_logout).performClick();
        // Logout hides the logout link, tab bar, back button and home tab together, even though a
        // page with back had been shown.
        for (int id : new int[]{R.id.tv_logout, R.id.fl_login, R.id.iv_back, R.id.iv_flfw}) {
            assertEquals(View.GONE, visibility(id));
        }
        assertEquals(MainActivity.LOGIN_URL, web.getLastLoadedUrl());
    }

    @Test
    public void theBridgeKeepsTheUserIdAcrossRestarts() {
        startAllowed();
        bridge().saveUserId("42");
        // The new activity reads the id saved by the previous one, so the home URL becomes HOME +
        // "42" and the logout link shows.
        startAllowed();
        assertEquals(View.VISIBLE, visibility(R.id.tv_logout));
        assertEquals(HOME + "42", web.getLastLoadedUrl());
        activity.findViewById(R.id.iv_fzxc).performClick();
        assertEquals(MainActivity.FZXC_URL + "?userId=42", web.getLastLoadedUrl());
        // Once the id is cleared, tab URLs go back to an empty userId value.
        bridge().clearUserId();
        activity.findViewById(R.id.iv_fznc).performClick();
        assertEquals(MainActivity.FZNC_URL + "?userId=", web.getLastLoadedUrl());
        // A fresh activity after clearing shows no logout link.
        start();
        assertEquals(View.GONE, visibility(R.id.tv_logout));
    }

    @Test
    public void linksLoadInTheViewAndOtherPagesShowBack() {
        startAllowed();
        // An ordinary https link is not overridden, so the web view itself loads it.
        assertFalse(follow(OTHER));
        assertEquals(OTHER, web.getLastLoadedUrl());
        assertEquals(View.VISIBLE, visibility(R.id.iv_back));
        assertEquals(View.VISIBLE, visibility(R.id.fl_login));
        assertEquals(View.VISIBLE, visibility(R.id.iv_flfw));
        // No id was saved in this test, yet the link shows after a home URL that carries an id. In
        // topPagesShowTheBarAndHideBack the same page without an id leaves it hidden.
        follow(HOME + "42");
        assertEquals(View.VISIBLE, visibility(R.id.tv_logout));
    }

    @Test
    public void loginAndRegisterPagesClearHistoryAndHideTheBar() {
        // The login URL and a register URL are expected to behave alike.
        for (String url : new String[]{MainActivity.LOGIN_URL, "https://app-host.example/sfj/person/ncs/app/register"}) {
            startAllowed();
            follow(OTHER);
            // These pages are loaded in the view (false) and clear the history, so back cannot
            // return to earlier pages.
            assertFalse(follow(url));
            assertTrue(web.wasClearHistoryCalled());
            assertEquals(View.GONE, visibility(R.id.fl_login));
            assertEquals(View.GONE, visibility(R.id.iv_back));
            assertEquals(View.GONE, visibility(R.id.iv_flfw));
        }
    }

    @Test
    public void topPagesShowTheBarAndHideBack() {
        for (String url : new String[]{MainActivity.FZNC_URL, MainActivity.FZXC_URL, MainActivity.FLFW_URL}) {
            startAllowed();
            // Going through login first checks that the bar, hidden by login, comes back on a top
            // page, and that back hides again after OTHER showed it.
            follow(MainActivity.LOGIN_URL);
            follow(OTHER);
            follow(url);
            assertEquals(View.VISIBLE, visibility(R.id.fl_login));
            assertEquals(View.VISIBLE, visibility(R.id.iv_flfw));
            assertEquals(View.GONE, visibility(R.id.iv_back));
            assertEquals(View.GONE, visibility(R.id.tv_logout));
        }
    }

    @Test
    public void qqmapLinksOpenTencentMapWhenItIsInstalled() {
        startAllowed();
        PackageInfo map = new PackageInfo();
        map.packageName = "com.tencent.map";
        // Registering a package named com.tencent.map makes the map app appear installed to the
        // activity.
        shadowOf(activity.getPackageManager()).installPackage(map);
        String route = "qqmap://map/routeplan?type=drive&to=home";
        // True means the route was not loaded in the view but sent as ACTION_VIEW, limited to the
        // map app's package, with the same URI.
        assertTrue(follow(route));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("com.tencent.map", intent.getPackage());
        assertEquals(Uri.parse(route), intent.getData());
        // A qqmap URL with referer=auto is also overridden, but the activity loads it in the web
        // view instead and starts nothing.
        assertTrue(follow("qqmap://map?referer=auto"));
        assertEquals("qqmap://map?referer=auto", web.getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void otherSchemesAreSwallowedAndQqmapWithoutTencentMapLoadsItsDownloadPage() {
        startAllowed();
        // The tel: link is overridden and dropped: the last URL stays the home page and no
        // activity starts.
        assertTrue(follow("tel:12348"));
        assertEquals(HOME, web.getLastLoadedUrl());
        // Without the map app installed, a qqmap route loads the map download page in the view.
        assertTrue(follow("qqmap://map/routeplan?type=drive"));
        assertEquals("http://map.qq.com/mobile/downloadinstall.html", web.getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backGoesBackToATopPageAndHidesItself() {
        startAllowed();
        follow(OTHER);
        activity.findViewById(R.id.iv_back).performClick();
        assertEquals(1, web.getGoBackInvocations());
        // After one link, going back lands on the home page, which is a top page, so the button
        // hides itself.
        assertEquals(View.GONE, visibility(R.id.iv_back));
        bridge().saveUserId("42");
        follow(OTHER);
        // onKeyDown returns true when the back key is used up by going back in the web view. Here
        // that is the second goBack, counted after the button's one.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(2, web.getGoBackInvocations());
        assertEquals(View.GONE, visibility(R.id.iv_back));
        // With a saved id, returning to the home page also shows the logout link.
        assertEquals(View.VISIBLE, visibility(R.id.tv_logout));
    }

    @Test
    public void theBackKeyOnATopPageFinishesTheActivity() {
        startAllowed();
        // A full down and up pair on a top page makes no goBack call and finishes the activity
        // instead.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(0, web.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theBackButtonFollowsADragAndClicksOnATap() {
        startAllowed();
        follow(OTHER);
        View back = activity.findViewById(R.id.iv_back);
        long t = SystemClock.uptimeMillis();
        back.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The pointer moves from (10, 10) to (200, 300). The button's x becomes 200 − 10 = 190
        // from its starting x of 0, so it follows the finger, and a drag is not a click.
        back.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 200, 300, 0));
        back.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200, 300, 0));
        assertEquals(190f, back.getX(), 0f);
        assertEquals(0, web.getGoBackInvocations());
        // A down and an up at the same point count as a tap, so the click runs and goes back once.
        back.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        back.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(1, web.getGoBackInvocations());
    }

    @Test
    public void aPickedFileGoesBackToThePage() {
        startAllowed();
        Uri[][] picked = chooseFile();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9999, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals("image/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Uri photo = Uri.parse("content://media/photo/1");
        // A single URI in the result's data reaches the page as a one-element array.
        activity.onActivityResult(9999, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, picked[0]);
    }

    @Test
    public void filesInClipDataGoBackAndACancelHandsBackNull() {
        startAllowed();
        Uri[][] picked = chooseFile();
        Uri first = Uri.parse("content://media/photo/1");
        Uri second = Uri.parse("content://media/photo/2");
        ClipData clip = ClipData.newRawUri("photos", first);
        // When ClipData holds several items, all of them are passed back in their order.
        clip.addItem(new ClipData.Item(second));
        Intent result = new Intent();
        result.setClipData(clip);
        activity.onActivityResult(9999, Activity.RESULT_OK, result);
        assertArrayEquals(new Uri[]{first, second}, picked[0]);
        picked = chooseFile();
        // A cancel with no result intent hands null to the callback, replacing the starting entry.
        activity.onActivityResult(9999, Activity.RESULT_CANCELED, null);
        assertNull(picked[0]);
    }

    @Test
    public void theProgressBarShowsProgressAndHidesAtTheEnd() {
        startAllowed();
        View bar = activity.findViewById(R.id.pb_web_progress);
        // At 100 the bar hides. A later 40 shows it again with progress set to 40.
        web.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, bar.getVisibility());
        web.getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, ((ProgressBar) bar).getProgress());
    }

    @Test
    public void aDownloadOpensItsUrl() {
        startAllowed();
        String file = "http://app-host.example/sfj/files/guide.pdf";
        // Only the download URL matters here, and it is opened with ACTION_VIEW so another app can
        // handle the file.
        web.getDownloadListener().onDownloadStart(file, "", "", "application/pdf", 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(file), intent.getData());
    }

    @Test
    public void theSitesPagesAreGrantedTheLocationAndOthersAreNot() {
        startAllowed();
        Object[] answer = new Object[2];
        for (String site : new String[]{"https://app-host.example/", "https://other.example/"}) {
            // The callback runs before onGeolocationPermissionsShowPrompt returns. It gets the
            // origin unchanged, with allow true only for the app-host origin.
            web.getWebChromeClient().onGeolocationPermissionsShowPrompt(site, (origin, allow, retain) -> {
                answer[0] = origin;
                answer[1] = allow;
            });
            assertEquals(site, answer[0]);
            assertEquals(site.contains("app-host"), answer[1]);
        }
    }

    @Test
    public void aCertificateErrorCancelsThePage() {
        startAllowed();
        boolean[] cancelled = {false};
        WebViewClient client = web.getWebViewClient();
        client.onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
    }
}
