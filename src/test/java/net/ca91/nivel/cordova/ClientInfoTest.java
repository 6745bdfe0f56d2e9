/*
 * Launches the app through Page and calls ClientInfo's getAppInfo as the web page would, then
 * reads the single OK result as a JSON object of app and device details. One test seeds the secure
 * Android ID and expects it back; the other leaves it unset and expects that key to be absent
 * while the other keys remain.
 */
package net.ca91.nivel.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClientInfoTest {

    @Test
    public void getAppInfoReturnsAppAndDeviceDetails() throws Exception {
        Page page = new Page();
        // As a device has one; set before Cordova first creates the plugin, which reads it then.
        Settings.Secure.putString(page.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");

        Page.Call call = page.exec("ClientInfo", "getAppInfo");

        // True means the plugin took the action; ok() then fails unless exactly one OK result
        // arrived.
        assertTrue(call.returned);
        JSONObject info = new JSONObject(call.ok());
        assertEquals("net.ca91.quixtv", info.getString("androidAppId"));
        assertEquals("net.ca91.quixtv", info.getString("nivelAppId"));
        assertEquals("35", info.getString("androidApiLevel"));
        assertEquals(Build.VERSION.RELEASE, info.getString("androidVersion"));
        assertEquals(Build.BRAND, info.getString("androidDeviceBrand"));
        assertEquals(Build.MODEL, info.getString("androidDeviceModel"));
        assertEquals("a1b2c3", info.getString("androidDeviceId"));
        assertEquals("22.7.0", info.getString("nivelAppVersion"));
        assertEquals(page.activity.getString(net.ca91.quixtv.R.string.app_product_name),
                info.getString("nivelAppProductName"));
    }

    @Test
    public void deviceWithoutIdGetsNoIdKey() throws Exception {
        JSONObject info = new JSONObject(new Page().exec("ClientInfo", "getAppInfo").ok());

        // Nothing seeded ANDROID_ID in this freshly launched app, so the key is left out entirely
        // rather than sent empty.
        assertFalse(info.has("androidDeviceId"));
        assertEquals("net.ca91.quixtv", info.getString("androidAppId"));
    }
}
