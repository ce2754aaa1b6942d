import java.util.ArrayList;

/**
 * Uploads the processes behind a ZingJvmMemoryUsage row (Zing:Total, Zing:Contingency and
 * Zing:PausePrevention): pid, user, virt, res, shr, contingency, pause, psc and command a line.
 */
public class ZingJvmMemoryUsage_DD extends EgTest_DD {
	boolean uploadStatus = false;

	public ZingJvmMemoryUsage_DD(String testName) {
		super(testName);
	}

	public void Used_memory_dd(String methodName, String measureName, String targetHost, String reportingName, String portNo,
			String siteName, String info, String msmtHost, String msmtTime, String state, EgTest test) {
		// The first character of info is dropped before the name lookup; an empty info throws.
		ArrayList processes = ((ZingJvmMemoryUsage) test).getDDList(info.substring(1));
		// Nothing is uploaded when the object has no processes.
		if (processes == null || processes.size() == 0)
			return;
		for (int i = 0; i < processes.size(); i++) {
			ArrayList process = (ArrayList) processes.get(i);
			String line = (String) process.get(0);
			for (int k = 1; k < process.size(); k++) {
				// Fields are joined with fieldSep, pid first, in the order processResult built
				// them.
				line += fieldSep + process.get(k);
			}
			addLine(line);
		}
		// One upload covers all the lines added above.
		uploadStatus = uploadResults(methodName, measureName, reportingName, portNo, siteName, info, msmtHost, msmtTime, state);
	}
}
