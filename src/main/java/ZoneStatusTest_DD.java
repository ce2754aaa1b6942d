/*
 * Builds the detailed-diagnosis lines for the zone status measures from the lists that
 * ZoneStatusTest.parse left on the test object passed in as obj. Each *_dd method casts that
 * object, turns one list into rows through getZoneInfo, joins each row's name, IP address and OS
 * with fieldSep, hands the lines to addLine and then calls uploadResults. Running_zones_dd also
 * resolves a DNS host name. When its list is empty it still uploads a placeholder line, while the
 * other methods return without uploading.
 */
import java.util.ArrayList;

/**
 * 
 * The class <code>ZoneStatusTest_DD</code> builds the detailed diagnosis
 * lines for the zone status measures.
 */
public class ZoneStatusTest_DD extends EgTest_DD {
	/**
	 * Reassigned by every *_dd call; the cast throws ClassCastException if obj is not a
	 * ZoneStatusTest.
	 */
	private ZoneStatusTest testObj = null;

	/**
	 * Result of the most recent uploadResults call; the methods return the same way whatever its
	 * value.
	 */
	boolean uploadStatus = false;

	public ZoneStatusTest_DD(String fileName) {
		super(fileName);

		return;
	}

	/**
	 * Reports every zone from the last successful poll, using the copy of the full list that parse
	 * keeps in registeredZonesLst.
	 */
	public void Registered_guests_dd(String testId, String departmentId,
			String groupId, String test, String date, String hostId,
			String params, String key, String server, String propFile, EgTest obj) {
		testObj = (ZoneStatusTest) obj;
		ArrayList info = getZoneInfo(testObj.registeredZonesLst);
		
		
		// With no zones nothing is added and nothing is uploaded for this measure.
		if (info == null || info.size() == 0) {
			System.out
					.println("[ZoneStatusTest_DD] output of  registeredZonesInfo object is null");
			return;
		}
		
		for (int size = 0; size < info.size(); size++) {
			
			ArrayList temp = (ArrayList) info.get(size);
			String registeredZonesDD = "";
			String zoneName = (String) temp.get(0);
			String zoneState = (String) temp.get(1);
			String OSName = (String) temp.get(2);
			String IPAddress = (String) temp.get(3);

			// Row fields are read by position from getZoneInfo, which stores OS before IP, while
			// the line puts the IP address second and the OS third.
			registeredZonesDD = zoneName + fieldSep + IPAddress + fieldSep
					+ OSName;
			System.out.println("[ZoneStatusTest_DD] " + "registeredZonesDD "
					+ registeredZonesDD);
			addLine(registeredZonesDD);

		}
		try {

			// Exceptions from the upload are printed and logged to the error file, not rethrown,
			// so the caller sees a normal return.
			uploadStatus = uploadResults(testId, departmentId, test,
					date, hostId, params, key, server, propFile);
			if (uploadStatus == true)
				return;
			else
				return;
		} catch (Exception e) {
			e.printStackTrace();
			logToErrorFile("Error", "Exception while uploading");
			return;
		}
	}

