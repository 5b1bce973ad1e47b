/*
 * Plays the adhan from a foreground service. Each start posts an ongoing alarm-category
 * notification with a stop button and holds a partial wake lock. It then plays the bundled sound
 * through an alarm-usage MediaPlayer at the stored volume. Playback ends through stopAll, reached
 * on completion, on a playback error or on the STOP action; stopAll frees the player and lock and
 * removes the service. The player and lock are kept in fields so later starts and onDestroy can
 * release them.
 */
package com.solranor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

// يشغّل صوت الأذان من الأندرويد (يعيش خارج الـ WebView) فيبقى يعمل
// عند إغلاق التطبيق وإطفاء الشاشة.
public class AdhanService extends Service {
    /**
     * Channel id; its sound and vibration are switched off below, so the only audio is the
     * MediaPlayer's.
     */
    static final String CH = "adhan_playing";
    MediaPlayer mp;
    PowerManager.WakeLock wl;

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        // STOP comes from the notification button and from AdhanPlugin.stop, and returns before
        // any notification is built.
        if (intent != null && "STOP".equals(intent.getAction())) {
            stopAll();
            return START_NOT_STICKY;
        }
        String name = intent != null ? intent.getStringExtra("name") : null;
        boolean isTest = intent != null && intent.getBooleanExtra("test", false);
        // The test flag takes precedence over the name; a null name leaves only the fixed prefix
        // in the text.
        String text = isTest ? "تجربة الأذان" : ("حان الآن موعد صلاة " + (name == null ? "" : name));

        // إشعار مستمرّ (foreground) بإيقاف سريع
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = new NotificationChannel(CH, "الأذان", NotificationManager.IMPORTANCE_HIGH);
            ch.setSound(null, null); ch.enableVibration(false);
            ch.setDescription("يظهر أثناء تشغيل الأذان");
            nm.createNotificationChannel(ch);
        }
        PendingIntent open = PendingIntent.getActivity(this, 1,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent stop = PendingIntent.getService(this, 2,
                new Intent(this, AdhanService.class).setAction("STOP"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CH) : new Notification.Builder(this);
        b.setSmallIcon(R.drawable.ic_stat)
         .setContentTitle("نور الهدى")
         .setContentText(text)
         .setContentIntent(open)
         .setOngoing(true)
         .setCategory(Notification.CATEGORY_ALARM)
         .addAction(new Notification.Action.Builder(null, "إيقاف الأذان", stop).build());
        Notification n = b.build();
        try {
            // عند إطفاء الشاشة/الإنذار قد لا يحقّ بدء خدمة أمامية على أندرويد 12+.
            // لا يجوز أن يسقط التطبيق بسبب الإشعار، والصوت نفسه هو الأهم.
            if (Build.VERSION.SDK_INT >= 29)
                startForeground(42, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else
                startForeground(42, n);
        } catch (Exception e) { e.printStackTrace(); }

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // Created only when no lock is held in the field. Its 5-minute timeout (300000 ms) lets it
        // lapse by itself if completion never arrives.
        if (wl == null) { wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "nour:adhan"); wl.acquire(5 * 60 * 1000L); }

        // Frees any player from an earlier start, so a second trigger restarts the sound instead
        // of overlapping it.
        release();
        try {
            // تشغيل داخل خدمة أمامية وبصلاحية قناة الإنذار حتى يعمل الصوت عند إطفاء الشاشة.
            mp = MediaPlayer.create(this, R.raw.adhan,
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build(),
                    ((AudioManager) getSystemService(AUDIO_SERVICE)).generateAudioSessionId());
            float vol = getSharedPreferences(AdhanScheduler.PREFS, MODE_PRIVATE).getFloat("vol", 1.0f);
            mp.setVolume(vol, vol);
            // When the sound ends, stopAll removes the notification and stops the service.
            mp.setOnCompletionListener(m -> stopAll());
            mp.start();
        } catch (Exception e) { e.printStackTrace(); stopAll(); }
        return START_NOT_STICKY;
    }

    void release() {
        if (mp != null) { try { mp.stop(); } catch (Exception e) {} mp.release(); mp = null; }
    }
    void stopAll() {
        release();
        // wl is cleared even if the lock had already timed out, so the next start creates a fresh
        // one.
        if (wl != null && wl.isHeld()) wl.release(); wl = null;
        stopForeground(true); stopSelf();
    }
    /**
     * Frees the player and any still-held lock if the system destroys the service before stopAll
     * runs.
     */
    @Override public void onDestroy() { release(); if (wl != null && wl.isHeld()) wl.release(); super.onDestroy(); }
}
