/*
 * Runs AdhanService the way the app starts it: the plugin's test and stop calls, or the alarm
 * receiver, start the service with an intent. startedService replays that intent into one
 * Robolectric ServiceController, so a later STOP reaches the same instance. The checks cover the
 * foreground notification with its stop action, the wake lock, and the MediaPlayer's source, alarm
 * usage and volume. assertStopped lists what each way of ending must release.
 */
package com.solranor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

public class AdhanServiceTest extends AppTest {
    /**
     * One controller per test, so STOP is delivered to the instance that is playing; it is reset
     * to null only where a fresh instance is wanted.
     */
    ServiceController<AdhanService> service;

    /**
     * Every media source reports a length of 1000 ms, so idling the main looper for two seconds
     * reaches the end of playback.
     */
    @Before public void soundLastsOneSecond() {
        // media decoding is the device's part
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Runs AdhanService with the intent that the app last started it with. */
    AdhanService startedService() {
        // getNextStartedService consumes the recorded intent, so each startedService call delivers
        // the next intent the app sent.
        Intent i = shadowOf(ctx).getNextStartedService();
        // Only the first call builds and creates the service; later calls swap in the new intent,
        // so onCreate runs once per controller.
        if (service == null) service = Robolectric.buildService(AdhanService.class, i).create();
        else service.withIntent(i);
        return service.startCommand(0, 1).get();
    }

    static String text(Notification n) { return n.extras.getString(Notification.EXTRA_TEXT); }

    static void assertStopped(AdhanService s) {
        // mp is null once the player has been released and dropped.
        assertNull(s.mp);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(s).isForegroundStopped());
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test public void testPlaysAdhanInForegroundAndStopEndsIt() throws Exception {
        launch();
        // The volume is stored in the same preferences the schedule call writes; the player's left
        // volume at 0.3 shows the service reads it from there.
        AdhanScheduler.prefs(ctx).edit().putFloat("vol", 0.3f).commit();
        call("test", "{}");
        AdhanService s = startedService();

        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("تجربة الأذان", text(n));
        assertEquals(R.drawable.ic_stat, n.getSmallIcon().getResId());
        assertEquals("ic_stat", s.getResources().getResourceEntryName(R.drawable.ic_stat));
        // The first notification action must carry a STOP intent; that is the path the stop button
        // uses.
        Intent stopAction = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals("STOP", stopAction.getAction());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        MediaPlayer mp = s.mp;
        assertEquals(R.raw.adhan, shadowOf(mp).getSourceResId());
        assertEquals("adhan", s.getResources().getResourceEntryName(R.raw.adhan));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mp).getState());
        assertEquals(AudioAttributes.USAGE_ALARM, shadowOf(mp).getAudioAttributes().getUsage());
        assertEquals(0.3f, shadowOf(mp).getLeftVolume(), 0);

        call("stop", "{}");
        // peek leaves the intent in place, so startedService on the next line can still consume
        // and deliver it.
        assertEquals("STOP", shadowOf(ctx).peekNextStartedService().getAction());
        startedService();
        assertStopped(s);
    }

    @Test public void endOfPlaybackOrAnErrorStopsAll() throws Exception {
        launch();
        call("test", "{}");
        AdhanService s = startedService();
        // Two seconds exceed the 1000 ms length set in soundLastsOneSecond, so the completion
        // listener fires.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertStopped(s);

        // The first instance has stopped itself, so a new controller is built for the error case.
        service = null;
        call("test", "{}");
        s = startedService();
        shadowOf(s.mp).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertStopped(s);
    }

    @Test public void alarmStartsAdhanWithPrayerNameAndArmsTheNext() throws Exception {
        long now = System.currentTimeMillis();
        // No launch: the alarm path runs from the receiver without the activity.
        AdhanScheduler.prefs(ctx).edit().putString("items", "[{\"t\":" + (now + 1000) + ",\"n\":\"العصر\"},{\"t\":"
                + (now + 3_600_000) + ",\"n\":\"المغرب\"}]").commit();
        AdhanScheduler.scheduleNext(ctx);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));

        // The alarm is at now+1000; after 600 ms it is 400 ms away, inside the 500 ms window.
        Thread.sleep(600); // the alarm is due: its time is within 500 ms
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        settle();

        assertEquals("حان الآن موعد صلاة العصر", text(shadowOf(startedService()).getLastForegroundNotification()));
        // After the first alarm fires, the next armed alarm is the one-hour item, so the receiver
        // re-armed from the stored list.
        assertEquals(now + 3_600_000, alarms.getNextScheduledAlarm().getTriggerAtMs());

        // ten minutes late: no adhan, the following prayer still armed
        ctx.sendBroadcast(new Intent(ctx, AdhanReceiver.class).setAction("com.solranor.app.ADHAN")
                .putExtra("name", "العصر").putExtra("t", System.currentTimeMillis() - 600_000));
        settle();
        assertNull(shadowOf(ctx).getNextStartedService());
        assertEquals(now + 3_600_000, alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }
}