	/**
	 * Same line layout as the other methods plus a fourth field holding the host name resolved
	 * from the zone's IP address.
	 */
	public void Running_zones_dd(String testId, String departmentId,
			String groupId, String test, String date, String hostId,
			String params, String key, String server, String propFile, EgTest obj) {
		testObj = (ZoneStatusTest) obj;
		ArrayList info = getZoneInfo(testObj.no_of_running_zones);
		String registeredZonesDD = "";
		
		if (info != null && info.size() != 0)
		{
		for (int size = 0; size < info.size(); size++) {
			
			ArrayList temp = (ArrayList) info.get(size);
			String zoneName = (String) temp.get(0);
			String zoneState = (String) temp.get(1);
			String OSName = (String) temp.get(2);
			String IPAddress = (String) temp.get(3);
			String hostName = getDNSHostName(IPAddress);
			// A failed lookup yields null, shown as "-" so the fourth column is never missing.
			if (hostName == null)
				hostName = "-";
			registeredZonesDD = zoneName + fieldSep + IPAddress + fieldSep + OSName+fieldSep+hostName;
			System.out.println("[ZoneStatusTest_DD] " + "addNewMeasureForDD "
					+ registeredZonesDD);
			addLine(registeredZonesDD);
		}
		}
		else
		{
			// With no running zones a placeholder line of three fields, the middle one "@", is
			// still added, so this measure is uploaded even when the list is empty.
			registeredZonesDD = "" + fieldSep
			+ "@" + fieldSep + "";
			addLine(registeredZonesDD);
		}
		try {

			uploadStatus = uploadResults(testId, departmentId, test,
					date, hostId, params, key, server, propFile);
			if (uploadStatus == true)
				return;
			else
				return;
		} catch (Exception e) {
			e.printStackTrace();
			logToErrorFile("Error", "Exception while uploading");
			return;
		}
	}

	/**
	 * Lists the zones that parse counted as added; the list is empty after any poll without a pure
	 * gain, the first poll included.
	 */
	public void Added_guests_dd(String testId, String departmentId,
			String groupId, String test, String date, String hostId,
			String params, String key, String server, String propFile, EgTest obj) {
		testObj = (ZoneStatusTest) obj;
		ArrayList info = getZoneInfo(testObj.addedZonesLst);
		

		if (info == null || info.size() == 0) {
			System.out
					.println("[ZoneStatusTest_DD] output of  addedZnsInfo object is null");
			return;
		}
		String addNewMeasureForDD = "";

		for (int size = 0; size < info.size(); size++) {

			ArrayList temp = (ArrayList) info.get(size);
			String zoneName = (String) temp.get(0);
			String zoneState = (String) temp.get(1);
			String OSName = (String) temp.get(2);
			String IPAddress = (String) temp.get(3);

			addNewMeasureForDD = zoneName + fieldSep + IPAddress + fieldSep
					+ OSName;
			System.out.println("[ZoneStatusTest_DD] " + "addNewMeasureForDD "
					+ addNewMeasureForDD);
			addLine(addNewMeasureForDD);
		}
		try {

			uploadStatus = uploadResults(testId, departmentId, test,
					date, hostId, params, key, server, propFile);
			if (uploadStatus == true)
				return;
			else
				return;
		} catch (Exception e) {
			e.printStackTrace();
			logToErrorFile("Error", "Exception while uploading");
			return;
		}
	}

	/**
	 * Lists the zones parse counted as removed; their details come from the previous poll's Zones
	 * objects, since these zones are gone from the current list.
	 */
	public void Removed_guests_dd(String testId, String departmentId,
			String groupId, String test, String date, String hostId,
			String params, String key, String server, String propFile, EgTest obj) {
		testObj = (ZoneStatusTest) obj;
		ArrayList info = getZoneInfo(testObj.removedZonesLst);
		

		if (info == null || info.size() == 0) {
			System.out
					.println("[ZoneStatusTest_DD] output of  removedZnsInfo object is null");
			return;
		}
		
		for (int size = 0; size < info.size(); size++) {
			
			ArrayList temp = (ArrayList) info.get(size);
			String addMeasureForDD = "";
			String zoneName = (String) temp.get(0);
			String zoneState = (String) temp.get(1);
			String OSName = (String) temp.get(2);
			String IPAddress = (String) temp.get(3);

			addMeasureForDD = zoneName + fieldSep + IPAddress + fieldSep
					+ OSName;
			System.out.println("[ZoneStatusTest_DD] " + "addNewMeasureForDD "
					+ addMeasureForDD);
			addLine(addMeasureForDD);

		}

		try {

			uploadStatus = uploadResults(testId, departmentId, test,
					date, hostId, params, key, server, propFile);
			if (uploadStatus == true)
				return;
			else
				return;
		} catch (Exception e) {
			e.printStackTrace();
			logToErrorFile("Error", "Exception while uploading");
			return;
		}
	}

