/*
 * Uploads the text that NsLookupTest captured for one host as detail lines of a measure. Both
 * methods take the host as testkey without its first character and fetch the matching entry from
 * the test's Dnsdd or Lookupdd map. They add that entry as a line when it is present, then call
 * uploadResults.
 */
import java.util.Hashtable;

public class NsLookupTest_DD extends EgTest_DD {
	boolean uploadStatus = false;
	private NsLookupTest sensor = null;

	public NsLookupTest_DD(String monitorName) {
		super(monitorName);
	}

	public void DNSServeravaliability_dd(String devname, String devtype, String unitname, String montype,
				String testName, String classname, String testkey, String minval, String majval, String critval,
					EgTest testObject)  {
			try {
				sensor = (NsLookupTest) testObject;
				// An empty testkey throws here; that, or a testObject that is not an NsLookupTest,
				// ends in the catch block and is only logged.
				String hostKey = testkey.substring(1, testkey.length());

				Hashtable hshDns = sensor.Dnsdd;
				if(hshDns == null)
					return;

				String line = (String)hshDns.get(hostKey);
				System.out.println("[NsLookupTest_DD].Ldev_status_dd() addLine value ==> "+line);
				if (line != null)
					addLine(line);

				// The upload runs even when the map holds no line for this host.
				uploadStatus = uploadResults(devname, devtype, montype, testName, classname, testkey, minval, majval, critval);
				if(uploadStatus==true)
			 	return;
			} catch (Exception e) {
				logToErrorFile("[NsLookupTest_DD].OperStatus_dd()","Exception while uploading "+e.toString());
			}
	}


	public void Lookupsuccessful_dd(String devname, String devtype, String unitname, String montype,
			String testName, String classname, String testkey, String minval, String majval, String critval,
				EgTest testObject)  {
		try {
			sensor = (NsLookupTest) testObject;
			String hostKey = testkey.substring(1, testkey.length());

			Hashtable hshLookup = sensor.Lookupdd;
			if(hshLookup == null)
				return;

			String line = (String)hshLookup.get(hostKey);
			System.out.println("[NsLookupTest_DD].Ldev_status_dd() addLine value ==> "+line);
			if (line != null)
				addLine(line);

			uploadStatus = uploadResults(devname, devtype, montype, testName, classname, testkey, minval, majval, critval);
			if(uploadStatus==true)
		 	return;
		} catch (Exception e) {
			logToErrorFile("[NsLookupTest_DD].OperStatus_dd()","Exception while uploading "+e.toString());
		}

	}
}
