/*
 * Tracks the zones reported by the shared ZoneMonitor and turns each poll into six measures: zones
 * added and removed since the last poll, total zones, and the number in running, configured and
 * installed state. computeMeasures has the monitor refresh its names and passes the zone list to
 * parse. parse compares the current names with the names kept from the previous poll in prevObj.
 * It also leaves the matching Zones objects in package fields that ZoneStatusTest_DD reads, so the
 * detail builders must run after parse for the same poll.
 */
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The class <code>ZoneStatusTest</code> verify the zone status.
 */
public class ZoneStatusTest extends GenericTest {

    /**
     * Holds the running Zones objects, not a number; the measure is the list's size, and
     * ZoneStatusTest_DD lists its members, as it does for the configured and installed lists.
     */
    ArrayList no_of_running_zones = null;

    ArrayList no_of_configured_zones = null;

    ArrayList no_of_installed_zones = null;

    ArrayList addedZonesLst = null;

    ArrayList removedZonesLst = null;

    ArrayList registeredZonesLst = null;
    
    /**
     * Zone names from the last successful parse; while null or empty there is no baseline, so
     * added and removed are both reported as 0.
     */
    ArrayList prevObj = null;

    ArrayList curObj = null;

    String strName = null;

    /**
     * Despite its name it keeps the Zones objects of the last successful parse, because a removed
     * zone no longer appears in the current list.
     */
    ArrayList prevZoneNames = null;
    
    ZoneHelper znh = ZoneHelper.getInstance();
    ZoneMonitor zoneMon = null;
    
    public static final String RUNNING = "running";

    public static final String INSTALLED = "installed";

    public static final String CONFIGURED = "configured";
    
    public String prefix = "sudo";

    /**
     * The ZoneStatusTest constructor.
     * 
     * @param objArgs
     *            java.lang.String[]
     */
    public ZoneStatusTest(String[] objArgs) {
        super(objArgs);
        // 6, These many measures computed and added by the test.
        setMeasureCount(6);
        // A non-empty connect_using parameter replaces the default "sudo" prefix handed to
        // ZoneMonitor.
        String connc = getValueForParam("connect_using");
		if(connc != null && connc.length()>0) {
			prefix = connc;
		}
		zoneMon = ZoneMonitor.getInstance(prefix);
    }

    /**
     * This method computes measures collected at an instance of time.
     * 
     * @param previousMeasure
     *            Hashtable
     */
    public void computeMeasures(Hashtable previousMeasure) {
        
        zoneMon.findZoneNames();
        parse(zoneMon.getAllZoneList());
    }
    /**
     * Empties the detail lists but keeps prevObj and prevZoneNames, so change detection carries on
     * across this call.
     */
    public void freeTest()
    {
    	registeredZonesLst = new ArrayList();
        no_of_running_zones = new ArrayList();
        addedZonesLst = new ArrayList();
        removedZonesLst = new ArrayList();
        no_of_configured_zones = new ArrayList();
        no_of_installed_zones = new ArrayList();
    }
    
    private ArrayList getZonesNames( ArrayList zoneList)
    {
    	int size = zoneList.size();
    	ArrayList names = new ArrayList();
    	for(int i=0;i<size;i++)
    	{
    		Zones z = (Zones) zoneList.get(i);
    		names.add(z.getZoneName());
    	}
    	return names;
    }

    public Hashtable parse(ArrayList outList) {
        int added = 0, removed = 0;
        ArrayList buffer = new ArrayList();
        addedZonesLst = new ArrayList();
        removedZonesLst = new ArrayList();
        registeredZonesLst = new ArrayList();
        // On a missing or empty list no measure is added and the baseline stays as it was, so the
        // next good poll is compared with the last good one; the three status lists also keep
        // their earlier contents.
        if (outList == null || outList.size() == 0) {
            System.out.println("[ZoneStatusTest] output of  out object is null");
            return null;
        }

        curObj = getZonesNames(outList);
        no_of_running_zones = getZoneCount(outList, RUNNING);
        no_of_configured_zones = getZoneCount(outList, CONFIGURED);
        no_of_installed_zones = getZoneCount(outList, INSTALLED);
        if (outList != null)
            registeredZonesLst = (ArrayList) outList.clone();
        if (prevObj == null || prevObj.size() == 0) {
            added = 0;
            removed = 0;
        } else {
            // Only a pure gain or a pure loss is counted: prev [a,b] to current [a,b,c] gives
            // added 1; prev [a,b,c] to [a] gives removed 2; prev [a,b] to [a,c] fits neither
            // branch and both stay 0. Equal lists take this branch and add nothing.
            if (curObj.containsAll(prevObj)) {
                // previous list is part of the current one: zones were added
                int size = curObj.size();
                for (int i = 0; i < size; i++) {
                    strName = (String) curObj.get(i);
                    if (!prevObj.contains(strName)) {
                        added++;

                        // Every current zone with that name is copied, so duplicate names give
                        // duplicate detail rows.
                        for (int j = 0; j < outList.size(); j++) {
                            Zones temp = (Zones) outList.get(j);
                            if (temp.getZoneName().toString().equals(strName))
                                addedZonesLst.add(temp);
                        }
                    }
                }
            } else if (prevObj.containsAll(curObj)) {
                // current list is part of the previous one: zones were removed
                int size = prevObj.size();
                for (int i = 0; i < size; i++) {
                    strName = (String) prevObj.get(i);
                    if (!curObj.contains(strName)) {
                        removed++;

                        for (int j = 0; j < prevZoneNames.size(); j++) {
                            Zones temp = (Zones) prevZoneNames.get(j);
                            if (temp.getZoneName().toString().equals(strName))
                                removedZonesLst.add(temp);
                        }
                    }
                }
            }
        }
        // This order fixes the measure order and must match setMeasureCount(6): added, removed,
        // total, running, configured, installed.
        buffer.add(new Double(added));
        buffer.add(new Double(removed));
        buffer.add(new Double(outList.size()));
        buffer.add(new Double(no_of_running_zones.size()));
        buffer.add(new Double(no_of_configured_zones.size()));
        buffer.add(new Double(no_of_installed_zones.size()));

        // The baseline is saved only after the comparison, so the next poll compares against this
        // one.
        prevObj = (ArrayList) curObj.clone();
        prevZoneNames = (ArrayList) outList.clone();
        addNewMeasure(buffer);
        return null;
    }

    /**
     * Returns the zones whose trimmed status equals the given string exactly, case included;
     * callers use its size as the count and keep the list for detail lines.
     */
    public ArrayList getZoneCount(ArrayList outList, String status) {
        ArrayList testList = new ArrayList();
        for (int i = 0; i < outList.size(); i++) {
            Zones temp = (Zones) outList.get(i);
            if (temp.getStatus().trim().equals(status)) {
                testList.add(temp);
            }
        }
        return testList;
    }

    /**
     * Standalone runner that polls every ten seconds until an exception ends the loop.
     */
    public static void main(String args[]) {
        ZoneStatusTest usersLoggedPMTest = new ZoneStatusTest(args);
        ZoneStatusTest_DD usersLoggedPMTestDD = new ZoneStatusTest_DD(null);

        try {
            while (true) {
                Hashtable hash = new Hashtable();
                usersLoggedPMTest.computeMeasures(hash);
                Thread.currentThread().sleep(1000 * 10);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Exceptione ==>" + e);
        }

    }

}
