/*
 * Reports resource usage per zone by running one resource command and parsing the table it prints,
 * adding five values under the key in each row's last column. computeMeasures fetches the zone
 * list from ZoneMonitor only to decide whether to run the command at all; the rows themselves come
 * from the command output, not from the list.
 */
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class ZoneResourceTest extends GenericTest
{
	/**
	 * ZoneResourceTest_DD reads znh, zoneMon and prefix from this object, so these are shared with
	 * the detail methods.
	 */
	ZoneHelper znh = ZoneHelper.getInstance();
  	ZoneMonitor zoneMon = null;
	public String prefix="sudo";
	
  	public ZoneResourceTest(String args[])
	{
		super(args);
		
		// Setting measure count as a default.
		int defaultMeasureCount = 5;
		// Assigning the measureCount to the measureCount variable of the superclass GenericTest.
		setMeasureCount(defaultMeasureCount);
		 
		String connc = getValueForParam("connect_using");
		if(connc!=null && connc.length() > 0)
			prefix = connc;
  		zoneMon = ZoneMonitor.getInstance(prefix);
	}
	@Override
	public void computeMeasures(Hashtable attribRecord)
	{
		ArrayList zoneObjs = null;
		zoneObjs = zoneMon.getAllZoneList(); 
		parse(zoneObjs);
	}
	public void parse(ArrayList out)
	{
		ArrayList measureLst = null; 
		ArrayList outputLst = null;
		if ( (out != null ) && ( out.size() > 0 )) {
 			String tempCmd =ZoneCommands.getResourceTestCmd();
			outputLst = znh.getCommandOutput(tempCmd);
			if ((outputLst != null) && (outputLst.size() > 0)) { 
 				// The final output line is never read. Only rows after the second line containing
 				// ZONEID are parsed; the first header and everything before the second header are
 				// skipped.
 				int rowsToRead = outputLst.size() - 1;
 				int headerCount = 0;
 				for (int i = 0;i < rowsToRead;i++) {
	 				String line = (String)outputLst.get(i);
	                		if (line.indexOf("ZONEID") > -1) {
  	                			headerCount += 1;
	                		}
 					// Rows after the second ZONEID header hold the per-zone values
 					if ( (headerCount == 2) &&  (line.indexOf("ZONEID") <=-1)) {
	                			StringTokenizer st = new StringTokenizer(line);
						st.nextToken();// ZONEID
						String nproc = st.nextToken(); // NPROC
 						String swap = st.nextToken();// SWAP
						String rss = st.nextToken();// RSS
						String memory = st.nextToken();// MEMORY
						st.nextToken();// unused column
						String cpuUseage  = st.nextToken();// CPU USAGE
						String key = st.nextToken();// KEY 
	                			measureLst = new ArrayList();
   	                			
						if ( cpuUseage != null ) {
							// CPU, memory, swap and RSS values drop their last character before
							// parsing, so 12% becomes 12.0; NPROC is parsed as it stands.
							cpuUseage = cpuUseage.substring(0,cpuUseage.length()-1);
							 
						}
						// Values are added in a fixed order of CPU, memory, process count, swap
						// and RSS, which matches the five measures set in the constructor.
						measureLst.add(new Double(cpuUseage));
						
 						if ( memory != null ) {
  							memory = memory.substring(0,memory.length()-1);
						}
  						measureLst.add(new Double(memory));
						measureLst.add(new Double(nproc));
						if ( swap != null ) { 
							swap = swap.substring(0,swap.length()-1);
						}
						measureLst.add(new Double(swap));
						if ( rss != null ) {
							rss = rss.substring(0,rss.length()-1);
						}
  						measureLst.add(new Double(rss));
					 
  						System.out.println("measureLst "+key+" ==>" +measureLst);
						addNewMeasure(key,measureLst);
					}
					 
 				}
				
 			} else {
				System.out.println("[ZoneResourceTest] output of  outputLst object is null");
 			}
		}
		else {
			System.out.println("[ZoneResourceTest] output of  out object is null");
		}
	}
	public static void main(String args[]) {
		ZoneResourceTest n = new ZoneResourceTest(args);
		ZoneResourceTest_DD zDD = new ZoneResourceTest_DD(null);
		try {
			while(true) {
				Hashtable attribRecord = new Hashtable();
				n.computeMeasures(attribRecord);
				// Sleep for ten seconds
				Thread.currentThread().sleep(10000);
				// attrID is null here, so Cpu_util_dd returns at its first check.
				zDD.Cpu_util_dd(null,null,null,null,null,null,null,null,null,null,n);
 			}
		}catch(Exception e) {
			e.printStackTrace();
			System.out.println("Exception ==>"+e);
		}
}
 
}
