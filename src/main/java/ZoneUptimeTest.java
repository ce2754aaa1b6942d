/*
 * Reports three measures for each running zone: a restart flag, the seconds of uptime gained since
 * the previous poll, and the total uptime in minutes. parse runs each zone's uptime command
 * through ZoneHelper and converts the output to seconds with getZoneUptime. It then compares that
 * value with the one saved for the zone in a properties file on the previous cycle, and
 * computeMeasures writes the current values back afterwards. The same map holds real uptimes and
 * marker values: -0.5 for an installed zone, -0.1 for a command with no output. The measures use
 * -5.0 where no comparison is possible.
 */
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * ZoneUptimeTest implements the getting remote machines up time info like uptime
 * restarted last time
 * 
 */
public class ZoneUptimeTest extends GenericTest {


    /**
     * Seconds in a day, an hour and a minute, used to turn the parsed uptime fields into seconds.
     */
    private static final double DAY = (24 * 60 * 60);

    private static final double HOUR = (60 * 60);

    private static final double MINUTES = 60.0;
    
    // Current and previous uptime values.
    private double currSysuptime = 0.0;
    /**
     * Stored uptime for the zone being processed; both uptime fields are reused from one zone to
     * the next within a loop.
     */
    private double prevSysuptime = 0.0;
    /**
     * Zone name to this poll's uptime or marker value; written to the file after parse so the next
     * poll can compare.
     */
    private Hashtable uptimeList = null;

    /**
     * The file name includes reportingName, so instances with different reporting names keep
     * separate stored values.
     */
    private String tempFileName = EgInstallInfo.getInstallDir() + "/lib/sysUptime_"
        + reportingName + ".properties";
    private File fileName = null;
    
    ZoneHelper znh = ZoneHelper.getInstance();
    ZoneMonitor zoneMon = null;
    
    public String prefix = "sudo";

    /**
     * Constructor.
     * 
     * @param objArgs
     *            java.lang.String[] objArgs
     */
    public ZoneUptimeTest(String[] objArgs) {
        super(objArgs);
        
        setMeasureCount(3);
        
        // Removing a file left from an earlier run makes the first poll report -5.0 for every
        // running zone instead of comparing with old values.
        if (new File(tempFileName).exists()) {
            new File(tempFileName).delete();
        }
        fileName = new File(tempFileName);
        fixedTestPeriod = true;
        
        String connc = getValueForParam("connect_using");
        if(connc != null && connc.length()>0) {
        	prefix = connc;
        }
        
        zoneMon = ZoneMonitor.getInstance(prefix);

    }

    /**
     * Writes a timestamped message to the error file under the ZoneUptimeTest name.
     */
    void debug(String str) {
        logToErrorFile("ZoneUptimeTest", "INFO", new Date() + " " + str);
    }

    /**
     * compute the uptime of a system.
     */
    public void computeMeasures(Hashtable previousMeasure) {
        
        parse(zoneMon.getAllZoneList());
        // The current values are saved after parse, so the next cycle compares against this one;
        // before the zone monitor's first list there is nothing to save.
        if (uptimeList != null)
            znh.writeDoubleToFile(uptimeList, fileName);
    }

