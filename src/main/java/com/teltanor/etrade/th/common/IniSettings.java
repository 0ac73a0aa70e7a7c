/*
 * Keeps INI-style settings in memory as ordered sections of ordered key and value pairs, loaded
 * from and saved back to one file path. load remembers the path, clears everything and parses the
 * file line by line. Getters read with a default, setters create sections when needed, and save
 * rewrites the whole file from memory. save uses the path stored by load, so load must be called
 * first.
 */
package com.teltanor.etrade.th.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Settings kept in an INI file: "[SECTION]" lines open a section, "key=value" lines fill it, and
 * lines starting with ';' or '#' are comments. A missing file reads as empty.
 */
public final class IniSettings {
    /**
     * LinkedHashMap at both levels keeps sections and keys in the order first seen, and save
     * writes them back in that same order.
     */
    private final Map<String, Map<String, String>> sections = new LinkedHashMap<String, Map<String, String>>();
    private String path;

    public void load(String path) {
        this.path = path;
        // Clearing comes before the existence check, so loading a missing file also drops any
        // values held from an earlier load.
        sections.clear();
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            try {
                Map<String, String> section = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith(";") || line.startsWith("#")) {
                        continue;
                    }
                    // Opening a section name already seen adds to the existing map rather than
                    // replacing it.
                    if (line.startsWith("[") && line.endsWith("]")) {
                        section = sectionOf(line.substring(1, line.length() - 1).trim());
                    } else if (section != null && line.indexOf('=') > 0) {
                        int eq = line.indexOf('=');
                        // A repeated key overwrites the earlier value, so the last line wins.
                        section.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            Logger.write("IniSettings: cannot read " + path + ": " + e, Logger.levelError);
        }
    }

    /**
     * Writes every section back to the file that load read.
     */
    public void save() {
        try {
            File file = new File(path);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            // Comment lines and blank lines read by load are not kept, so the written file holds
            // only sections and entries.
            Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            try {
                for (Map.Entry<String, Map<String, String>> section : sections.entrySet()) {
                    writer.write("[" + section.getKey() + "]\n");
                    for (Map.Entry<String, String> entry : section.getValue().entrySet()) {
                        writer.write(entry.getKey() + "=" + entry.getValue() + "\n");
                    }
                }
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            Logger.write("IniSettings: cannot write " + path + ": " + e, Logger.levelError);
        }
    }

    public String getValue(String section, String key, String defaultValue) {
        Map<String, String> values = sections.get(section);
        String value = values != null ? values.get(key) : null;
        return value != null ? value : defaultValue;
    }

    public String get(String section, String key, String defaultValue) {
        return getValue(section, key, defaultValue);
    }

    public String getString(String section, String key, String defaultValue) {
        return getValue(section, key, defaultValue);
    }

    public void setValue(String section, String key, String value) {
        sectionOf(section).put(key, value);
    }

    public void setString(String section, String key, String value) {
        setValue(section, key, value);
    }

    private Map<String, String> sectionOf(String name) {
        Map<String, String> section = sections.get(name);
        if (section == null) {
            section = new LinkedHashMap<String, String>();
            sections.put(name, section);
        }
        return section;
    }
}
