package com.eg;

/**
 * The configuration of an agent's component ("agent"): its limits are in the default package's
 * EgConfigInfo.
 */
public class EgConfigInfo {
	private String component;

	/**
	 * Keeps only the component name.
	 */
	public EgConfigInfo(String component) {
		this.component = component;
	}
}
