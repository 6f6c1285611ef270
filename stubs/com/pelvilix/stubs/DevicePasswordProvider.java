/*
 * Stand-in for the device's password manager, the sign-in service that Credential Manager talks
 * to on a phone; that service is not rebuilt here. It keeps each saved password in the app's
 * private storage and, where a real password manager would let the user pick, hands back the one
 * saved last. The manifest declares it the way a provider library declares itself, and
 * androidx.credentials takes it on a device without a framework credential service.
 */
package com.pelvilix.stubs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePasswordRequest;
import androidx.credentials.CreatePasswordResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetPasswordOption;
import androidx.credentials.PasswordCredential;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import java.util.concurrent.Executor;

public final class DevicePasswordProvider implements CredentialProvider {
    private static final String LAST = "last";
    private final SharedPreferences saved;

    public DevicePasswordProvider(Context context) {
        saved = context.getSharedPreferences("stand_in_password_manager", Context.MODE_PRIVATE);
    }

    @Override
    public boolean isAvailableOnDevice() {
        return true;
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal signal,
            Executor executor, CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        if (!(request instanceof CreatePasswordRequest password)) {
            executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException("Only passwords are kept.")));
            return;
        }
        saved.edit().putString("password:" + password.getId(), password.getPassword())
            .putString(LAST, password.getId()).apply();
        executor.execute(() -> callback.onResult(new CreatePasswordResponse()));
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal signal,
            Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        String id = saved.getString(LAST, null);
        boolean wantsPassword = false;
        for (CredentialOption option : request.getCredentialOptions()) {
            wantsPassword |= option instanceof GetPasswordOption;
        }
        if (id == null || !wantsPassword) {
            executor.execute(() -> callback.onError(new NoCredentialException("No saved password.")));
            return;
        }
        PasswordCredential credential = new PasswordCredential(id, saved.getString("password:" + id, ""));
        executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal signal, Executor executor,
            CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onResult(null));
    }
}
