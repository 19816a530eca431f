/*
 * Drives the DisplayRate plugin through the same androidBridge message path the web page uses, on
 * a Robolectric MainActivity, and checks what it does to system services and window attributes.
 * Each test launches the activity with MainActivityTest.launch and sends calls through call().
 * call() posts a message, runs the loopers until the answer has been evaluated back into the web
 * view, and returns the answer's data. The wifi-lock test also steps the activity lifecycle
 * between calls, because the lock depends both on the call and on the activity being resumed.
 */
package com.valtenia.colorrush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DisplayRatePluginTest {

    /**
     * Counts the calls made by one test instance, so each message carries a new callbackId and an
     * answer left over from an earlier call fails the id check.
     */
    private int calls;

    /** Posts to androidBridge what the game's JavaScript posts, and reads the answer the bridge evaluates. */
    private JSONObject call(MainActivity activity, String method, String options) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        String id = String.valueOf(++calls);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"DisplayRate\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
        // Plugin work may run on loopers other than the main one. Idling those first lets anything
        // they post to the main looper run in the next step, after which the answer has been
        // evaluated.
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle(); // CapacitorPlugins
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // The evaluated script wraps the answer in a single call, so the JSON between the first
        // '(' and the last ')' is that answer. optJSONObject below returns null when the answer
        // has no data.
        JSONObject answer = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        assertEquals(id, answer.getString("callbackId"));
        assertTrue(answer.getBoolean("success"));
        return answer.optJSONObject("data");
    }

    @Test
    public void lowLatencyNetHoldsTheWifiLockWhileWantedAndInFront() throws Exception {
        ActivityController<MainActivity> controller = MainActivityTest.launch();
        MainActivity activity = controller.get();
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        call(activity, "lowLatencyNet", "{\"on\":true}");
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        controller.pause();
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
        controller.resume();
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        call(activity, "lowLatencyNet", "{\"on\":false}");
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
        // A pause and resume after the lock was turned off must not take the lock again.
        controller.pause().resume();
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
        call(activity, "lowLatencyNet", "{\"on\":true}");
        // Destroying the activity while the lock is still wanted must also leave no lock held.
        controller.pause().stop().destroy();
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
    }

    @Test
    public void setPicksTheNearestRateAtTheCurrentResolution() throws Exception {
        MainActivity activity = MainActivityTest.launch().get();
        Display.Mode current = activity.getWindowManager().getDefaultDisplay().getMode();
        int width = current.getPhysicalWidth();
        int height = current.getPhysicalHeight();
        // Mode 13 offers 100 Hz but at double the resolution, so a 100 Hz request must skip it. It
        // must then take 90 Hz (10 away) over 120 Hz (20 away), while the window still records the
        // requested 100 as its preferred rate.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
            new Display.Mode(current.getModeId(), width, height, 60f), new Display.Mode(11, width, height, 90f),
            new Display.Mode(12, width, height, 120f), new Display.Mode(13, width * 2, height * 2, 100f));
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Both an explicit 0 and a missing hz must clear the preference back to 0. Each pass sets
        // 90 Hz first so that the clearing is actually seen.
        for (String systemRate : new String[] {"{\"hz\":0}", "{}"}) {
            assertEquals(90, call(activity, "set", "{\"hz\":100}").getDouble("hz"), 0);
            assertEquals(11, lp.preferredDisplayModeId);
            assertEquals(100f, lp.preferredRefreshRate, 0);

            assertEquals(0, call(activity, "set", systemRate).getDouble("hz"), 0);
            assertEquals(0, lp.preferredDisplayModeId);
            assertEquals(0f, lp.preferredRefreshRate, 0);
        }
    }

    @Test
    public void thermalAnswersTheDevicesStatusAndNoHeadroom() throws Exception {
        MainActivity activity = MainActivityTest.launch().get();
        shadowOf((PowerManager) activity.getSystemService(Context.POWER_SERVICE))
            .setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        JSONObject thermal = call(activity, "thermal", "{}");
        assertEquals(PowerManager.THERMAL_STATUS_SEVERE, thermal.getInt("status"));
        assertEquals(-1, thermal.getDouble("headroom"), 0);
    }
}
