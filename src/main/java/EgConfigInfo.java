/**
 * The agent's configuration constants, and the web adapter's limits: the most sites, aliases of a
 * site and transactions of a site that it counts.
 */
public class EgConfigInfo {
	/**
	 * Milliseconds per minute and per hour; the web limits are per instance.
	 */
	public static long msecPerMin = 60000;
	public static long msecPerHour = 3600000;
	public int maxNumWebSites = 64;
	public int maxAliasSites = 16;
	public int maxCategories = 32;
}
