/*
 * Copies each message string that JMSEgGenericTest kept into the EgTest_DD line buffer, then
 * uploadResults sends them under the row's naming fields and clears the buffer.
 */
import java.util.ArrayList;

/**
 * Uploads the newest messages that JMSEgGenericTest read from its queue, one line a message.
 */
public class JMSEgGenericTest_DD extends EgTest_DD {
	boolean uploadStatus = false;

	public JMSEgGenericTest_DD(String testName) {
		super(testName);
	}

	public void Recent_messages_dd(String methodName, String measureName, String targetHost, String reportingName, String portNo,
			String siteName, String info, String msmtHost, String msmtTime, String state, EgTest test) {
		ArrayList messages = ((JMSEgGenericTest) test).mqJMSDDArrayList;
		// With no messages nothing is uploaded, and uploadStatus keeps its earlier value.
		if (messages == null || messages.size() == 0)
			return;
		for (int i = 0; i < messages.size(); i++) {
			addLine((String) messages.get(i));
		}
		uploadStatus = uploadResults(methodName, measureName, reportingName, portNo, siteName, info, msmtHost, msmtTime, state);
	}
}
