package com.eg;

import java.net.InetAddress;

/**
 * IPv6 address checks.
 */
public class IPV6Helper {

	/** Whether text is an IPv6 address literal (no name is looked up). */
	public static boolean validateIPV6(String text) {
		String address = text.indexOf('%') < 0 ? text : text.substring(0, text.indexOf('%'));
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