	/**
	 * Reads the zones whose trimmed status was exactly "configured" in the last successful poll;
	 * Installed_zones_dd does the same for "installed".
	 */
	public void Configured_zones_dd(String testId, String departmentId,
			String groupId, String test, String date, String hostId,
			String params, String key, String server, String propFile, EgTest obj) {
		testObj = (ZoneStatusTest) obj;
		ArrayList info = getZoneInfo(testObj.no_of_configured_zones);
		

		if (info == null || info.size() == 0) {
			System.out
					.println("[ZoneStatusTest_DD] output of  configuredZnsInfo object is null");
			return;
		}
		
		for (int size = 0; size < info.size(); size++) {
			
			ArrayList temp = (ArrayList) info.get(size);
			String addMeasureForDD = "";
			String zoneName = (String) temp.get(0);
			String zoneState = (String) temp.get(1);
			String OSName = (String) temp.get(2);
			String IPAddress = (String) temp.get(3);

			addMeasureForDD = zoneName + fieldSep + IPAddress + fieldSep
					+ OSName;
			System.out.println("[ZoneStatusTest_DD] " + "addNewMeasureForDD "
					+ addMeasureForDD);
			addLine(addMeasureForDD);
		}

		try {

			uploadStatus = uploadResults(testId, departmentId, test,
					date, hostId, params, key, server, propFile);
			if (uploadStatus == true)
				return;
			else
				return;
		} catch (Exception e) {
			e.printStackTrace();
			logToErrorFile("Error", "Exception while uploading");
			return;
		}

	}

	public void Installed_zones_dd(String testId, String departmentId,
			String groupId, String test, String date, String hostId,
			String params, String key, String server, String propFile,
			EgTest obj) {
		testObj = (ZoneStatusTest) obj;
		ArrayList info = getZoneInfo(testObj.no_of_installed_zones);
		
		if (info == null || info.size() == 0) {
			System.out
					.println("[ZoneStatusTest_DD] output of  installedZnsInfo object is null");
			return;
		}
		
		for (int size = 0; size < info.size(); size++) {
			
			ArrayList temp = (ArrayList) info.get(size);
			String addMeasureForDD = "";
			String zoneName = (String) temp.get(0);
			String zoneState = (String) temp.get(1);
			String OSName = (String) temp.get(2);
			String IPAddress = (String) temp.get(3);

			addMeasureForDD = zoneName + fieldSep + IPAddress + fieldSep
					+ OSName;
			System.out.println("[ZoneStatusTest_DD] " + "addNewMeasureForDD "
					+ addMeasureForDD);
			addLine(addMeasureForDD);
		}

		try {

			uploadStatus = uploadResults(testId, departmentId, test,
					date, hostId, params, key, server, propFile);
			if (uploadStatus == true)
				return;
			else
				return;
		} catch (Exception e) {
			e.printStackTrace();
			logToErrorFile("Error", "Exception while uploading");
			return;
		}

	}

	/**
	 * Turns Zones objects into four-element rows in the fixed order name, status, OS name, IP
	 * address; every caller reads by index, so reordering here changes all lines. Null or empty
	 * input returns null rather than an empty list.
	 */
	public ArrayList getZoneInfo(ArrayList outList) {
		ArrayList server = null;
		if (outList == null || outList.size() == 0) {
			System.out.println("[ZoneStatusTest_DD] output of  out object is null");
			return null;
		}

		server = new ArrayList();
		for (int i = 0; i < outList.size(); i++) {
			ArrayList list = new ArrayList();
			Zones temp = (Zones) outList.get(i);
			list.add(temp.getZoneName());
			list.add(temp.getStatus());
			list.add(temp.getOsName());
			list.add(temp.getIpAddress());
			server.add(list);
		}
		return server;

	}

}
