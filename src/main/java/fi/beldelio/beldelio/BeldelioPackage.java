/*
 * Lists the native modules and view managers this package hands to React Native. Every module is
 * built with the same application context, and JavaScript finds each one by the name its getName
 * returns rather than by list position.
 */
package fi.beldelio.beldelio;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import fi.beldelio.beldelio.pdf.SHWPDFModule;
import fi.beldelio.beldelio.pdf.SHWPDFViewManager;

import java.util.ArrayList;
import java.util.List;

public class BeldelioPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();

        modules.add(new BeldelioAuthModule(reactContext));

        modules.add(new BeldelioCoreModule(reactContext));
        // Building the document picker here also registers it for activity results on this
        // context.
        modules.add(new BeldelioDocumentPickerModule(reactContext));
        modules.add(new BeldelioAssetModule(reactContext));

        modules.add(new SHWPDFModule(reactContext));

        modules.add(new SHWRNImageModule(reactContext));



        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        List<ViewManager> viewModules = new ArrayList<>();

        viewModules.add(new BeldelioViewManager(reactContext));

        viewModules.add(new SHWPDFViewManager());

        return viewModules;
    }
}
