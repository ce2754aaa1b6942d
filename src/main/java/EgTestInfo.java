/**
 * What the manager has set for the tests of a tester ("agent").
 */
public class EgTestInfo {
	private String tester;

	public EgTestInfo(String tester) {
		// The tester name is stored but changes no answer here.
		this.tester = tester;
	}

	/**
	 * Whether detailed diagnosis is off for a test. The manager sends no such setting to this
	 * agent, so it is on for every test.
	 */
	public boolean isDDDisabled(String entity) {
		return false;
	}
}
