/*
 * React Native package that adds no view managers and one native module, a FingerprintAuthModule
 * bound to the supplied application context.
 */
package fingerprint;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.rnfingerprint.FingerprintAuthModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FingerprintPackage implements ReactPackage {


    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        // Each call builds a new module instance for the context it is given.
        modules.add(new FingerprintAuthModule(reactContext));
        return modules;
    }
}
