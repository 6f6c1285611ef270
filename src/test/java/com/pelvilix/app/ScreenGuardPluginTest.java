/*
 * Tests that ScreenGuard's setSecure sets FLAG_SECURE on the activity window when enabled is true
 * and clears it again.
 */
package com.pelvilix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenGuardPluginTest {
    @Test
    public void setSecureAddsAndClearsTheFlag() throws Exception {
        AppHost app = AppHost.start(AppHost.launcher());
        assertTrue(app.call("ScreenGuard", "setSecure", "{\"enabled\":true}").getBoolean("success"));
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE, secureFlag(app));
        // Options without enabled clear the flag, as enabled false would.
        app.call("ScreenGuard", "setSecure", "{}");
        assertEquals(0, secureFlag(app));
    }

    /**
     * Masks the window flags down to FLAG_SECURE, giving either that bit or 0.
     */
    private static int secureFlag(AppHost app) {
        return app.activity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE;
    }
}
