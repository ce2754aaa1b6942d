package com.eg;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * Reads an ini file: [SECTION] lines, then key=value lines; lines starting with ';' or '#' are
 * comments. A missing file reads as empty.
 */
public class IniFile {
	private Hashtable sections = new Hashtable();

	public IniFile(String path) {
		LinkedHashMap section = null;
		try {
			BufferedReader in = new BufferedReader(new FileReader(path));
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				// Lines before the first section header are ignored.
				if (line.startsWith("[") && line.endsWith("]")) {
					section = new LinkedHashMap();
					// A repeated header starts a new map that replaces the earlier section's
					// values.
					sections.put(line.substring(1, line.length() - 1), section);
				} else if (section != null && line.indexOf('=') > 0 && !line.startsWith(";") && !line.startsWith("#")) {
					int eq = line.indexOf('=');
					// A repeated key keeps its first position but takes the last value.
					section.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
				}
			}
			in.close();
		} catch (Exception e) {
			// Sections read before an error are kept.
			System.out.println("IniFile: cannot read " + path + ": " + e);
		}
	}

	/** The value of key in section, "" when it is empty, null when it is absent. */
	public String getValue(String section, String key) {
		LinkedHashMap values = (LinkedHashMap) sections.get(section);
		return values == null ? null : (String) values.get(key);
	}

	/** The keys of a section, in the file's order. */
	public ArrayList getKeys(String section) {
		LinkedHashMap values = (LinkedHashMap) sections.get(section);
		return values == null ? new ArrayList() : new ArrayList(values.keySet());
	}
}
