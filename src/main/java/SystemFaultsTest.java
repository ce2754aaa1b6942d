import java.util.Hashtable;

public class SystemFaultsTest extends RunPrtdiag {

	// constructor for test
	public SystemFaultsTest(String[] args) {
		// Only the measure count and the dynamic-info flag are set; computeMeasures adds nothing.
		super(args);

		// create one measure
		setMeasureCount(1);
                isDynamicInfoTest = true;
	}

	// no measures are computed here
	public void computeMeasures(Hashtable prevVals) {
	}
}
