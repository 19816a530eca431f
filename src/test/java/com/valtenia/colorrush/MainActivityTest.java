/*
 * Checks how MainActivity starts under Robolectric: its bridge has the DisplayRate plugin and the
 * androidBridge interface, its window runs full screen with hidden bars, and it holds drawing for
 * a while only after a rotation. launch() is shared with DisplayRatePluginTest. Tests that change
 * the configuration use change() and uptimeAt() to move the qualifiers and the shadow clock,
 * because the rotation hold is timed by SystemClock uptime.
 */
package com.valtenia.colorrush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import com.getcapacitor.MessageHandler;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** MainActivity as Android launches it, on a device with a web view package (the bridge reads its version). */
    static ActivityController<MainActivity> launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start and resume to visible, so the returned
        // controller is ready for plugin calls and later lifecycle steps.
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
        assertFalse(controller.get().getWindow().decorFitsSystemWindows());
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
            lp.layoutInDisplayCutoutMode);
        WindowInsetsController bars = controller.get().getWindow().getInsetsController();
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());
        int systemBars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        assertEquals(0, bars.getRequestedVisibleTypes() & systemBars);

        // The bars must stay shown while the window lacks focus and be hidden again once focus
        // returns.
        bars.show(systemBars); // a swipe
        controller.windowFocusChanged(false);
        assertNotEquals(0, bars.getRequestedVisibleTypes() & systemBars);
        controller.windowFocusChanged(true);
        assertEquals(0, bars.getRequestedVisibleTypes() & systemBars);
    }

    @Test
    public void holdsDrawingForTurnHoldAfterARotationOnly() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        ViewTreeObserver observer = activity.getWindow().getDecorView().getViewTreeObserver();
        // A change that is not a rotation keeps the same activity and must not hold drawing.
        // dispatchOnPreDraw returns true when a listener cancels the draw.
        change(controller, "+keyshidden");
        assertSame(activity, controller.get());
        assertFalse(observer.dispatchOnPreDraw());

        // The hold starts while the change is dispatched, which takes the clock from 'before' to 'after'.
        long before = SystemClock.uptimeMillis();
        change(controller, "+land");
        assertSame(activity, controller.get());
        // 200 ms after the first rotation, drawing is still held.
        uptimeAt(before + 200);
        assertTrue(observer.dispatchOnPreDraw());
        before = SystemClock.uptimeMillis();
        // By now the clock is about 200 ms past the first rotation, so a hold that did not restart
        // would end well before before + 259. The checks at before + 259 and after + 260 show that
        // the hold restarted and ends between those two marks.
        long after = change(controller, "+port"); // a second rotation inside the first hold
        uptimeAt(before + 259);
        assertTrue(observer.dispatchOnPreDraw());
        uptimeAt(after + 260);
        assertFalse(observer.dispatchOnPreDraw());
    }

    private static long change(ActivityController<MainActivity> controller, String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        controller.configurationChange();
        return SystemClock.uptimeMillis();
    }

    private static void uptimeAt(long millis) {
        // Moves the shadow clock to an absolute uptime by advancing it by the difference; callers
        // only ever move it forward.
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis - SystemClock.uptimeMillis()));
    }
}
