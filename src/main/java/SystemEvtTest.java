/*
 * Declares a test whose computeMeasures adds nothing; the constructor takes its measure count from
 * the inherited measureCount and sets isNewDynamicInfoTest.
 */
import java.util.Hashtable;

public class SystemEvtTest extends GenericTest {

	// constructor for test
	public SystemEvtTest(String[] args) {
		super(args);

		setMeasureCount(measureCount);
                isNewDynamicInfoTest = true;
	}

	// no measures are computed here
	public void computeMeasures(Hashtable prevVals) {

		
	}

	public static void main(String[] args) {
		GenericTest test = new SystemEvtTest(args);
		test.computeMeasures(new Hashtable());
	}
}
