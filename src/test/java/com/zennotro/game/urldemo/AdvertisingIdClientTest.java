/*
 * Tests how MainActivity fetches the Play services advertising id. Launch.playServices installs a
 * package named com.android.vending and binds the advertising-id action to a Binder that answers
 * with a chosen id. The activity is then built, and the tests wait for the id to reach
 * AdjustEventConsts.GoogleAdId, the "bw" preferences and the WebAppInterface bridge. The tests
 * also cover ids that must be dropped, a cached id that skips binding, and the three ways
 * AdvertisingIdClient.getAdvertisingIdInfo throws.
 */
package com.zennotro.game.urldemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdClientTest {

    @Test
    public void bridgeGivesAdvertisingIdKeptInPreferencesAndAndroidId() throws Exception {
        // ANDROID_ID is set before launch so the bridge's getAndroidId has a known value to
        // return.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "android-7");
        Launch.playServices("ad-1", false);
        WebAppInterface bridge = Launch.bridge(Launch.activity());
        // The lookup finishes on another thread, so the test polls until both the bridge and the
        // stored preference show the id; asserting right after launch would race it.
        Launch.await(() -> "ad-1".equals(bridge.getGoogleAdId()) && bw().contains("AdvertisingId"));
        assertEquals("ad-1", bridge.getGoogleAdId());
        assertEquals("ad-1", bw().getString("AdvertisingId", null));
        assertEquals("android-7", bridge.getAndroidId());
    }

    @Test
    public void limitedEmptyAndZeroIdsAreNeitherTakenNorKept() throws Exception {
        // Each row is {id, flag}, where a non-empty second field turns limit-ad-tracking on; the
        // rows are a limited id, an empty id and the all-zero id.
        String[][] skipped = {{"ad-2", "limited"}, {"", ""}, {"00000000-0000-0000-0000-000000000000", ""}};
        for (String[] id : skipped) {
            // Clearing the log lets the await below match only this round's "17 gaid" line.
            ShadowLog.clear();
            Launch.playServices(id[0], !id[1].isEmpty());
            Launch.activity();
            Launch.await(() -> ShadowLog.getLogsForTag("AdvertisingIdClient").stream()
                    .anyMatch(item -> item.msg.startsWith("17 gaid")));
            // The pause gives a late background write time to land, so the two checks below would
            // catch it.
            Thread.sleep(100);
            assertEquals("", AdjustEventConsts.GoogleAdId);
            assertFalse(bw().contains("AdvertisingId"));
        }
    }

    @Test
    public void storedIdIsUsedWithoutBinding() {
        // With an id already cached in "bw", launch uses it directly: no service connection is
        // bound, even though the service would answer "fresh".
        bw().edit().putString("AdvertisingId", "stored").apply();
        Launch.playServices("fresh", false);
        Launch.activity();
        assertEquals("stored", AdjustEventConsts.GoogleAdId);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void lookupFailsOnMainThreadWithoutPlayStoreAndWhenBindIsRefused() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // On the test (main) thread the lookup throws IllegalStateException; off it, before any
        // store package is installed it throws NameNotFoundException, and once the action is made
        // unbindable it throws IOException.
        assertTrue(thrown(context, true) instanceof IllegalStateException);
        assertTrue(thrown(context, false) instanceof PackageManager.NameNotFoundException);
        Launch.playServices("ad-3", false);
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(Launch.AD_ID_ACTION);
        assertTrue(thrown(context, false) instanceof IOException);
    }

    /**
     * Runs the lookup inline or on a new thread joined for up to 5 s, and returns what it threw,
     * or null if it returned normally or the join timed out.
     */
    private static Exception thrown(Context context, boolean onMainThread) throws InterruptedException {
        Exception[] thrown = new Exception[1];
        Runnable lookup = () -> {
            try {
                AdvertisingIdClient.getAdvertisingIdInfo(context);
            } catch (Exception e) {
                thrown[0] = e;
            }
        };
        if (onMainThread) {
            lookup.run();
        } else {
            Thread thread = new Thread(lookup);
            thread.start();
            thread.join(5000);
        }
        return thrown[0];
    }

    /**
     * The preferences file where the app caches the advertising id under "AdvertisingId".
     */
    private static SharedPreferences bw() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("bw", Activity.MODE_PRIVATE);
    }
}
