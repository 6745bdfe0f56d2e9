/*
 * Launches the app through Page and checks that Cordova's plugin manager maps each of the three
 * service names to its plugin class, and that each plugin's execute returns false for an action it
 * does not know.
 */
package net.ca91.quixtv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.ca91.nivel.cordova.ClientInfo;
import net.ca91.nivel.cordova.OSMPManager;
import net.ca91.nivel.cordova.Page;
import net.ca91.nivel.cordova.SystemManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as Android does: Cordova reads config.xml and loads the three plugins. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithThePluginsFromConfigXml() {
        Page page = new Page();
        assertTrue(page.plugin("ClientInfo") instanceof ClientInfo);
        assertTrue(page.plugin("SystemManager") instanceof SystemManager);
        assertTrue(page.plugin("OSMPManager") instanceof OSMPManager);
    }

    @Test
    public void eachPluginLeavesAnUnknownActionToCordova() throws Exception {
        Page page = new Page();
        for (String service : new String[] {"ClientInfo", "SystemManager", "OSMPManager"}) {
            // False is what Cordova's PluginManager takes as an unknown action, answering the page
            // with its own error.
            assertFalse(service, page.exec(service, "noSuchAction").returned);
        }
    }
}
