/*
 * Converts any object to a React Native bridge value in two passes: Gson first serializes it to a
 * JSON tree, then convert walks that tree recursively, turning objects into WritableMaps, arrays
 * into WritableArrays and primitives into Boolean, Double or String. put and push then place each
 * converted child into its parent by checking which of these kinds it is.
 */
package convert;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.syvonix.lib.applet.modules.common.GsonKt;

import java.util.Map;

/** Turns runtime objects into values that cross RN's bridge: maps, arrays and plain values. */
public final class BridgeConverter {
    private BridgeConverter() {
    }

    /**
     * Example: a map of "n" to 3 and "tags" to listOf("a") comes back as a WritableMap {n: 3.0,
     * tags: ["a"]}; a null value gives null.
     */
    public static Object toBridgeValue(Object value) {
        return convert(GsonKt.getGson().toJsonTree(value));
    }

    private static Object convert(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            // Every JSON number becomes a Double, so an Int field 7 arrives in JS as 7.0.
            return primitive.isBoolean() ? primitive.getAsBoolean()
                    : primitive.isNumber() ? primitive.getAsDouble() : primitive.getAsString();
        }
        if (element.isJsonArray()) {
            WritableArray array = Arguments.createArray();
            for (JsonElement item : element.getAsJsonArray()) {
                push(array, convert(item));
            }
            return array;
        }
        // Not null, primitive or array, so the element is a JSON object.
        WritableMap map = Arguments.createMap();
        for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
            put(map, entry.getKey(), convert(entry.getValue()));
        }
        return map;
    }

    private static void put(WritableMap map, String key, Object value) {
        if (value == null) {
            map.putNull(key);
        } else if (value instanceof Boolean) {
            map.putBoolean(key, (Boolean) value);
        } else if (value instanceof Double) {
            map.putDouble(key, (Double) value);
        } else if (value instanceof String) {
            map.putString(key, (String) value);
        } else if (value instanceof WritableArray) {
            map.putArray(key, (WritableArray) value);
        } else {
            // convert returns only null, Boolean, Double, String, WritableArray or WritableMap, so
            // the value left here is a map.
            map.putMap(key, (WritableMap) value);
        }
    }

    private static void push(WritableArray array, Object value) {
        if (value == null) {
            array.pushNull();
        } else if (value instanceof Boolean) {
            array.pushBoolean((Boolean) value);
        } else if (value instanceof Double) {
            array.pushDouble((Double) value);
        } else if (value instanceof String) {
            array.pushString((String) value);
        } else if (value instanceof WritableArray) {
            array.pushArray((WritableArray) value);
        } else {
            array.pushMap((WritableMap) value);
        }
    }
}
