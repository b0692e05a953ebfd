/*
 * Helpers shared by all the test classes. playServices makes the advertising-id service bindable
 * and must run before activity for the launch-time lookup to find it. activity builds MainActivity
 * and drains the main looper, and webView, bridge, idle and await reach into the result. await
 * lets tests wait for work the app does on its own threads.
 */
package com.zennotro.game.urldemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.google.android.gms.ads.identifier.AdvertisingIdService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Launches MainActivity as the app runs, with Play services' advertising-id stand-in when asked. */
final class Launch {
    /**
     * The intent action that binding to the advertising-id service is matched on; tests also use
     * it to make that bind fail.
     */
    static final String AD_ID_ACTION = "com.google.android.gms.ads.identifier.service.START";

    private Launch() {
    }

    static void playServices(String id, boolean limitAdTracking) {
        Application app = RuntimeEnvironment.getApplication();
        // Without a package named com.android.vending the lookup throws NameNotFoundException, as
        // AdvertisingIdClientTest checks.
        PackageInfo vending = new PackageInfo();
        vending.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(vending);
        // A bind of this action and package is answered with the given Binder, which replies to
        // the id and flag transactions.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(AD_ID_ACTION).setPackage("com.google.android.gms"),
                new ComponentName("com.google.android.gms", "AdvertisingIdService"),
                new AdvertisingIdService(id, limitAdTracking));
    }

    /** As in a new process, the advertising id starts empty. */
    static MainActivity activity() {
        AdjustEventConsts.GoogleAdId = "";
        // setup() drives the activity from create through resume; idling afterwards runs whatever
        // onCreate posted, such as the first load.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webview);
    }

    static WebAppInterface bridge(MainActivity activity) {
        // The bridge is the object the activity registered as the JavaScript interface named
        // "webView".
        return (WebAppInterface) shadowOf(webView(activity)).getJavascriptInterface("webView");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while the app's background threads work. */
    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms and idles the main looper each time so posted UI work runs; after 500
        // failed checks (about 5 s) it throws AssertionError.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 500) throw new AssertionError("not reached in 5 s");
            Thread.sleep(10);
            idle();
        }
    }
}
