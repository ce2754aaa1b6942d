/*
 * Supplies detailed diagnosis for the process-count measure of OraProcessTest.
 * Num_procs_running_dd looks up the detail lines that the test collected for the process name
 * taken from infoName, adds each one with addLine and uploads them with the event's details.
 */
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class OraProcessTest_DD extends EgTest_DD {
	boolean uploadStatus = false;
	
	
	public OraProcessTest_DD(String testname) {
		super(testname);
	}
	public void Num_procs_running_dd (String  custName,
									String  instName,
									String  testName,
									String  entityName,
									String  heartBeat,
									String  startTime,
									String  infoName,
									String  endTime,
									String  summary,
									String  severity,
									EgTest egTest){
		
		// egTest must be an OraProcessTest; with no collected details the method returns without
		// uploading.
		Hashtable ddProcessHash = ((OraProcessTest)egTest).ddProcessHash;
		
		if(ddProcessHash == null ||ddProcessHash.size() == 0)
			return;
		
		// the process name follows the first "+" of the info name
		StringTokenizer st = new StringTokenizer(infoName, "+");
		
		String punchKey = "";
		// The second "+"-separated token is the lookup key: an infoName of "a+b" gives "b".
		if (st.countTokens() > 0){
			punchKey = st.nextToken();
			punchKey = st.nextToken();
		}
		
		ArrayList aHashList = new ArrayList();
		aHashList = (ArrayList)ddProcessHash.get(punchKey);
		// A name with no recorded lines uploads nothing.
		if(aHashList == null || aHashList.size() == 0)
			return;
		for (int cnt=0; cnt <  aHashList.size(); cnt++){
			 addLine((String)aHashList.get(cnt));
		}
        // An upload exception is printed and logged; it is not passed on to the caller.
        try {
            uploadStatus = uploadResults (	 
											custName,
											instName,
											entityName,
											heartBeat,
											startTime,
											infoName,
											endTime,
											summary,
											severity
											);
			if(uploadStatus){
			}else{
			}
		} catch (Exception e) {
			e.printStackTrace();
			logToErrorFile ("Error", "Exception while uploading from OraProcessTest_DD");
		}
	}
}
