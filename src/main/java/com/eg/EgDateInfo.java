package com.eg;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The agent's dates.
 */
public class EgDateInfo {

	/** Now, as "yyyy-MM-dd HH:mm:ss". */
	public String egetDate() {
		// A new formatter on each call, in the JVM's default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** Now, in milliseconds since 1970-01-01 00:00 UTC. */
	public long egetUTCDate(boolean flag) {
		// The flag does not change the result.
		return System.currentTimeMillis();
	}
}
