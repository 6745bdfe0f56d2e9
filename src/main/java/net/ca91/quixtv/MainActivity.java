package net.ca91.quixtv;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's activity: Cordova reads res/xml/config.xml, which registers the plugins, and loads
 * the page.
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
