/*
 * Drives the Adhan plugin through the same bridge path the web page uses, via AppTest's launch and
 * call helpers, and checks what each method leaves behind: AdhanScheduler's preferences, the
 * AlarmManager shadow and the activities started. Each test launches MainActivity first, because
 * call needs the activity's bridge WebView. The schedule test pins down the order the plugin
 * follows: it stores the list, arms the earliest item still ahead, then answers with that item and
 * the two permission flags.
 */
package com.solranor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.PowerManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class AdhanPluginTest extends AppTest {
    AlarmManager am() { return (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE); }

    @Test public void scheduleStoresListArmsEarliestFutureTimeAndResolvesStatus() throws Exception {
        launch();
        long now = System.currentTimeMillis();
        // The items are out of order, and the last is only 100 ms ahead; the assertions expect
        // that item to be passed over, so the alarm lands on the one-hour item rather than on the
        // first or the nearest entry.
        String items = "[{\"t\":" + (now + 7_200_000) + ",\"n\":\"المغرب\"},{\"t\":" + (now + 3_600_000)
                + ",\"n\":\"العصر\"},{\"t\":" + (now + 100) + ",\"n\":\"الظهر\"}]";
        JSONObject r = call("schedule", "{\"items\":" + items + ",\"vol\":0.4}");

        // The expected list is the array re-serialised by JSONArray, so the check compares content
        // and not the spacing of the literal.
        assertEquals(new org.json.JSONArray(items).toString(), AdhanScheduler.prefs(ctx).getString("items", ""));
        assertEquals(0.4f, AdhanScheduler.prefs(ctx).getFloat("vol", 0), 0);
        ScheduledAlarm a = shadowOf(am()).peekNextScheduledAlarm();
        // Reading the trigger time through getAlarmClockInfo also checks that the alarm was set as
        // an alarm clock; a plain alarm has no AlarmClockInfo.
        assertEquals(now + 3_600_000, a.getAlarmClockInfo().getTriggerTime());
        // The PendingIntent carries the prayer name and time, so the receiver can label the
        // notification and judge lateness from the intent alone.
        Intent fired = shadowOf(a.operation).getSavedIntent();
        assertEquals(AdhanReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals("com.solranor.app.ADHAN", fired.getAction());
        assertEquals("العصر", fired.getStringExtra("name"));
        assertEquals(now + 3_600_000, fired.getLongExtra("t", 0));
        assertEquals(now + 3_600_000, r.getLong("nextT"));
        assertEquals("العصر", r.getString("nextN"));
        // Only the presence of the two flags is checked here; their values come from the shadows
        // and are tested in the status test.
        assertTrue(r.has("batteryOk") && r.has("notifOk"));

        // no items: an empty list, the earlier alarm cancelled, the call still resolved
        call("schedule", "{}");
        // A call with no items key replaces the stored list with an empty one instead of keeping
        // the old list.
        assertEquals("[]", AdhanScheduler.prefs(ctx).getString("items", ""));
        assertTrue(shadowOf(am()).getScheduledAlarms().isEmpty());
    }

    @Test public void statusReadsSystemServicesAndStoredNextPrayer() throws Exception {
        launch();
        // Battery is set to true and notifications to false, so a swapped field in the answer
        // would fail.
        shadowOf((PowerManager) ctx.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(ctx.getPackageName(), true);
        shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        // commit writes synchronously, so the values are stored before the plugin reads them.
        AdhanScheduler.prefs(ctx).edit().putLong("nextT", 42L).putString("nextN", "الفجر").commit();

        JSONObject r = call("status", "{}");

        assertTrue(r.getBoolean("batteryOk"));
        assertFalse(r.getBoolean("notifOk"));
        assertEquals(42L, r.getLong("nextT"));
        assertEquals("الفجر", r.getString("nextN"));
    }

    @Test public void openBatteryAsksForThisPackageThenFallsBackToTheList() throws Exception {
        launch();
        call("openBattery", "{}");
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, i.getAction());
        assertEquals("package:com.solranor.app", i.getDataString());

        // the per-app dialog can't be opened: the general list is
        shadowOf(ctx).checkActivities(true);
        ResolveInfo list = new ResolveInfo();
        list.activityInfo = new android.content.pm.ActivityInfo();
        list.activityInfo.packageName = "com.android.settings";
        list.activityInfo.name = "BatteryList";
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), list);
        call("openBattery", "{}");
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test public void openNotifSettingsStartsThisAppsScreen() throws Exception {
        launch();
        call("openNotifSettings", "{}");
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, i.getAction());
        assertEquals("com.solranor.app", i.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
