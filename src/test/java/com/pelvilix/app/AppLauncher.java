/*
 * The app's start for a person at a terminal (not part of the test suite; the README runs it with
 * mvn test -Dtest=AppLauncher): launches MainActivity under Robolectric as the home screen does,
 * prints the plugins the bridge registered and the folder it serves, then posts each web-layer
 * call of the file named by -Dcalls (one {"pluginId","methodName","options"} object a line) and
 * prints each reply and event that the bridge sends back.
 */
package com.pelvilix.app;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        AppHost app = AppHost.start(AppHost.launcher());
        Map<String, ?> plugins = ReflectionHelpers.getField(app.bridge(), "plugins");
        System.out.println("Plugins: " + new TreeSet<>(plugins.keySet()));
        System.out.println("Serving: " + app.bridge().getServerBasePath());
        String file = System.getProperty("calls");
        if (file == null || file.isEmpty()) return;
        for (String line : Files.readAllLines(Path.of(file))) {
            if (line.isBlank()) continue;
            JSONObject call = new JSONObject(line);
            JSONObject options = call.optJSONObject("options");
            String id = app.post(call.getString("pluginId"), call.getString("methodName"),
                options == null ? "{}" : options.toString());
            System.out.println("-> " + id + " " + line);
            Thread.sleep(2_000);
            for (JSONObject message : app.drain()) System.out.println("<- " + message);
        }
    }
}
