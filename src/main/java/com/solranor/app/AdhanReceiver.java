/*
 * Runs when the scheduled prayer alarm goes off. It starts AdhanService with the prayer name
 * unless the alarm arrived ten or more minutes late, and always arms the following prayer.
 */
package com.solranor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

// يُطلق عند حلول موعد الصلاة: يشغّل خدمة الأذان ثم يُجدول الصلاة التالية.
public class AdhanReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        try {
            if ("com.solranor.app.ADHAN".equals(intent.getAction())) {
                long t = intent.getLongExtra("t", 0);
                // نافذة أمان: لا أذان بعد ~10 د من الوقت (لمنع تنبيهات قديمة بعد التأخر)
                boolean stale = t != 0 && (System.currentTimeMillis() - t) >= 10 * 60 * 1000;
                if (!stale) {
                    Intent svc = new Intent(ctx, AdhanService.class)
                            .putExtra("name", intent.getStringExtra("name"));
                    if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(svc);
                    else ctx.startService(svc);
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
        // Placed outside the try, so a failure while starting the service still leaves the next
        // alarm armed.
        AdhanScheduler.scheduleNext(ctx); // التالي دائمًا حتى لو تم تخطّي الحالي
    }
}
