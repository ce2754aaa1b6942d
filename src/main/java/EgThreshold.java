/**
 * The state of one measure of a row. Thresholds belong to the manager, which sends none to the
 * agent, so a state stays the default.
 */
public class EgThreshold {
	/**
	 * Every threshold that EgResultSet creates starts in this state.
	 */
	public String state = "NORMAL";
}