    public void parse(ArrayList outList) {
        Hashtable prevUptimeList = new Hashtable();
        ArrayList buffer = new ArrayList();

        if (outList == null || outList.size() == 0) {
            System.out.println("[ZoneUptimeTest] output of  out object is null");
            debug("output of  out object is null");
            return;
        }
        for (int i = 0; i < outList.size(); i++) {
            Zones zn = (Zones) outList.get(i);

            String name = zn.getZoneName();
            String status = zn.getStatus().trim();

            String cmd = ZoneCommands.getZoneTestCommands(zn,ZoneCommands.ZONE_UPTIMETEST_ID,prefix);
            ArrayList uptimeopt = znh.getCommandOutput(cmd);

            System.out.println("ZoneUptimeTest - For zone "+((Zones) outList.get(i)).getZoneName()+" status "+status+" command "+cmd+" out "+uptimeopt);

            // Only running and installed zones enter the map; zones in any other state get no
            // measure.
            if(status!=null && status.equals("running"))
            	prevUptimeList.put(name,new Double(getZoneUptime(uptimeopt)));
            else if(status!=null && status.equals("installed"))
            	prevUptimeList.put(name,new Double(-0.5));
        }
        uptimeList = (Hashtable) prevUptimeList.clone();
        // On the first poll, or when the file is missing, each running zone reports -5.0 for all
        // three measures and nothing is compared; installed zones get no measure.
        if (prevUptimeList == null || prevUptimeList.size() == 0 || !fileName.exists()) {
            for(int i=0;i<outList.size();i++)
            {
            	Zones zn = (Zones) outList.get(i);
	            String status = zn.getStatus().trim();
	            if(status!=null && status.equals("running"))
		            {
		            	buffer = new ArrayList();
		            	buffer.add(new Double(-5.0));
		            	buffer.add(new Double(-5.0));
		            	buffer.add(new Double(-5.0));
		            	addNewMeasure(zn.getZoneName(), buffer);
		            }
            }
            return;
        }

        if (prevUptimeList == null || prevUptimeList.size() == 0) {
            System.out.println("[ZoneUptimeTest] output of  uptimeVal is null");
            return;
        }

        Enumeration keys = prevUptimeList.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Double uptimeVal = (Double) prevUptimeList.get(key);
            if (uptimeVal != null)
                currSysuptime = uptimeVal.doubleValue();
            
            // The file is read once per zone; a zone with no stored value has nothing to compare
            // with, as after a failed command (-0.1).
            Hashtable cMap = znh.readDoubleFromFile(fileName);
            // A stored value that fails to parse becomes -5.0; a zone absent from the file gets
            // -0.1, which later selects the no-history branch.
            if(cMap!=null && cMap.containsKey(key)) {
            	String prevVal = (String) cMap.get(key); 
            if (prevVal != null) {
                try {
                    prevSysuptime = Double.parseDouble(prevVal);
                } catch (Exception ee) {
                    prevSysuptime = -5.0;
                }
            }
            } else {
                prevSysuptime = -0.1;
            }
            double temp1 = 0.0, temp2 = 0.0;
            buffer = new ArrayList();
            // Installed zones are skipped without a measure. An uptime of exactly 0 that is not
            // below the stored value matches no branch, so an empty buffer is added.
            if (currSysuptime == -0.5) {
               continue;
            } else if (currSysuptime == -0.1) {
                // The uptime command gave no output for this running zone, so all three measures
                // are -1.
                buffer.add(new Double(-1));
                buffer.add(new Double(-1));
                buffer.add(new Double(-1));
                debug("output of  uptimeVal is null for" + key + "====>" + buffer);
            } else if (currSysuptime < prevSysuptime) {
                buffer.add(new Double(1));
                buffer.add(new Double(currSysuptime));
                temp1 = currSysuptime / MINUTES;
                
                buffer.add(new Double(temp1));

            } else if (currSysuptime > 0) {
                // A zone stored as installed and now running also counts as a restart.
                if (prevSysuptime == -0.5) {
                    buffer.add(new Double(1));
                    buffer.add(new Double(currSysuptime));
                    temp1 = currSysuptime / MINUTES;
                    
                    buffer.add(new Double(temp1));
                    debug(key + "is rebooted" + buffer);
                } else if (prevSysuptime == -0.1) {
                    // No stored value for this zone, so only the total in minutes is real and the
                    // other two are -5.0.
                    buffer.add(new Double(-5.0));
                    buffer.add(new Double(-5.0));
                    temp1 = currSysuptime / MINUTES;
                    
                    buffer.add(new Double(temp1));
                    debug(key + "command is running successfully" + buffer);
                } else {
                    // Normal case: stored 3600 and current 4200 give 0, 600 gained seconds and 70
                    // minutes.
                    buffer.add(new Double(0));
                    temp1 = 0;
                    temp2 = currSysuptime - prevSysuptime;
                    buffer.add(new Double(temp2));
                    temp1 = currSysuptime / MINUTES;
                    
                    buffer.add(new Double(temp1));
                }
            }
            prevSysuptime = currSysuptime;

            addNewMeasure(key, buffer);
        }

    }

    /**
     * Converts the first output line to seconds, or returns -0.1 when there is no output. The
     * first two tokens are skipped. If the line contains "day" or "hr", a days or hours count is
     * taken, each followed by a skipped unit word. The next token is either H:MM or plain minutes.
     * For "10:15am up 3 days, 4:05, 2 users" this gives 3*86400 + 4*3600 + 5*60 = 273900.
     */
    public double getZoneUptime(ArrayList out) {

        double[] seconds = null;

        if (out == null || out.size() == 0) {
            System.out.println("[ZoneUptimeTest] getZoneUptime out object is null");
            debug("getZoneUptime out object is null");
            return -0.1;
        } else {
        	System.out.println("ZoneUptimeTest ... to get uptime for " + out);
            
            // only the first output line is evaluated
            int i = 0;
            if (i < out.size()) {
                String daysStr = "0";
                String hoursStr = "0";
                String minutesStr = "";
                String getTime = out.get(i).toString().trim();
                StringTokenizer st = new StringTokenizer(getTime);
               
                // These calls assume the tokens are there; a shorter line makes nextToken throw
                // NoSuchElementException outside the try, which reaches parse.
                st.nextToken();
                st.nextToken(); // up
                if(getTime.indexOf("day")>=0) {
                	daysStr = st.nextToken();
                	st.nextToken();
                }
                if(getTime.indexOf("hr")>=0) {
                	hoursStr = st.nextToken();
                	st.nextToken();
                }
                String timeStr = st.nextToken();
                // The trailing comma is stripped so "4:05," splits cleanly into "4" and "05".
                if(timeStr.endsWith(",")) {
                	timeStr = timeStr.substring(0,timeStr.length()-1);
                }

                int colon = timeStr.indexOf(":");
                if(colon < 0) {
                	if(timeStr != null  && timeStr.length()>0) {
                		minutesStr = timeStr;
                	}
                } else {
                	hoursStr = timeStr.substring(0,colon);
                	minutesStr = timeStr.substring(colon+1);
                }               
                
                double days1 = 0.0;
                double hours1 = 0.0;
                double minutes1 = 0.0;
                
                // Parsing stops at the first unparseable field; fields parsed before it keep their
                // values and the rest stay 0.
                try{
                	days1 = Double.parseDouble(daysStr);
                	hours1 = Double.parseDouble(hoursStr);
                	minutes1 = Double.parseDouble(minutesStr);
                }catch(Exception e)
                {
                	System.out.println("[ZoneUptimeTest] getZoneUptime Exception ===>"+e);
                }
                seconds = new double[2];
                seconds[0] = (days1 * DAY) + (hours1 * HOUR) + (minutes1 * MINUTES);
                
            }
            return seconds[0];
        }

    }

    /**
     * Standalone runner that polls every ten seconds until an exception ends the loop.
     */
    public static void main(String args[]) {
        ZoneUptimeTest t = new ZoneUptimeTest(args);
        try {
            while (true) {
                Hashtable hash = new Hashtable();
                t.computeMeasures(hash);
                Thread.currentThread().sleep(1000 * 10);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Exceptione ==>" + e);
        }
    }

}
