package com.eg;

import java.net.InetAddress;

/**
 * IPv4 and IPv6 address checks.
 */
public class IPV6Helper {

	/** Whether text is a dotted IPv4 address. */
	public static boolean validateIPV4(String text) {
		// Limit -1 keeps trailing empty parts, so "1.2.3." has four parts and fails the digit
		// check.
		String[] parts = text.split("\\.", -1);
		if (parts.length != 4) {
			return false;
		}
		for (int i = 0; i < 4; i++) {
			// One to three digits, at most 255; leading zeros pass, as in "010".
			if (!parts[i].matches("[0-9]{1,3}") || Integer.parseInt(parts[i]) > 255) {
				return false;
			}
		}
		return true;
	}

	/** The address that a host name resolves to, or null. */
	public static String getValidIPForHostName(String host) {
		try {
			return InetAddress.getByName(host).getHostAddress();
		} catch (Exception e) {
			return null;
		}
	}

	/** Whether text is an IPv6 address literal (no name is looked up). */
	public static boolean validateIPV6(String text) {
		// The zone id after '%' is left out of the character check but kept for getByName.
		String address = text.indexOf('%') < 0 ? text : text.substring(0, text.indexOf('%'));
		// Only hex digits, colons and dots get through, so getByName parses a literal and looks up
		// no name.
		if (address.indexOf(':') < 0 || !address.matches("[0-9A-Fa-f:.]+")) {
			return false;
		}
		try {
			InetAddress.getByName(text);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
