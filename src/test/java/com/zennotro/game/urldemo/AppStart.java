/*
 * A manual run that launches MainActivity with a fixed advertising id, echoes every log line to
 * stdout through ShadowLog.stream, and prints the first URL the WebView loaded.
 */
package com.zennotro.game.urldemo;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The start, outside the plain test run: mvn test -Dtest=AppStart */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        Launch.playServices("38400000-8cf0-11bd-b23e-10b96e40000d", false);
        MainActivity activity = Launch.activity();
        System.out.println("WebView loaded: " + shadowOf(Launch.webView(activity)).getLastLoadedUrl());
    }
}
