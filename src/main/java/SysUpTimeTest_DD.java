/*
 * Builds the diagnosis rows for a server reboot. Rebooted_dd casts the given test to SysUpTimeTest
 * and splits its ddStrTicks on "~". When exactly two pieces come back, it adds them as one line
 * joined by fieldSep, then calls uploadResults with the remaining arguments.
 */
import java.util.StringTokenizer;

public class SysUpTimeTest_DD extends EgTest_DD {
	// Boolean representing the upload status
	boolean uploadStatus = false;

	// Constructor
	public SysUpTimeTest_DD (String var) {
		super (var);
	}

	//*** Diagnosis for server reboots

	public void Rebooted_dd (String blTime, String rootCause, String ts, String testName, 
			String scaleFactor, String specInfo, String extInfo, String metricName,
                        String ddName, String summary, EgTest test) {
		SysUpTimeTest sut = (SysUpTimeTest) test;

		// Parse rundata and fill in the rows in the archive
                if (sut.ddStrTicks != null)
                {
                    StringTokenizer strToken = new StringTokenizer (sut.ddStrTicks, "~");
                    // With any other token count no line is added, yet uploadResults still runs.
                    if (strToken.countTokens() == 2) {
                        String bootTime = strToken.nextToken ();
                        String dummy = strToken.nextToken ();
                        addLine (bootTime + fieldSep + dummy); 
                    }

                    uploadStatus = this.uploadResults (blTime, rootCause, testName, scaleFactor, 
			    specInfo, extInfo, metricName, ddName, summary);
                    if (uploadStatus == false)
			    return;
                }
	}
}
