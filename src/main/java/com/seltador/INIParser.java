/*
 * Reads the whole file in the constructor into ordered maps of sections, each holding trimmed keys
 * and values; the getters only look those maps up, returning null for an unknown section or key.
 */
package com.seltador;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/*
 * Reader of the [section] / key=value lines of an .ini file
 */
public class INIParser {
	private final Map<String, Map<String, String>> sections = new LinkedHashMap<String, Map<String, String>>();

	public INIParser(String path) throws FileNotFoundException, IOException {
		try (BufferedReader br = new BufferedReader(new FileReader(path))) {
			Map<String, String> section = null;
			String line;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				// A repeated header replaces the earlier section's map, and lines before the first
				// header are ignored.
				if (line.startsWith("[") && line.endsWith("]")) {
					section = new LinkedHashMap<String, String>();
					sections.put(line.substring(1, line.length() - 1).trim(), section);
				} else if (section != null && line.contains("=") && !line.startsWith(";") && !line.startsWith("#")) {
					int eq = line.indexOf('=');
					section.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
				}
			}
		}
	}

	public Iterator getKeys(String section) {
		Map<String, String> keys = sections.get(section);
		return keys == null ? null : keys.keySet().iterator();
	}

	public String getString(String section, String key) {
		Map<String, String> keys = sections.get(section);
		return keys == null ? null : keys.get(key);
	}
}
