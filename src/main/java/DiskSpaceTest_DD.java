/**
 * Uploads the details of DiskSpaceTest's automated clean-up of a drive, the row's info less its
 * "+": status, what was deleted, what could not be, the space freed, and the same of the run before.
 */
public class DiskSpaceTest_DD extends EgTest_DD {
	boolean uploadStatus = false;

	public DiskSpaceTest_DD(String testName) {
		super(testName);
	}

	public void Automation_status_dd(String methodName, String measureName, String targetHost, String reportingName, String portNo,
			String siteName, String info, String msmtHost, String msmtTime, String state, EgTest test) {
		// The cast fails for any test other than DiskSpaceTest.
		String details = (String) ((DiskSpaceTest) test).driveAutoClnDtls_DD.get(info.substring(1));
		// A row with no stored details uploads nothing and leaves uploadStatus as it was.
		if (details == null)
			return;
		addLine(details);
		uploadStatus = uploadResults(methodName, measureName, reportingName, portNo, siteName, info, msmtHost, msmtTime, state);
	}
}
