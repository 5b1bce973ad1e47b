/*
 * Starts the Capacitor activity and swaps in LiveClient as the WebView client. It asks for
 * notification permission on API 33+ and arms the next adhan alarm on every launch.
 */
package com.solranor.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // سجّل إضافة الأذان الأصلية عند الإقلاع
        registerPlugin(AdhanPlugin.class);
        // The plugin has to be registered before this call, which builds the bridge and its
        // plugins; the bridge field used next exists only after it.
        super.onCreate(savedInstanceState);
        // خدّم index.html من الشبكة (مع كاش كاحتياطي) ↔ التطبيق يستلم تحديثات النشر الجديدة فورًا.
        try { bridge.setWebViewClient(new LiveClient(bridge, this)); } catch (Throwable ignored) {}
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.POST_NOTIFICATIONS }, 11); // طلب صريح (أندرويد 13+)
            }
        }
        // نضمن جدولة الأذان عند فتح التطبيق (من الجهة الأندرويد، بمعزل عن الـ WebView)
        AdhanScheduler.scheduleNext(this);
    }
}
