/*
 * Checks what a single launch of MainActivity sets up: the Adhan plugin on the bridge, LiveClient
 * as the WebView client, a POST_NOTIFICATIONS request, and an alarm armed from the prayer list
 * already stored.
 */
package com.solranor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;

import org.junit.Test;

public class MainActivityTest extends AppTest {
    @Test public void startBuildsBridgeWithPluginAndLiveClientAndArmsNextAdhan() {
        long t = System.currentTimeMillis() + 3_600_000;
        // The list is stored before launch and no schedule call is made, so the armed alarm can
        // only come from startup reading the preferences.
        AdhanScheduler.prefs(ctx).edit().putString("items", "[{\"t\":" + t + ",\"n\":\"العصر\"}]").commit();

        launch();

        assertNotNull(activity.getBridge().getPlugin("Adhan"));
        assertTrue(shadowOf(activity.getBridge().getWebView()).getWebViewClient() instanceof LiveClient);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        assertEquals(t, shadowOf(am).peekNextScheduledAlarm().getTriggerAtMs());
    }
}
