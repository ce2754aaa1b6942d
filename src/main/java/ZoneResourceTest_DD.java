/*
 * Produces detail lines listing the top processes of one zone by CPU or memory share for
 * ZoneResourceTest. Cpu_util_dd and Mem_util_dd follow the same path. Each derives the zone name
 * from attrID, builds a Zones object, and runs a zone command through getTopTenCpuProcesses or
 * getTopTenMemProcesses. The output is filtered by getAllProcessByZone, up to ten lines go to
 * addLine, and uploadResults is called last. The test object passed in is cast to
 * ZoneResourceTest, and its monitor, helper and prefix are reused.
 */
import java.util.ArrayList;
import java.util.StringTokenizer;

public class ZoneResourceTest_DD extends EgTest_DD
{
	/**
	 * Set from the obj argument on each call to a detail method.
	 */
	private ZoneResourceTest testObj = null;
	boolean uploadStatus = false;
 	public ZoneResourceTest_DD(String appName) {
        	super(appName);
    	}
    	public void Cpu_util_dd(String domain, String species, String resource,
        				String metric, String mArgs, String mArgsD,
        				String attrID, String aType,
        				String rrdName, String dataLists, EgTest obj) {
    				// A null attrID, or the values ++* and ++, produce no detail lines and no
    				// upload.
    				if ((attrID == null)||(attrID.equals("++*"))||(attrID.equals("++"))) {
        				return;
    			}
    			// Get a reference to the calling test object
    			testObj = (ZoneResourceTest) obj;
    			ZoneMonitor zm = testObj.zoneMon;
    			ZoneHelper znh = testObj.znh;	
    			ArrayList processLst = null;
    			Zones thisZone = null;
 			// attrID is cut at its first colon and a leading + is dropped, so +zone1:eth0 gives
 			// the zone name zone1; the shortened attrID is also the one passed to uploadResults.
 			int index = attrID.indexOf(":");
 			if (index >= 0) {
 				attrID = attrID.substring(0,index);
 			}
 			String zoneName = null;
 			if (attrID.startsWith("+")) {
 				zoneName = attrID.substring(1);
  			} else {
 				zoneName = attrID;
 			}
 			ArrayList zoneObjs = zm.getAllZoneList(); 
			thisZone = new Zones();
			// The global zone is not looked up in the zone list; a Zones object named global with
			// status running is built instead.
			if ((zoneName != null) && (zoneName.trim().equals("global"))) {
			    			thisZone.setZoneName("global");
	      				thisZone.setStatus("running");
			} else {
				thisZone = znh.getZoneByName(zoneObjs,zoneName);
			}
 			processLst = getTopTenCpuProcesses(thisZone,znh,testObj.prefix);
 			if ((processLst !=null) && (processLst.size() != 0)) {
          			int lineCount = 0;
	    	    			// The loop stops after ten accepted lines. A row is used only if it
	    	    			// starts with this zone's name and has at least three more fields: the
	    	    			// value, the pid and the command.
	    	    			for(int a=0;(a<processLst.size()) && (lineCount< 10);a++) {
	    	    				String row =processLst.get(a).toString();
	    	    				row = row.trim();
	    	    				StringTokenizer st = new StringTokenizer(row," ");
	    	    				String zone  = st.nextToken();
	    	    				if ((st.countTokens() < 3) || (!zone.trim().equals(zoneName.trim()))) {
	    	    					continue;
	    	    				}
	    	    				String pcpu = st.nextToken();
	    		   	 		
	    	    		  	String pid = st.nextToken();
	    	    			
	    				String procName = st.nextToken();
	    				// Command names can span multiple words; join them into a single string.
				        while (st.hasMoreTokens()) 
				        {
				            		procName +=" " + st.nextToken();
				        }
		        
	    	    			// A detail line is the pid, the value column and the command,
	    	    			// joined by fieldSep.
	    	    			String aLine = pid+fieldSep+pcpu+fieldSep+procName;
	    	    			// Rows whose value is not above zero are skipped and do not count
	    	    			// toward the ten.
	    	    			double cpuVal = Double.parseDouble(pcpu);
	    	    			if ( cpuVal >0.0 ) {	    	    				
	    	    				lineCount++;
	    	    				addLine(aLine);
	    	    			}
	    	    			
	    	    		}
	    	    	try {	 
	    	    			// The upload runs once after all lines are added, and an exception
	    	    			// from it is logged to the error file.
	    	    			uploadStatus = uploadResults(domain,species,metric,mArgs,mArgsD,attrID,aType,rrdName,dataLists);
	    	    			if ( uploadStatus ) {
	    	    			}
	    	    		} catch (Exception eup) {
	    	    			eup.printStackTrace();
	    	    			logToErrorFile("Error","[ZoneResourceTest_DD] Exception while uploading");
	    	    		}
	    	    		
 			} else {
	    		System.out.println("[ZoneResourceTest_DD] Cpu_util_dd  processLst obj is null");
	    	}	
    		
	}
	/**
	 * Uses the same steps as Cpu_util_dd, with the memory command and the second field read as the
	 * memory share.
	 */
	public void Mem_util_dd(String domain, String species, String resource,
				String metric, String mArgs, String mArgsD,
				String attrID, String aType,
				String rrdName, String dataLists, EgTest obj) {
	 				if ((attrID == null)||(attrID.equals("++*"))||(attrID.equals("++"))) {
						return;
					}
					 
					testObj = (ZoneResourceTest) obj;
				ZoneMonitor zm = testObj.zoneMon;
				ZoneHelper znh = testObj.znh;	
				ArrayList processLst = null;
				Zones thisZone = null;
				int index = attrID.indexOf(":");
				if (index >= 0) {
					attrID = attrID.substring(0,index);
				}
				String zoneName = null;
				if (attrID.startsWith("+")) {
					zoneName = attrID.substring(1);
				} else {
					zoneName = attrID;
				}
				ArrayList zoneObjs = zm.getAllZoneList(); 
			thisZone = new Zones();
			if ((zoneName != null) && (zoneName.trim().equals("global"))) {
			    			thisZone.setZoneName("global");
	      				thisZone.setStatus("running");
			} else {
				thisZone = znh.getZoneByName(zoneObjs,zoneName);
			}
				processLst = getTopTenMemProcesses(thisZone,znh,testObj.prefix);
	    			if ((processLst !=null) && (processLst.size() != 0)) {
	    				int lineCount = 0;
	    	    				for(int a=0;(a<processLst.size()) && (lineCount< 10);a++) {
	    	    						String row =processLst.get(a).toString();
	    	    						row = row.trim();
	    	    				StringTokenizer st = new StringTokenizer(row," ");
	    	    				String zone  = st.nextToken();
	    	    				if ((st.countTokens() < 3) || (!zone.trim().equals(zoneName.trim()))) {
	    	    					continue;
	    	    				}
	    		    	 		String pmem = st.nextToken();
	    		    	 		String pid = st.nextToken();
	    		    	 		String procName = st.nextToken();
	    					// Command names can span multiple words; join them into a single string.
					        while (st.hasMoreTokens()) 
					        {
					            	procName +=" " + st.nextToken();
					        }
	    	    				String aLine = pid+fieldSep+pmem+fieldSep+procName;
	    		    			double memVal = Double.parseDouble(pmem);
	    		    			if (memVal > 0.0){
	    		    				lineCount++;
	    		    				addLine(aLine);
	    	    		}
	    	    	}
	    				        
	    	    				try {	 
	    	    					uploadStatus = uploadResults(domain,species,metric,mArgs,mArgsD,attrID,aType,rrdName,dataLists);
	    	    					if ( uploadStatus ) {
	    	    			}
	    	    		 
	    	    				} catch (Exception eup) {
	    	    					eup.printStackTrace();
	    	    					logToErrorFile("Error","[ZoneResourceTest_DD] Exception while uploading");
	    	    				}
 			} else {
			System.out.println("[ZoneResourceTest_DD] Mem_util_dd  processLst obj is null");
	    	
		}
					
		}
		/**
		 * Builds the command for the CPU detail id with the given zone and prefix, and passes its
		 * output to getAllProcessByZone.
		 */
		public ArrayList getTopTenCpuProcesses(Zones thisZone ,ZoneHelper zh,String prefix) {
			String commnd2Use = ZoneCommands.getZoneTestCommands(thisZone,ZoneCommands.ZONE_RESOURSETEST_DD_ID,prefix);
			ArrayList cmdOutput = ZoneHelper.getCommandOutput(commnd2Use);
			
 			return 	getAllProcessByZone(cmdOutput);
 		}
		public ArrayList getTopTenMemProcesses(Zones thisZone ,ZoneHelper zh,String prefix) {
			
 			String commnd2Use = ZoneCommands.getZoneTestCommands(thisZone,ZoneCommands.ZONE_MEMORYTEST_DD_ID,prefix);
    			ArrayList cmdOutput = ZoneHelper.getCommandOutput(commnd2Use);
    			return 	getAllProcessByZone(cmdOutput);
 		}
		/**
		 * Returns null for null or empty output. Reading starts at the last line equal to the
		 * first line, so when the header repeats only the final block is read. At most eleven
		 * lines from that point are examined, the output's last line never is, and lines
		 * containing PID or %MEM are dropped. For example, with 20 lines and the header only at
		 * index 0, indices 0 to 10 are read and ten rows remain.
		 */
		public ArrayList getAllProcessByZone(ArrayList cmdOutput) {
 			ArrayList retList = null;
			if ((cmdOutput == null) || (cmdOutput.size() == 0)){
 				System.out.println("[ZoneResourceTest_DD] getAllProcessByZone  cmdOutput obj is null");
 				return retList;
 			}
 			retList = new ArrayList();
 			int frstline = new Integer(cmdOutput.lastIndexOf((cmdOutput.get(0)).toString())).intValue();
  			for (int i = frstline; (i< (cmdOutput.size()-1) ) && (i <= (frstline + 10) ); i++) {
   	 			String line = cmdOutput.get(i).toString().trim();
    				// Skip header lines
    				if ((line != null) && 
     				((line.indexOf("PID") > -1)||(line.indexOf("%MEM") > -1))) {
   					continue;
  				}
   				retList.add(line);
 			}
 			return retList;
 		}
	 
 
}
