/*
 * Connects the Android Credential Manager to the web layer through two bridge calls: save stores a
 * username and password pair, and select lets the user pick a saved password and returns it. Each
 * call creates its own CredentialManager and runs the request asynchronously against the current
 * activity. The result arrives on the main thread, where the PluginCall is resolved or rejected.
 */
package com.pelvilix.app;

import android.os.CancellationSignal;

import androidx.core.content.ContextCompat;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePasswordRequest;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetPasswordOption;
import androidx.credentials.PasswordCredential;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "PasswordManager")
public class PasswordManagerPlugin extends Plugin {
    @PluginMethod
    public void save(PluginCall call) {
        String username = call.getString("username");
        String password = call.getString("password");
        // Empty or missing fields are rejected before any system UI opens, so the user never sees
        // a save prompt for a blank value.
        if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
            call.reject("Username and password are required.");
            return;
        }
        CredentialManager manager = CredentialManager.create(getContext());
        // The activity is passed because the system sheet is shown over it, and the main executor
        // means call.resolve and call.reject run on the UI thread.
        manager.createCredentialAsync(
            getActivity(),
            new CreatePasswordRequest(username, password),
            new CancellationSignal(),
            ContextCompat.getMainExecutor(getActivity()),
            new CredentialManagerCallback<>() {
                @Override
                public void onResult(CreateCredentialResponse result) {
                    call.resolve();
                }

                @Override
                public void onError(CreateCredentialException error) {
                    // The exception's type string becomes the reject code, so the web side
                    // receives a distinct code for each kind of failure.
                    call.reject("Password was not saved by the password manager.", error.getType());
                }
            });
    }

    @PluginMethod
    public void select(PluginCall call) {
        // The request holds only a GetPasswordOption, but the response type is still checked below
        // before fields are read.
        GetCredentialRequest request = new GetCredentialRequest.Builder()
            .addCredentialOption(new GetPasswordOption())
            .build();
        CredentialManager manager = CredentialManager.create(getContext());
        manager.getCredentialAsync(
            getActivity(),
            request,
            new CancellationSignal(),
            ContextCompat.getMainExecutor(getActivity()),
            new CredentialManagerCallback<>() {
                @Override
                public void onResult(GetCredentialResponse result) {
                    // The pattern binds credential only for a PasswordCredential; any other
                    // credential type rejects instead of resolving with empty fields.
                    if (!(result.getCredential() instanceof PasswordCredential credential)) {
                        call.reject("The selected credential is not a password.");
                        return;
                    }
                    JSObject value = new JSObject();
                    // getId() returns the username the password was stored under, which save
                    // passes as the first CreatePasswordRequest argument.
                    value.put("username", credential.getId());
                    value.put("password", credential.getPassword());
                    call.resolve(value);
                }

                @Override
                public void onError(GetCredentialException error) {
                    // As in save, the failure type is sent as the reject code.
                    call.reject("Could not select a saved password.", error.getType());
                }
            });
    }
}
