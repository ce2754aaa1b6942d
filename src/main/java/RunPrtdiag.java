/**
 * Base of the tests that read Solaris' prtdiag (TemperatureTest, SystemFaultsTest); neither
 * computes a measure yet, so nothing runs prtdiag.
 */
public abstract class RunPrtdiag extends GenericTest {
	/**
	 * This constructor only passes the arguments on to GenericTest.
	 */
	public RunPrtdiag(String[] args) {
		super(args);
	}
}
