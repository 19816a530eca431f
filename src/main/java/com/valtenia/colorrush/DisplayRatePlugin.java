package com.valtenia.colorrush;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.view.Display;
import android.view.WindowManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * ColorRush native layer : tout ce qu'on ne peut pas faire en JS pur.
 *
 *  - lowLatencyNet({on}) : verrou wifi basse latence pendant le jeu. Coupé en
 *    pause/destruction, réarmé au retour si demandé.
 *  - set({hz})           : fidélité d'affichage (mode le plus proche en Hz, "device hz").
 *  - thermal()           : statut (API 29) + headroom (API 30).
 */
@CapacitorPlugin(name = "DisplayRate")
public class DisplayRatePlugin extends Plugin {

    /** Dernière demande d'état du WifiLock : on la ré-applique au retour premier plan. */
    private boolean playNetWanted = false;
    private WifiManager.WifiLock playNet;

    @PluginMethod
    public void lowLatencyNet(PluginCall call) {
        // Stored before applying, so a failed acquire is still retried at each resume.
        playNetWanted = call.getBoolean("on", false);
        applyPlayNet(playNetWanted);
        call.resolve();
    }

    private void applyPlayNet(boolean on) {
        try {
            if (on) {
                if (playNet == null) {
                    WifiManager wm = (WifiManager) getContext().getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                    if (wm == null) return;
                    // Faible latence sur Android 10+, haute performance sinon.
                    int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                        : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
                    playNet = wm.createWifiLock(mode, "ColorRush:play");
                    // Not reference counted, so one release() drops the lock however many times
                    // acquire() ran. Pause and destroy therefore never leave it held.
                    playNet.setReferenceCounted(false);
                }
                if (!playNet.isHeld()) playNet.acquire();
            } else if (playNet != null && playNet.isHeld()) {
                playNet.release();
            }
        } catch (RuntimeException ignored) {
            // WifiManager absent / lock refusé : le jeu tourne quand même, juste sans.
        }
    }

    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        // Releases without clearing playNetWanted; handleOnResume re-acquires from it.
        applyPlayNet(false);
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        if (playNetWanted) applyPlayNet(true);
    }

    @Override
    protected void handleOnDestroy() {
        super.handleOnDestroy();
        applyPlayNet(false);
    }

    @PluginMethod
    public void set(PluginCall call) {
        final float hz = call.getFloat("hz", 0f);
        // Window attributes are changed on the UI thread, and the call only resolves there, after
        // setAttributes.
        getActivity().runOnUiThread(() -> {
            WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
            float applied = 0f;
            if (hz <= 0f) {
                // 0 rend la main au système.
                lp.preferredDisplayModeId = 0;
                lp.preferredRefreshRate = 0f;
            } else {
                Display d = getActivity().getWindowManager().getDefaultDisplay();
                Display.Mode cur = d.getMode();
                // Le mode le plus proche en Hz à résolution égale.
                Display.Mode best = null;
                for (Display.Mode m : d.getSupportedModes()) {
                    // Only modes at the current physical resolution count, so changing the rate
                    // never changes the resolution.
                    if (m.getPhysicalWidth() != cur.getPhysicalWidth()
                            || m.getPhysicalHeight() != cur.getPhysicalHeight()) continue;
                    // A strict less-than keeps the first listed mode on a tie. With hz 100 and
                    // modes 60, 90 and 120, the 90 Hz mode wins (gap 10 against 20).
                    if (best == null
                            || Math.abs(m.getRefreshRate() - hz) < Math.abs(best.getRefreshRate() - hz)) {
                        best = m;
                    }
                }
                if (best != null) {
                    lp.preferredDisplayModeId = best.getModeId();
                    applied = best.getRefreshRate();
                }
                lp.preferredRefreshRate = hz; // conseil plus doux
            }
            getActivity().getWindow().setAttributes(lp);

            JSObject out = new JSObject();
            // Reports the chosen mode's rate, not the request. It is 0 when hz is 0 or less, or
            // when no mode shares the current resolution.
            out.put("hz", applied);
            call.resolve(out);
        });
    }

    @PluginMethod
    public void thermal(PluginCall call) {
        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // -1 stays in the result when the service is missing or the API level is too low.
        int status = -1;
        float headroom = -1f;
        if (pm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            status = pm.getCurrentThermalStatus();   // 0 none · 1 light · 2 moderate ...
        }
        if (pm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Prévision à ~10 s : 1.0 = seuil de throttling, <1 = marge, NaN = non dispo.
            float h = pm.getThermalHeadroom(10);
            if (!Float.isNaN(h)) headroom = h;
        }
        JSObject out = new JSObject();
        out.put("status", status);
        out.put("headroom", headroom);
        call.resolve(out);
    }
}
