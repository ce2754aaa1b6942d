/**
 * The settings of a tester ("agent": the agent's own).
 */
public class EgTesterInfo {
	private String tester;

	public EgTesterInfo(String tester) {
		this.tester = tester;
	}

	/** Joins the fields of a detailed diagnosis line. */
	public String getDDSeparator1() {
		// This differs from EgTest_DD's resultSep "#~#", so the two separators stay distinct.
		return "~!~";
	}
}
