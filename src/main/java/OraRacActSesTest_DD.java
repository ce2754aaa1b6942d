/*
 * Buffers with addLine each session line that OraRacActSesTest stored in ddHash for the row's
 * instance, then uploads them under the row's naming fields, clearing the buffer.
 */
import java.util.ArrayList;

/**
 * Uploads the sessions that OraRacActSesTest counted for an instance, the row's info less its "+".
 */
public class OraRacActSesTest_DD extends EgTest_DD {
	boolean uploadStatus = false;

	public OraRacActSesTest_DD(String testName) {
		super(testName);
	}

	public void Active_sessions_dd(String methodName, String measureName, String targetHost, String reportingName, String portNo,
			String siteName, String info, String msmtHost, String msmtTime, String state, EgTest test) {
		// Drops the first character of info before the lookup, so "+inst1" finds the key "inst1".
		ArrayList sessions = (ArrayList) ((OraRacActSesTest) test).ddHash.get(info.substring(1));
		if (sessions == null || sessions.size() == 0)
			return;
		for (int i = 0; i < sessions.size(); i++) {
			addLine((String) sessions.get(i));
		}
		uploadStatus = uploadResults(methodName, measureName, reportingName, portNo, siteName, info, msmtHost, msmtTime, state);
	}
}
