package com.valtenia.colorrush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import com.getcapacitor.MessageHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The device's part: a web view package, whose version the bridge reads at start. */
    @Before
    public void installWebView() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    /** MainActivity as Android launches it. */
    static ActivityController<MainActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @Test
    public void startsTheBridgeWithDisplayRate() {
        MainActivity activity = launch().get();
        assertTrue(activity.getBridge().getPlugin("DisplayRate").getInstance() instanceof DisplayRatePlugin);
        assertTrue(shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge")
            instanceof MessageHandler);
    }

    @Test
    public void runsFullScreenAndHidesTheBarsAgainOnFocus() {
        ActivityController<MainActivity> controller = launch();
        WindowManager.LayoutParams lp = controller.get().getWindow().getAttributes();
        assertTrue((lp.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
            lp.layoutInDisplayCutoutMode);
        WindowInsetsController bars = controller.get().getWindow().getInsetsController();
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());
        int systemBars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        assertEquals(0, bars.getRequestedVisibleTypes() & systemBars);

        bars.show(systemBars); // a swipe
        controller.windowFocusChanged(false);
        assertNotEquals(0, bars.getRequestedVisibleTypes() & systemBars);
        controller.windowFocusChanged(true);
        assertEquals(0, bars.getRequestedVisibleTypes() & systemBars);
    }
}
