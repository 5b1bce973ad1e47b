/*
 * Picks the earliest stored prayer time still in the future and arms it as an alarm clock that
 * delivers AdhanReceiver's broadcast, replacing any earlier alarm. The prayer list comes from the
 * "adhan" preferences written by AdhanPlugin.schedule. The chosen time and name are saved back as
 * nextT and nextN for status.
 */
package com.solranor.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

// يحسب الصلاة التالية من الأوقات المخزّنة ويجدولها دقيقًا بـ AlarmManager.
public class AdhanScheduler {
    static final String PREFS = "adhan";

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // يُجدول الإنذار القادم (أو يُلغيه إذا لا يوجد) ويحفظ معلوماته للعرض.
    static void scheduleNext(Context ctx) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(ctx, AdhanReceiver.class).setAction("com.solranor.app.ADHAN");
            // إلغاء أي إنذار سابق
            PendingIntent existing = PendingIntent.getBroadcast(ctx, 7, i,
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (existing != null) { am.cancel(existing); existing.cancel(); }

            JSONArray items = new JSONArray(prefs(ctx).getString("items", "[]"));
            long now = System.currentTimeMillis();
            long bestT = -1; String bestN = "";
            for (int j = 0; j < items.length(); j++) {
                JSONObject it = items.getJSONObject(j);
                long t = it.getLong("t");
                // Times within 500 ms of now are skipped, so a call made while an alarm is firing
                // moves on. Example: now=1000 with t=1200, 1400, 3000 picks 3000.
                if (t > now + 500 && (bestT < 0 || t < bestT)) { bestT = t; bestN = it.optString("n", ""); }
            }
            // With no future time the old alarm stays cancelled, and nextT and nextN keep their
            // previous values.
            if (bestT < 0) return;

            i.putExtra("name", bestN).putExtra("t", bestT);
            PendingIntent pi = PendingIntent.getBroadcast(ctx, 7, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // setAlarmClock: يوقظ الجهاز بدقة عالية، غير مؤجَّل، ويُظهر أيقونة المنبّه
            PendingIntent show = PendingIntent.getActivity(ctx, 8,
                    new Intent(ctx, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(bestT, show), pi);

            prefs(ctx).edit().putLong("nextT", bestT).putString("nextN", bestN).apply();
        } catch (Exception e) { e.printStackTrace(); }
    }
}
