package com.solranor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity in Robolectric and calls the "Adhan" plugin as native-bridge.js does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    final Application ctx = RuntimeEnvironment.getApplication();
    MainActivity activity;

    @Before public void webViewPackage() {
        // the device's part: Robolectric has no WebView package installed
        PackageInfo p = new PackageInfo();
        p.packageName = "com.google.android.webview";
        p.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(p);
    }

    MainActivity launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    /** Runs the plugin thread and the main looper until both are idle. */
    static void settle() {
        for (Looper l : ShadowLooper.getAllLoopers()) if (l != Looper.getMainLooper()) shadowOf(l).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Posts the call through the "androidBridge" interface and returns the answer's data. */
    JSONObject call(String method, String options) throws Exception {
        ShadowWebView web = shadowOf(activity.getBridge().getWebView());
        ((MessageHandler) web.getJavascriptInterface("androidBridge")).postMessage("{\"callbackId\":\"" + method
                + "\",\"pluginId\":\"Adhan\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        settle();
        String js = web.getLastEvaluatedJavascript();
        JSONObject answer = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        if (!answer.getBoolean("success") || !method.equals(answer.getString("callbackId")))
            throw new AssertionError(js);
        return answer.optJSONObject("data");
    }
}
