/*
 * Lets the launch test run from a plain main method: JUnit runs the single test, which builds
 * MainActivity through its startup lifecycle, answers the activity's last permission request, and
 * then reports the web view's last URL and four controls. Output goes to standard output, and
 * failures go to standard error.
 */
package cn.solnoria.nanchang12348.activity;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import cn.solnoria.nanchang12348.R;

/**
 * The app's start: plays Android's part with Robolectric as the host. Launches MainActivity, allows the
 * permissions it asks for as a user would, and prints the page the web view loaded and the controls that show.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /**
     * Runs this class through JUnitCore and not an IDE runner, so a script can start the launch
     * and check its exit status.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // The exit status is 0 only when the test passed and 1 otherwise, and it is set after
        // every failure trace is printed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The shadow records the grant, but the activity still has to be told. The int array holds
        // all zeros, and zero is PERMISSION_GRANTED, so every requested permission reads as
        // allowed.
        shadowOf(activity).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        // The URL comes from the shadow, which records the last loadUrl call made by the activity
        // after the permission answer.
        WebView webView = activity.findViewById(R.id.wb_view);
        System.out.println("loaded: " + shadowOf(webView).getLastLoadedUrl());
        print(activity, "tab bar (fl_login)", R.id.fl_login);
        print(activity, "home tab (iv_flfw)", R.id.iv_flfw);
        print(activity, "back button (iv_back)", R.id.iv_back);
        print(activity, "logout link (tv_logout)", R.id.tv_logout);
    }

    private static void print(MainActivity activity, String name, int id) {
        // Only VISIBLE counts as shown; both INVISIBLE and GONE print as hidden.
        System.out.println(name + ": " + (activity.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
    }
}
