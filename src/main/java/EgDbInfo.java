/**
 * The manager's database settings, as far as the agent uses them.
 */
public class EgDbInfo {

	/**
	 * Formats a value the way the database stores it. The agent keeps no database of its own, so
	 * the value is kept as it is.
	 */
	public static String formatValue(String value) {
		// EgConfigUtil.round uses this result only when it is non-blank, so returning the value
		// unchanged keeps the caller's own text.
		return value;
	}
}
