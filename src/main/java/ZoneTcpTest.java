import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The class <code>ZoneTcpTest</code> collect the no of TCP segments sent by
 * each zone.
 */
public class ZoneTcpTest extends GenericTest {

    ZoneHelper znh = ZoneHelper.getInstance();
    ZoneMonitor zoneMon = null;
    
    public String prefix = "sudo";
    
    /**
     * The ZoneTcpTest constructor.
     * 
     * @param objArgs
     *            java.lang.String[] used to initialize the test.
     */
    public ZoneTcpTest(String[] objArgs) {
        super(objArgs);
        // 1, These many measures computed and added by the test.
        setMeasureCount(1);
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

        parse(zoneMon.getAllZoneList());
    }

    public void parse(ArrayList zoneList) {
        String name = "";
        if (zoneList != null && zoneList.size() > 0) {
            for (int i = 0; i < zoneList.size(); i++) {
                int jlen = 0;
                // use varray to store tcpOutSegs on a zone
                ArrayList varray = new ArrayList();
                name = "";
                Double val = new Double(0);
                Zones zone = (Zones) zoneList.get(i);
                
                String cmd = ZoneCommands.getZoneTestCommands(zone,ZoneCommands.ZONE_TCPTEST_ID,prefix);
                ArrayList segList = znh.getCommandOutput(cmd);
                // number of output lines, zero when the command gave nothing
                if (segList != null && segList.size() > 0) {
                    jlen = segList.size();
                }
                if (jlen == 0) {
                    System.out
                            .println("[ZoneTcpTest] No output for zoneName: "
                                    + zone.getZoneName() + "'s command - "
                                    + cmd);
                    continue;
                }
                
                // Every output line adds a measure under the same zone name, so several lines give
                // several values for one zone.
                for (int seg = 0; seg < jlen; seg++) {
                    // value sits between "=" and "tcpOutSegs"
                    String tcpOutSegs = (String) segList.get(seg);
                    // Each line must contain "=" before "tcpOutSegs"; for "x = 42 tcpOutSegs" the
                    // value is 42. A line without "tcpOutSegs" makes indexOf return -1, and
                    // substring then throws.
                    val = new Double(tcpOutSegs.substring(
                        tcpOutSegs.indexOf("=") + 1, tcpOutSegs
                            .indexOf("tcpOutSegs")).trim());
                    name = zone.getZoneName();
                    varray = new ArrayList();
                    varray.add(val);
                    addNewMeasure(name, varray);

                }

            }
        } else {
            // With no zones listed, no measure is added for this cycle.
            System.out.println("[ZoneTcpTest] failed to get zone names on server!");
            return;
        }

    }

    public static void main(String args[]) {
        ZoneTcpTest zonetcptest = new ZoneTcpTest(args);

        try {
            while (true) {
                Hashtable hash = new Hashtable();
                zonetcptest.computeMeasures(hash);
                Thread.currentThread().sleep(1000 * 10);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Exceptione ==>" + e);
        }

    }
}
