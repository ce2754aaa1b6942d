import com.egurkha.util.EgUtilities;

import java.util.ArrayList;

/**
 * Runs vmstat for SystemTest: "vmstat <period> <repeat>", with the settings of the last instance
 * made.
 */
public class RunVmstat {
	private static int repeat = 2;
	private static int period = 5;

	public RunVmstat(int repeat, int period) {
		// Both settings are static, so each new instance changes what every later runCmd call
		// runs.
		RunVmstat.repeat = repeat;
		RunVmstat.period = period;
	}

	/** vmstat's [stdout lines, stderr lines]. */
	public static ArrayList runCmd() {
		return EgUtilities.createInstance().getExecOutputLines("vmstat " + period + " " + repeat);
	}
}
