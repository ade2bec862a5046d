/*
 * Robolectric tests that point the system property runtime.customize.path at temporary list files
 * and check what Customization reads from them: bare lines are features, lines starting with # are
 * skipped, and key=value lines give props. They also check that a changed path refreshes both
 * lookups, that a list under /flexrom/etc is also consulted, and how SystemInfo reads its flags.
 */
package com.galdador.android.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galdador.muse.util.FeatureOptions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CustomizationTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /**
     * Writes the text to a new file in the rule's folder, which is removed after each test.
     */
    private File list(String name, String text) throws Exception {
        File file = mTemp.newFile(name);
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    @Test
    public void featuresAndPropsComeFromTheListFiles() throws Exception {
        // The list mixes a commented feature, a plain feature, a prop with a space in its key, and
        // a line with two equals signs.
        File first = list("first.lst", "#COMMENTED\nENABLE_PRIVATE_ALBUM\nmy key = on!\nx=1=2\n");
        File second = list("second.lst", "");
        ShadowSystemProperties.override("runtime.customize.path", first.getPath());
        assertTrue(FeatureOptions.OPTION_ENABLE_FEATURE);
        assertTrue(Customization.hasFeature("ENABLE_PRIVATE_ALBUM"));
        assertFalse(Customization.hasFeature("COMMENTED"));
        // The key "my key" is expected to be read as "mykey", and its value " on!" is expected to
        // come back as "on".
        assertEquals("on", Customization.getProp("mykey", "off"));
        // A line with two equals signs gives no prop, so the default comes back.
        assertEquals("def", Customization.getProp("x", "def"));
        assertEquals("def", Customization.getProp("missing", "def"));

        // a changed path drops the cached answers of both lookups, whichever sees it first
        ShadowSystemProperties.override("runtime.customize.path", second.getPath());
        assertEquals("off", Customization.getProp("mykey", "off"));
        ShadowSystemProperties.override("runtime.customize.path", list("third.lst", "OTHER\nmykey=3\n").getPath());
        assertFalse(Customization.hasFeature("ENABLE_PRIVATE_ALBUM"));
        assertTrue(Customization.hasFeature("OTHER"));
        assertEquals("3", Customization.getProp("mykey", "off"));
    }

    @Test
    public void theFlexromListIsConsultedSecond() throws Exception {
        File flexrom = new File("/flexrom/etc/customization.lst");
        // Remembers whether this test made the folder, so cleanup removes only what the test
        // created.
        boolean created = !flexrom.getParentFile().exists();
        flexrom.getParentFile().mkdirs();
        try {
            Files.write(flexrom.toPath(), "FLEX_ONLY\n".getBytes());
            // An empty list at the given path leaves the feature to be found only in the
            // /flexrom/etc list.
            ShadowSystemProperties.override("runtime.customize.path", list("empty.lst", "").getPath());
            assertTrue(Customization.hasFeature("FLEX_ONLY"));
        } finally {
            flexrom.delete();
            if (created) {
                flexrom.getParentFile().delete();
                flexrom.getParentFile().getParentFile().delete();
            }
        }
    }

    @Test
    public void systemInfoFlagsAreTrueOnlyForEnabled() {
        ShadowSystemProperties.override("ro.config.nomodem", "ENABLED");
        ShadowSystemProperties.override("ro.config.datamodem", "enabled");
        // Upper-case ENABLED turns a flag on and lower-case enabled does not; unset properties
        // leave the flag false and the baseband "unknown".
        assertTrue(SystemInfo.IS_NO_MODEM);
        assertFalse(SystemInfo.IS_DATA_MODEM);
        assertFalse(SystemInfo.IS_SHELL_MODE);
        assertEquals("unknown", SystemInfo.BASEBAND);
    }
}
