/*
 * Answers the JavaScript action getAppInfo with a JSON object describing the app package and the
 * Android device it runs on. Every value is read once in initialize, when Cordova starts the
 * plugin, and cached in fields. execute only copies those cached strings into a new JSONObject on
 * each call, so a later change is not seen until the plugin is initialized again.
 */
package net.ca91.nivel.cordova;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.lang.reflect.Field;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientInfo extends CordovaPlugin {

    /**
     * Cached package and device values, filled by initialize and read by execute; they stay null
     * until initialize has run.
     */
    private String androidAppId;
    private String androidApiLevel;
    private String androidDeviceId;
    private String androidVersion;
    private String androidDeviceBrand;
    private String androidDeviceModel;
    private String nivelAppVersion;
    private String nivelAppProductName;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Each getter uses the cordova field, which super.initialize sets, so these calls must
        // come after it.
        this.androidAppId = getAndroidAppId();
        this.androidApiLevel = getAndroidApiLevel();
        this.androidDeviceId = getAndroidDeviceId();
        this.androidVersion = getAndroidVersion();
        this.androidDeviceBrand = getAndroidDeviceBrand();
        this.androidDeviceModel = getAndroidDeviceModel();
        this.nivelAppVersion = getNivelAppVersion();
        this.nivelAppProductName = getNivelAppProductName();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if ("getAppInfo".equals(action)) {
            JSONObject obj = new JSONObject();
            obj.put("androidAppId", this.androidAppId);
            obj.put("androidApiLevel", this.androidApiLevel);
            obj.put("androidVersion", this.androidVersion);
            obj.put("androidDeviceId", this.androidDeviceId);
            obj.put("androidDeviceBrand", this.androidDeviceBrand);
            obj.put("androidDeviceModel", this.androidDeviceModel);
            // Filled from the same package name as androidAppId, so both keys always carry equal
            // values.
            obj.put("nivelAppId", this.androidAppId);
            obj.put("nivelAppVersion", this.nivelAppVersion);
            // The key is left out instead of being sent empty when the app defines no
            // app_product_name string resource.
            if (this.nivelAppProductName != null) {
                obj.put("nivelAppProductName", this.nivelAppProductName);
            }
            callbackContext.success(obj);
            return true;
        }
        // Returning false lets Cordova report the action as unknown to the caller.
        return false;
    }

    public String getAndroidAppId() {
        return cordova.getActivity().getPackageName();
    }

    public String getAndroidApiLevel() {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    public String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getAndroidDeviceId() {
        // Reads ANDROID_ID from Settings.Secure through the activity's content resolver.
        return Settings.Secure.getString(cordova.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getAndroidDeviceBrand() {
        return Build.BRAND;
    }

    public String getAndroidDeviceModel() {
        return Build.MODEL;
    }

    public String getNivelAppVersion() {
        try {
            String packageName = cordova.getActivity().getPackageName();
            // Flag 0 requests no extra package details; only versionName is used. A
            // NameNotFoundException for the app's own package is rethrown unchecked, so it
            // propagates out of initialize.
            return cordova.getActivity().getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public String getNivelAppProductName() {
        try {
            Context context = cordova.getActivity();
            // Finds the app's generated string resource class by reflection, e.g. package
            // com.example gives class com.example.R$string, then reads the static int id of
            // app_product_name and resolves it. A missing field yields null, making the product
            // name optional; a missing class or an inaccessible field is rethrown unchecked.
            Class<?> stringClass = Class.forName(context.getPackageName() + ".R$string");
            Field appProductNameField = stringClass.getField("app_product_name");
            return context.getResources().getString(appProductNameField.getInt(null));
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        } catch (NoSuchFieldException e) {
            return null;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

}
