/*
 * Tests the settings store on real files in a temporary folder. Values set by section and key are
 * saved and then loaded back by a new instance, and a hand-written file with comment lines and
 * spaced entries is parsed. The rule gives each test its own folder, so nothing persists between
 * tests.
 */
package com.teltanor.etrade.th.common;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IniSettingsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void valuesWrittenAreReadBackBySection() throws Exception {
        // The test never creates the ExampleTrade subfolder, so load must cope with a missing file
        // and save must write the full path for the second instance to read.
        String path = new File(folder.getRoot(), "ExampleTrade/setting.ini").getPath();
        IniSettings settings = new IniSettings();
        settings.load(path);                       // no file yet: everything is the default
        assertEquals("false", settings.get("ROOT", "Debug", "false"));
        // setValue, setString, get, getValue and getString reach the same store, since Debug is
        // written with one and read with another.
        settings.setValue("ROOT", "Debug", "true");
        settings.setString("SERVER", "Server", "127.0.0.1,9000,A;127.0.0.1,9001,B");
        settings.setString("SERVER", "ServerIndex", "1");
        settings.save();

        IniSettings read = new IniSettings();
        read.load(path);
        assertEquals("true", read.get("ROOT", "Debug", "false"));
        assertEquals("127.0.0.1,9000,A;127.0.0.1,9001,B", read.getString("SERVER", "Server", ""));
        assertEquals("1", read.getValue("SERVER", "ServerIndex", "-1"));
        // Keys are kept per section: ServerIndex exists only under SERVER, so asking ROOT for it
        // gives the default.
        assertEquals("-1", read.getValue("ROOT", "ServerIndex", "-1"));
    }

    @Test
    public void handWrittenFileSkipsCommentsAndTrimsSpaces() throws Exception {
        File file = folder.newFile("setting.ini");
        FileWriter writer = new FileWriter(file);
        // Lines starting with ; or # are skipped, and spaces around key and value are trimmed, so
        // " Enable = true " reads as Enable=true. The same key in two sections keeps two separate
        // values.
        writer.write("; developer settings\n[ROOT]\n Enable = true \n# off\nFunctionMode=0\n[SERVER]\nEnable=false\n");
        writer.close();
        IniSettings settings = new IniSettings();
        settings.load(file.getPath());
        assertEquals("true", settings.get("ROOT", "Enable", "false"));
        assertEquals("0", settings.get("ROOT", "FunctionMode", "1"));
        assertEquals("false", settings.get("SERVER", "Enable", "true"));
    }
}
