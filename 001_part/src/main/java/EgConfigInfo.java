/**
 * The agent's configuration constants.
 */
public class EgConfigInfo {
	public static long msecPerMin = 60000;
	public static long msecPerHour = 3600000;
}
