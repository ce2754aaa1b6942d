/*
 * Declares one dynamic-info measure over RunPrtdiag output but computes no values from it.
 */
import java.util.Hashtable;

public class TemperatureTest extends RunPrtdiag {
	public TemperatureTest(String args[]) {
		super(args);
		setMeasureCount(1);
		isDynamicInfoTest = true;
	}
	public void computeMeasures(Hashtable outputHash) {
	}
}
