/*
 * Launches the app once and checks three things: the six named plugins are registered with the
 * bridge, the VynzoOta preferences hold 1 under binary, and the content view's background is
 * #0B0614.
 */
package com.pelvilix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchPreparesUpdatesRegistersPluginsAndStylesTheWindow() {
        AppHost app = AppHost.start(AppHost.launcher());
        for (String plugin : new String[] {"ScreenGuard", "ShareTarget", "PasswordManager", "VynzoPush", "AppUpdate", "Ota"}) {
            assertNotNull(plugin, app.bridge().getPlugin(plugin));
        }
        // getInt returns the default -1 only when nothing was stored, so 1 shows that the launch
        // wrote the value.
        assertEquals(1, app.activity().getSharedPreferences("VynzoOta", Context.MODE_PRIVATE).getInt("binary", -1));
        ColorDrawable background = (ColorDrawable) app.activity().findViewById(android.R.id.content).getBackground();
        assertEquals(Color.parseColor("#0B0614"), background.getColor());
    }
}
