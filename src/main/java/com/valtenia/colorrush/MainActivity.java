package com.valtenia.colorrush;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    // Anti-flash au changement d'orientation : on bloque le dessin (onPreDraw
    // renvoie false) jusqu'à TURN_HOLD_MS après le changement, puis on laisse
    // dessiner la nouvelle orientation.
    private static final long TURN_HOLD_MS = 260;
    private ViewTreeObserver.OnPreDrawListener turnHold;
    private int lastOrientation =
            Configuration.ORIENTATION_UNDEFINED;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Enregistrer le plugin pont natif AVANT super.onCreate() : BridgeActivity
        // crée le bridge dans son onCreate(), et un plugin non encore enregistré
        // ne sera jamais chargé.
        registerPlugin(DisplayRatePlugin.class);
        super.onCreate(savedInstanceState);
        // Garde l'écran allumé tant que la fenêtre est visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Laisse le contenu atteindre les bords de l'écran.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // Android 9+ : le contenu s'étend dans l'encoche sur les bords courts.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            lp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        // Writes the cutout mode set on lp above back to the window.
        getWindow().setAttributes(lp);
        // Seeded here so a first configuration change without a rotation is ignored.
        lastOrientation = getResources().getConfiguration().orientation;
        hideSystemBars();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == lastOrientation) return; // densité/clavier : pas de transition
        lastOrientation = newConfig.orientation;
        final View root = getWindow().getDecorView();
        // A second rotation within the hold removes the pending listener, so only the newest
        // deadline applies.
        if (turnHold != null) {
            root.getViewTreeObserver().removeOnPreDrawListener(turnHold);
        }
        // uptimeMillis is monotonic, so a wall-clock change cannot shorten or stretch the hold.
        final long until = SystemClock.uptimeMillis() + TURN_HOLD_MS;
        turnHold = new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                // Bloque le dessin jusqu'à l'échéance, jamais au-delà.
                if (SystemClock.uptimeMillis() < until) return false;
                // Removed on the first pass past the deadline, so later frames draw normally.
                root.getViewTreeObserver().removeOnPreDrawListener(this);
                // Only clears the field if no newer hold has replaced this one since.
                if (turnHold == this) turnHold = null;
                return true;
            }
        };
        // Added after turnHold is assigned, so onPreDraw can compare itself with the field.
        root.getViewTreeObserver().addOnPreDrawListener(turnHold);
        // Si aucune frame n'est planifiée, force un redessin juste après l'échéance.
        root.postDelayed(() -> root.invalidate(), TURN_HOLD_MS + 20);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-cache les barres à chaque retour fenêtre (sinon, après un swipe révélé, elles restent affichées).
        if (hasFocus) hideSystemBars();
    }

    // Plein écran : masque les barres système ; un swipe les fait réapparaître temporairement.
    private void hideSystemBars() {
        WindowInsetsControllerCompat c =
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        c.hide(WindowInsetsCompat.Type.systemBars());
    }
}
