import java.util.Hashtable;

/**
 * The measure count comes from the inherited field, but no measure is ever collected.
 */
class WinSvcStatusTest extends GenericTest {
	
	public WinSvcStatusTest(String args[]) {
		super(args);
		setMeasureCount(this.measureCount);
		isNewDynamicInfoTest = true;
	}

	public void computeMeasures(Hashtable perfHash) {
		// no measure collection needed for svc status test
	}
}
