/*
 * Declares ten measures as dynamic info, but computeMeasures collects nothing.
 */
import java.util.Hashtable;

public class WinProcessTest extends GenericTest {

	public WinProcessTest(String[] arrayOfString) {
		super(arrayOfString);
		setMeasureCount(10);
		isDynamicInfoTest = true;
	}

	public void computeMeasures(Hashtable perfHash) {
	}
	
}
