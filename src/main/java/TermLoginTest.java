/*
 * Marks itself a new dynamic-info test and leaves computeMeasures empty, computing nothing from
 * results.
 */
import java.util.Hashtable;

  public class TermLoginTest extends GenericTest {
	public TermLoginTest(String InputArray[]) {
		super(InputArray);
		setMeasureCount(measureCount);
                isNewDynamicInfoTest = true;
	}
	public void computeMeasures(Hashtable testResults) {
	}
}
