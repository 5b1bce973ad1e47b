/*
 * Bridges the web layer to the native adhan code. schedule stores the day's prayer list and volume
 * in the shared "adhan" preferences, then asks AdhanScheduler to arm the next alarm. status
 * reports battery and notification permission state together with the stored next prayer. test and
 * stop drive AdhanService directly, and the two open methods only launch system settings screens.
 * They resolve the call even when no screen could be opened.
 */
package com.solranor.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;

// جسر JS ⇄ الأندرويد. يستقبل أوقات اليوم ويجدول الأذان.
// الصوت/الإشعار يُعالجان بالكامل داخل الأندرويد (خدمة) بعيدًا عن دورة حياة الـ WebView
// فيبقيان يعملان عند إغلاق التطبيق وإطفاء الشاشة.
@CapacitorPlugin(name = "Adhan")
public class AdhanPlugin extends Plugin {

    // يستقبل أوقات اليوم ومستوى الصوت ثم يُعيد جدولة الأذان.
    @PluginMethod
    public void schedule(PluginCall c) {
        try {
            JSONArray items = c.getArray("items");
            if (items == null) items = new JSONArray();
            // Volume defaults to 1.0 when absent and is stored as given, without clamping;
            // AdhanService later passes it straight to MediaPlayer.setVolume.
            double vol = c.getDouble("vol", 1.0);
            // نحفظ القائمة والمستوى ثم نُعيد حساب التالي.
            AdhanScheduler.prefs(getContext()).edit()
                    .putString("items", items.toString())
                    .putFloat("vol", (float) vol).apply();
            // apply() writes to disk later but updates the in-memory preferences at once, so
            // scheduleNext here already reads the new list.
            AdhanScheduler.scheduleNext(getContext());
            c.resolve(status());
        } catch (Exception e) { c.reject(e.getMessage()); }
    }

    /**
     * Shared by schedule and the status plugin method; nextT reads 0 and nextN empty until
     * scheduleNext has armed an alarm at least once.
     */
    JSObject status() {
        Context ctx = getContext();
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        boolean batOk = pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
        boolean notifOk = NotificationManagerCompat.from(ctx).areNotificationsEnabled();
        JSObject o = new JSObject();
        o.put("batteryOk", batOk);
        o.put("notifOk", notifOk);
        o.put("nextT", AdhanScheduler.prefs(ctx).getLong("nextT", 0));
        o.put("nextN", AdhanScheduler.prefs(ctx).getString("nextN", ""));
        return o;
    }

    @PluginMethod
    public void status(PluginCall c) { c.resolve(status()); }

    // تجربة فورية عبر نفس مسار الخدمة
    @PluginMethod
    public void test(PluginCall c) {
        Intent s = new Intent(getContext(), AdhanService.class).putExtra("test", true);
        // From API 26 a service started this way must be a foreground service, which is why
        // AdhanService calls startForeground soon after starting.
        if (Build.VERSION.SDK_INT >= 26) getContext().startForegroundService(s);
        else getContext().startService(s);
        c.resolve();
    }

    @PluginMethod
    public void stop(PluginCall c) {
        // The STOP action makes AdhanService tear down and return before it builds any
        // notification.
        getContext().startService(new Intent(getContext(), AdhanService.class).setAction("STOP"));
        c.resolve();
    }

    // فتح شاشة استثناء تحسين البطارية للنظام
    @PluginMethod
    public void openBattery(PluginCall c) {
        Context ctx = getContext();
        Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + ctx.getPackageName()));
        // If the per-app exemption dialog can't be launched, the general battery-optimization list
        // opens instead; a second failure is swallowed.
        try { getActivity().startActivity(i); }
        catch (Exception e) {
            try { getActivity().startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); }
            catch (Exception ignored) {}
        }
        c.resolve();
    }

    @PluginMethod
    public void openNotifSettings(PluginCall c) {
        Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
        try { getActivity().startActivity(i); } catch (Exception ignored) {}
        c.resolve();
    }
}
