/*
 * Decides whether fingerprint authentication can be used and runs one authentication per
 * JavaScript call. isSupported and authenticate share the same device check. authenticate also
 * needs a current activity and a cipher from the provider, then starts a Session on the UI thread.
 * The Session shows a dialog, starts the sensor with a crypto object over that cipher, and sends
 * the first outcome (success, cancel, unrecognised finger or sensor error) to one of the two
 * callbacks. It then stops the sensor and closes the dialog.
 */
package com.rnfingerprint;

import android.app.Activity;
import android.app.Dialog;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import javax.crypto.Cipher;

import fingerprint.FingerprintCipherProvider;
import fingerprint.FingerprintResources;
import fingerprint.LayoutResources;
import fingerprint.R;

/**
 * Bridge module "FingerprintAuth": tells JavaScript whether fingerprint authentication can be used
 * and authenticates behind the fingerprint dialog, with a crypto object over the cipher of
 * {@link FingerprintCipherProvider}. Errors reach the error callback as (message, code).
 */
public class FingerprintAuthModule extends ReactContextBaseJavaModule {
    /**
     * One provider serves the module, and each authenticate call asks it for a cipher.
     */
    private final FingerprintCipherProvider cipherProvider = new FingerprintCipherProvider();

    public FingerprintAuthModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    @NonNull
    public String getName() {
        return "FingerprintAuth";
    }

    /** Null when fingerprints can be used, otherwise the error code that says why not. */
    private String unavailableCode() {
        FingerprintManager manager = getReactApplicationContext().getSystemService(FingerprintManager.class);
        // A missing manager and absent hardware both count as NOT_SUPPORTED, while hardware with
        // no enrolled prints gives NOT_ENROLLED.
        if (manager == null || !manager.isHardwareDetected()) {
            return "NOT_SUPPORTED";
        }
        return manager.hasEnrolledFingerprints() ? null : "NOT_ENROLLED";
    }

    @ReactMethod
    public void isSupported(Callback errorCallback, Callback successCallback) {
        String code = unavailableCode();
        if (code == null) {
            // The success argument is always the fixed string "Fingerprint", never a result of the
            // check.
            successCallback.invoke("Fingerprint");
        } else {
            errorCallback.invoke("Fingerprint authentication is not available", code);
        }
    }

    @ReactMethod
    public void authenticate(String reason, ReadableMap config, Callback errorCallback, Callback successCallback) {
        Activity activity = getCurrentActivity();
        // Without an activity there is nowhere to show the dialog, so the device is not even
        // checked.
        String code = activity == null ? "NOT_AVAILABLE" : unavailableCode();
        // The cipher is only requested once the device has passed, and a null cipher from the
        // provider also ends the call below.
        Cipher cipher = code == null ? cipherProvider.getCipher() : null;
        if (cipher == null) {
            // When the device passed but no cipher came back, code is still null, so NOT_AVAILABLE
            // is reported in its place.
            errorCallback.invoke("Fingerprint authentication is not available", code == null ? "NOT_AVAILABLE" : code);
            return;
        }
        // The dialog must be built on the UI thread, and a new Session per call keeps each
        // request's answered flag separate.
        activity.runOnUiThread(() -> new Session(activity, errorCallback, successCallback).start(reason, config, cipher));
    }

    /** One authentication: its dialog, the sensor's answer and the one callback that it calls. */
    private static class Session extends FingerprintManager.AuthenticationCallback {
        private final Activity activity;
        private final Callback errorCallback;
        private final Callback successCallback;
        private final Dialog dialog;
        private final CancellationSignal signal = new CancellationSignal();
        /**
         * Set by the first answer, so later sensor callbacks or button clicks reach no callback.
         */
        private boolean answered;

        Session(Activity activity, Callback errorCallback, Callback successCallback) {
            this.activity = activity;
            this.errorCallback = errorCallback;
            this.successCallback = successCallback;
            this.dialog = new Dialog(activity);
        }

        void start(String reason, ReadableMap config, Cipher cipher) {
            dialog.setContentView(LayoutResources.layoutId);
            // The back key cannot close the dialog, so only the cancel button or the sensor ends
            // the session.
            dialog.setCancelable(false);
            setText(FingerprintResources.titleRes, config, "title", activity.getString(R.string.fingerprint_title));
            setText(FingerprintResources.subtitleRes, config, "subtitle", "");
            ((TextView) dialog.findViewById(FingerprintResources.descriptionRes)).setText(reason);
            setText(FingerprintResources.cancelButtonRes, config, "cancelText", activity.getString(R.string.fingerprint_cancel));
            dialog.findViewById(FingerprintResources.cancelButtonRes).setOnClickListener(
                    (View v) -> answer(errorCallback, "Authentication was canceled", "USER_CANCELED"));
            activity.getSystemService(FingerprintManager.class)
                    .authenticate(new FingerprintManager.CryptoObject(cipher), signal, 0, this, null);
            dialog.show();
        }

        private void setText(int id, ReadableMap config, String key, String fallback) {
            // A null config, a missing key or a null value all use the fallback; for example, a
            // config without "subtitle" leaves the subtitle empty.
            boolean given = config != null && config.hasKey(key) && !config.isNull(key);
            ((TextView) dialog.findViewById(id)).setText(given ? config.getString(key) : fallback);
        }

        private void answer(Callback callback, Object... args) {
            if (answered) {
                return;
            }
            answered = true;
            // Cancelling stops the sensor from listening after the outcome has been sent, and the
            // dialog closes before JavaScript hears the result.
            signal.cancel();
            dialog.dismiss();
            callback.invoke(args);
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            answer(successCallback, "Successfully authenticated.");
        }

        @Override
        public void onAuthenticationFailed() {
            // A single unrecognised finger ends the session here instead of letting the user try
            // again.
            answer(errorCallback, activity.getString(R.string.fingerprint_not_recognized), "AUTHENTICATION_FAILED");
        }

        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            // A null errString becomes the text "null" through String.valueOf.
            answer(errorCallback, String.valueOf(errString), "AUTHENTICATION_FAILED");
        }
    }
}
