package com.eg;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * String helpers.
 */
public class EgUtils {

	/** The tokens of s between the characters of delim (empty tokens dropped). */
	public static ArrayList egTokenizer(String s, String delim) {
		ArrayList tokens = new ArrayList();
		// Runs of delimiters give no empty token: "a,,b" with "," gives a and b. A null s throws.
		StringTokenizer st = new StringTokenizer(s, delim);
		while (st.hasMoreTokens()) {
			tokens.add(st.nextToken());
		}
		return tokens;
	}
}
