/*
 * Starts the app's Capacitor bridge activity. It runs the launch-time update preparation first,
 * then registers the native plugins the web layer calls, then lets the bridge start, and finally
 * styles the system bars.
 */
package com.pelvilix.app;

import android.graphics.Color;
import android.os.Bundle;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.pelvilix.app.ota.OtaManager;
import com.pelvilix.app.ota.OtaPlugin;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OtaManager.prepareOnLaunch(this);
        // Plugins are registered before super.onCreate() starts the bridge.
        registerPlugin(ScreenGuardPlugin.class);
        registerPlugin(ShareTargetPlugin.class);
        registerPlugin(PasswordManagerPlugin.class);
        registerPlugin(VynzoPushPlugin.class);
        registerPlugin(AppUpdatePlugin.class);
        registerPlugin(OtaPlugin.class);
        // Plugins must already be registered at this point, because the bridge created here loads
        // the registered plugin list.
        super.onCreate(savedInstanceState);
        styleSystemBars();
    }

    /**
     * Called after super.onCreate() so the bridge's views exist when the content background is
     * set; passing false to both light-appearance setters requests light icons on the status and
     * navigation bars.
     */
    private void styleSystemBars() {
        findViewById(android.R.id.content).setBackgroundColor(Color.parseColor("#0B0614"));
        WindowInsetsControllerCompat controller =
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        controller.setAppearanceLightStatusBars(false);
        controller.setAppearanceLightNavigationBars(false);
    }
}
