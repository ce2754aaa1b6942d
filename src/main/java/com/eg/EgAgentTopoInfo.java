package com.eg;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The web topology the manager sets for the agent, kept in <EG_HOME>/agent/config/eg_topology.ini:
 * server.<name>:<port>=<site>,<site>... (the web sites of a server), site.<site>.aliases=,
 * site.<site>.transactions= (comma lists) and site.<site>.pattern.<transaction>=<URL pattern>.
 */
public class EgAgentTopoInfo {
	private File file;
	private Properties topology = new Properties();
	private long loaded;

	public EgAgentTopoInfo(String who) {
		// The EG_HOME system property wins over the environment variable; /opt/egurkha is used
		// when neither is set.
		String home = System.getProperty("EG_HOME", System.getenv("EG_HOME") != null ? System.getenv("EG_HOME") : "/opt/egurkha");
		file = new File(home, "agent/config/eg_topology.ini");
		load();
	}

	private void load() {
		// The timestamp is taken before reading, so a change made during the read shows up at the
		// next check. A missing file gives 0 and an empty topology.
		loaded = file.lastModified();
		// A new table on each load, so keys removed from the file disappear; a failed read leaves
		// it empty.
		topology = new Properties();
		try {
			FileInputStream in = new FileInputStream(file);
			topology.load(in);
			in.close();
		} catch (Exception e) {
			System.out.println("EgAgentTopoInfo: cannot read " + file + ": " + e);
		}
	}

	/** Whether the topology changed since this object last read it; it reads it again then. */
	public synchronized boolean checkForUpdate() {
		// Any different timestamp, older or newer, causes a reload.
		if (file.lastModified() == loaded) {
			return false;
		}
		load();
		return true;
	}

	public long lastModified() {
		return loaded;
	}

	/** Every site of every server. */
	public String[] getWebSites() {
		String all = "";
		for (Object key : topology.keySet()) {
			if (key.toString().startsWith("server.")) {
				// The leading comma makes an empty token that list drops; a site listed under two
				// servers appears twice.
				all += "," + topology.getProperty(key.toString());
			}
		}
		return list(all);
	}

	/** The sites of a server, "name:port"; empty when it has none. */
	public String[] getWebSitesForServer(String server) {
		return list(topology.getProperty("server." + server));
	}

	public String[] getSiteAlias(String site) {
		return list(topology.getProperty("site." + site + ".aliases"));
	}

	public String[] getTransactionsForWebSite(String site) {
		return list(topology.getProperty("site." + site + ".transactions"));
	}

	public String getPatternForTransaction(String site, String transaction) {
		return topology.getProperty("site." + site + ".pattern." + transaction);
	}

	private static String[] list(String commaList) {
		if (commaList == null) {
			return new String[0];
		}
		// Commas and spaces both split, so "a, b" gives a and b; a null value gives an empty
		// array.
		StringTokenizer st = new StringTokenizer(commaList, ", ");
		String[] items = new String[st.countTokens()];
		for (int i = 0; i < items.length; i++) {
			items[i] = st.nextToken();
		}
		return items;
	}
}
