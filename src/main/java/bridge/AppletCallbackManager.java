package bridge;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.selremex.pay.applet.AppletModule;
import com.syvonix.lib.applet.interfaces.FinCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Questions of running applets to the app's JavaScript: each goes out as EVENT_APPLET
 * {appletId, callbackId, message}, and JavaScript answers it with a JSON message
 * {callbackId, data} (with appletId when it comes through emitSuccess).
 */
public final class AppletCallbackManager {
    /**
     * Keyed "appletId/callbackId", so an answer reaches only a callback of the applet it names;
     * each entry is removed by its first answer.
     */
    private static final Map<String, FinCallback<String>> pending = new ConcurrentHashMap<>();

    private AppletCallbackManager() {
    }

    public static void request(String appletId, String message, FinCallback<String> callback) {
        String callbackId = UUID.randomUUID().toString();
        // Stored before the event goes out, so an answer cannot arrive ahead of its callback.
        pending.put(appletId + "/" + callbackId, callback);
        WritableMap event = Arguments.createMap();
        event.putString("appletId", appletId);
        event.putString("callbackId", callbackId);
        event.putString("message", message);
        AppletModule.emit(AppletModule.EVENT_APPLET, event);
    }

    /** Answers the applet's question that [message] names; false when none is waiting. */
    public static boolean handleCallback(String message, String appletId) {
        try {
            JSONObject answer = new JSONObject(message);
            // A missing callbackId reads as "", which never matches a stored key, since every
            // stored key ends in a UUID.
            FinCallback<String> callback = pending.remove(appletId + "/" + answer.optString("callbackId"));
            if (callback == null) {
                return false;
            }
            // A missing data field is passed on as "".
            callback.onSuccess(answer.optString("data"));
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /** An answer that names its applet itself. */
    public static boolean emitSuccess(String message) {
        try {
            return handleCallback(message, new JSONObject(message).optString("appletId"));
        } catch (JSONException e) {
            return false;
        }
    }
}
