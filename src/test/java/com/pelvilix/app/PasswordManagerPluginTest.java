/*
 * Tests the PasswordManager plugin: two saves followed by a select return the later credential, an
 * empty password is refused, and select with nothing saved fails with a coded error.
 */
package com.pelvilix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasswordManagerPluginTest {
    @Test
    public void savedPasswordIsSelectedBack() throws Exception {
        AppHost app = AppHost.start(AppHost.launcher());
        assertTrue(app.call("PasswordManager", "save", "{\"username\":\"ana\",\"password\":\"first\"}").getBoolean("success"));
        // A second save under another username; select returns this one, not ana.
        assertTrue(app.call("PasswordManager", "save", "{\"username\":\"mia\",\"password\":\"s3cret\"}").getBoolean("success"));
        JSONObject selected = app.call("PasswordManager", "select", "{}").getJSONObject("data");
        assertEquals("mia", selected.getString("username"));
        assertEquals("s3cret", selected.getString("password"));
    }

    @Test
    public void emptyFieldsAndNothingSavedAreRejected() throws Exception {
        AppHost app = AppHost.start(AppHost.launcher());
        JSONObject blank = app.call("PasswordManager", "save", "{\"username\":\"mia\",\"password\":\"\"}");
        assertEquals("Username and password are required.", blank.getJSONObject("error").getString("message"));
        // Each test starts its own app, so nothing saved in the other test is visible here.
        JSONObject none = app.call("PasswordManager", "select", "{}").getJSONObject("error");
        assertEquals("Could not select a saved password.", none.getString("message"));
        // The error code carries the framework's no-credential type name.
        assertEquals("android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL", none.getString("code"));
    }
}
