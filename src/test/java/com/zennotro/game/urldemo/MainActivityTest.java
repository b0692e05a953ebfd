/*
 * Tests MainActivity's WebView shell. They cover loading the first address of the "url_config"
 * queue, the offline tip, and the 15 s pre-check and mount checks. They also cover fail-over to
 * the next address, the "Server error" retry dialog, failed-domain reports, link handling, the
 * back key, storage permission and console logging. Tests reach into the activity through the
 * WebViewClient and bridge the shadow WebView holds, advance the paused main looper with later(),
 * and read results from the last loaded URL, the latest dialog, the preferences and the log.
 */
package com.zennotro.game.urldemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The address loaded first when nothing is saved; the launch test pins it.
     */
    private static final String HOME = "https://app-home.example/";
    private static final String SECOND = "https://second.example/";
    private static final String SERVER_ERROR = "Server error. Please try again later.";

    @Test
    public void launchRegistersBridgeAndLoadsFirstAddressHidden() {
        MainActivity activity = Launch.activity();
        WebView webView = Launch.webView(activity);
        assertNotNull(Launch.bridge(activity));
        assertEquals(HOME, loaded(activity));
        // The page stays INVISIBLE until onPageFinished passes the pre-check.
        assertEquals(View.INVISIBLE, webView.getVisibility());
    }

    @Test
    public void offlineLaunchShowsTipUntilTheNetworkComesBack() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A null active network makes the app see no connection at launch.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity activity = Launch.activity();
        AlertDialog tip = latestDialog();
        assertEquals("No connection detected. Please check your network.", message(tip));

        // Pressing the positive button while still offline shows a new tip instead of loading
        // anything.
        click(tip, DialogInterface.BUTTON_POSITIVE);
        AlertDialog again = latestDialog();
        assertNotSame(tip, again);
        assertTrue(again.isShowing());
        assertNull(loaded(activity));

        // A copy is iterated so the loop does not depend on the callback list staying unchanged
        // while callbacks run.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        // Idling runs what onAvailable posted, which closes the tip and loads HOME.
        Launch.idle();
        assertFalse(again.isShowing());
        assertEquals(HOME, loaded(activity));
    }

    @Test
    public void preCheckPassSavesAddressShowsPageAndMountConfirms() {
        MainActivity activity = Launch.activity();
        // Finishing HOME passes the pre-check: the address becomes last_working_url and the page
        // is shown.
        client(activity).onPageFinished(Launch.webView(activity), HOME);
        assertEquals(HOME, prefs().getString("last_working_url", null));
        assertEquals(View.VISIBLE, Launch.webView(activity).getVisibility());

        // After notifyPageMounted, 16 s (past the 15 s mount check) brings no dialog, and the
        // queue is never saved.
        Launch.bridge(activity).notifyPageMounted();
        later(16);
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(prefs().getString("fallback_urls", null));
    }

    @Test
    public void mainFrameErrorFailsOver() {
        MainActivity activity = launchWithSecond();
        WebView webView = Launch.webView(activity);
        // The same error is sent first for a sub-resource, which is ignored, and then for the main
        // frame, which fails over.
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        };
        client(activity).onReceivedError(webView, request(HOME + "logo.png", false), error);
        assertNull(ShadowDialog.getLatestDialog());
        client(activity).onReceivedError(webView, request(HOME, true), error);
        assertFailedOver(activity);
    }

    @Test
    public void mainFrameServerErrorFailsOverButNotFoundOrSubResourceDoNot() {
        MainActivity activity = launchWithSecond();
        WebView webView = Launch.webView(activity);
        // A 404 on the page and a 500 on a sub-request both leave HOME in place; only the
        // main-frame 500 below fails over.
        client(activity).onReceivedHttpError(webView, request(HOME, true), response(404));
        client(activity).onReceivedHttpError(webView, request(HOME + "api", false), response(500));
        assertNull(ShadowDialog.getLatestDialog());
        client(activity).onReceivedHttpError(webView, request(HOME, true), response(500));
        assertFailedOver(activity);
    }

    @Test
    public void pageEndingOnGovAddressFailsOver() {
        MainActivity activity = launchWithSecond();
        // Finishing on a .gov address counts as a failure of HOME.
        client(activity).onPageFinished(Launch.webView(activity), "https://www.example.gov/");
        assertFailedOver(activity);
    }

    @Test
    public void preCheckTimeoutTriesNextThenServerErrorWhoseRetryStartsOver() {
        MainActivity activity = launchWithSecond();
        // No page finishes, so at 15 s the pre-check times out and SECOND loads; another 15 s with
        // no finish exhausts the queue and shows the error.
        later(15);
        assertEquals(SECOND, loaded(activity));
        assertNull(ShadowDialog.getLatestDialog());
        later(15);
        AlertDialog dialog = latestDialog();
        assertEquals(SERVER_ERROR, message(dialog));
        // Retry starts the queue over from HOME, not from SECOND.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(HOME, loaded(activity));
    }

    @Test
    public void mountCheckFailureMovesAddressToEndAndOffersRetryAndCancel() {
        MainActivity activity = launchWithSecond();
        // The pre-check passes but no notifyPageMounted follows, so 15 s later the mount check
        // fails.
        client(activity).onPageFinished(Launch.webView(activity), HOME);
        later(15);
        AlertDialog dialog = assertHomeMovedToEnd();
        // The dialog offers Cancel as well as retry; the retry loads the rotated queue's new head,
        // SECOND.
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(SECOND, loaded(activity));
    }

    @Test
    public void domainErrorReportCarriesTagDomainDeviceIdAndType() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "android-7");
        MainActivity activity = Launch.activity();
        // With no saved queue, HOME times out at 15 s and is reported as type=init; deviceId is
        // ANDROID_ID because no advertising id is set.
        later(15);
        assertEquals("https://errors.example/domain-error?tag=com.exj469656.co"
                + "&domain=https%3A%2F%2Fapp-home.example%2F&deviceId=android-7&type=init", report(1));

        // Once an advertising id is set, it replaces ANDROID_ID as deviceId in later reports.
        AdjustEventConsts.GoogleAdId = "ad-7";
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Passing the pre-check and then missing the mount check is reported as type=health.
        client(activity).onPageFinished(Launch.webView(activity), HOME);
        later(15);
        assertEquals("https://errors.example/domain-error?tag=com.exj469656.co"
                + "&domain=https%3A%2F%2Fapp-home.example%2F&deviceId=ad-7&type=health", report(2));
    }

    @Test
    public void savedFallbackUrlsRebuildQueueAfterLastWorkingAddress() {
        // The saved last working address is loaded first at launch.
        prefs().edit().putString("last_working_url", SECOND).apply();
        MainActivity activity = Launch.activity();
        assertEquals(SECOND, loaded(activity));
        // The list holds third twice and SECOND once; below, SECOND times out into third and third
        // into the error dialog, so each address is tried only once.
        String urls = "[\"https://third.example/\",\"" + SECOND + "\",\"https://third.example/\"]";
        Launch.bridge(activity).saveFallbackUrls(urls);
        Launch.idle();
        // getFallbackUrls returns the saved string exactly as given.
        assertEquals(urls, Launch.bridge(activity).getFallbackUrls());
        later(15);
        assertEquals("https://third.example/", loaded(activity));
        later(15);
        assertEquals(SERVER_ERROR, message(latestDialog()));
    }

    @Test
    public void linksDialMailShareToastLoadOrAreDropped() {
        MainActivity activity = Launch.activity();
        WebView webView = Launch.webView(activity);
        WebViewClient client = client(activity);
        // tel: links start ACTION_DIAL and are consumed (true).
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:123", true)));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        client.shouldOverrideUrlLoading(webView, request("mailto:a@b.example", true));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
        client.shouldOverrideUrlLoading(webView, request("app://share?content=x", true));
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("x", shared.getStringExtra(Intent.EXTRA_TEXT));
        client.shouldOverrideUrlLoading(webView, request("app://openactivity?name=y", true));
        assertEquals("打开活动: y", ShadowToast.getTextOfLatestToast());
        // Ordinary https links load in the same WebView.
        client.shouldOverrideUrlLoading(webView, request(SECOND, true));
        assertEquals(SECOND, loaded(activity));
        assertTrue(client.shouldOverrideUrlLoading(webView, request("intent://x", true)));
        assertEquals(SECOND, loaded(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // With checkActivities on, starting an activity that nothing resolves throws; tel and
        // mailto still return true, so the app absorbs that failure.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:123", true)));
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:a@b.example", true)));
    }

    @Test
    public void backKeyGoesBackInWebViewWhenItCan() {
        MainActivity activity = Launch.activity();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadowOf(Launch.webView(activity)).setCanGoBack(true);
        // With canGoBack true, back is consumed by goBack; with false it falls through, so the
        // count stays at 1.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        shadowOf(Launch.webView(activity)).setCanGoBack(false);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(Launch.webView(activity)).getGoBackInvocations());
    }

    @Test
    public void handlePermissionsDownloadsAtOnceOrAfterTheAnswer() throws Exception {
        MainActivity activity = Launch.activity();
        // The file that SaveImgInterface writes into the app's external files dir.
        File image = new File(activity.getExternalFilesDir(null), "qrcode.png");
        activity.handlePermissions(new SaveImgInterface(activity), "data:image/png;base64,AQID");
        // 0x400 is the request code the app uses for the storage request, and is answered with it
        // below.
        assertEquals(0x400, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // -1 is PERMISSION_DENIED and 0 PERMISSION_GRANTED: a denial writes nothing, and a grant
        // starts the download.
        activity.onRequestPermissionsResult(0x400, storage, new int[]{-1, -1});
        Thread.sleep(100);
        assertFalse(image.exists());
        activity.onRequestPermissionsResult(0x400, storage, new int[]{0, 0});
        Launch.await(image::exists);
        assertTrue(image.delete());

        // With both permissions already granted, handlePermissions downloads at once without
        // asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        activity.handlePermissions(new SaveImgInterface(activity), "data:image/png;base64,AQID");
        Launch.await(image::exists);
        assertTrue(image.exists());
    }

    @Test
    public void consoleMessagesGoToTheLog() {
        MainActivity activity = Launch.activity();
        shadowOf(Launch.webView(activity)).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("hi", "app.js", 3, ConsoleMessage.MessageLevel.LOG));
        // Console lines are logged under tag WebConsole as "message -- From line N of source".
        assertEquals("hi -- From line 3 of app.js", ShadowLog.getLogsForTag("WebConsole").get(0).msg);
    }

    /**
     * Saves a queue holding only SECOND, so the first failure of HOME has somewhere to go.
     */
    private static MainActivity launchWithSecond() {
        prefs().edit().putString("fallback_urls", "[\"" + SECOND + "\"]").apply();
        return Launch.activity();
    }

    private static void assertFailedOver(MainActivity activity) {
        click(assertHomeMovedToEnd(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(SECOND, loaded(activity));
    }

    /** The queue saved with the home address moved to its end, and the "Server error" dialog. */
    private static AlertDialog assertHomeMovedToEnd() {
        // Android's org.json writes slashes as "\/", hence the stored form; HOME sits last and
        // SECOND becomes the working address.
        assertEquals("[\"https:\\/\\/second.example\\/\",\"https:\\/\\/app-home.example\\/\"]",
                prefs().getString("fallback_urls", null));
        assertEquals(SECOND, prefs().getString("last_working_url", null));
        AlertDialog dialog = latestDialog();
        assertEquals(SERVER_ERROR, message(dialog));
        return dialog;
    }

    /** The n-th address sent to the error-report server, read from the app's log. */
    private static String report(int n) throws InterruptedException {
        // Polls until at least n "上报失败域名: " lines exist, then strips that prefix to leave the
        // reported address.
        Launch.await(() -> reports().size() >= n);
        return reports().get(n - 1).substring("上报失败域名: ".length());
    }

    private static java.util.List<String> reports() {
        java.util.List<String> sent = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity")) {
            if (item.msg.startsWith("上报失败域名: ")) sent.add(item.msg);
        }
        return sent;
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("url_config", Context.MODE_PRIVATE);
    }

    private static String loaded(MainActivity activity) {
        return shadowOf(Launch.webView(activity)).getLastLoadedUrl();
    }

    private static WebViewClient client(MainActivity activity) {
        return shadowOf(Launch.webView(activity)).getWebViewClient();
    }

    private static void later(int seconds) {
        // idleFor advances the paused main looper's clock and runs the delayed tasks that fall
        // due, such as the 15 s checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling after the click runs whatever the button's handler posted.
        Launch.idle();
    }

    private static WebResourceResponse response(int status) {
        return new WebResourceResponse("text/html", "utf-8", status, "Status", Collections.emptyMap(), null);
    }

    /** The request of a page or, when not mainFrame, of one of its parts. */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        // A dynamic proxy: getUrl returns the parsed url and every other method, isForMainFrame
        // included, returns the flag, so only getUrl and boolean methods may be called on it.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }
}
