/*
 * Measures per-interface traffic rates for each running zone by sampling counters from a zone
 * command and subtracting the previous sample. computeMeasures walks the zone list from
 * ZoneMonitor, stores each zone's command in commandToUse, then calls collectNetworkTrafficMetrics
 * and parse in that order, because parse reads the interface names and difference arrays that the
 * collect step leaves in instance fields. Interface names and last counter values persist between
 * runs in maps keyed by zone name. The first sample of an interface therefore yields -5, the
 * marker for no value, and later samples yield differences divided by timeSinceLastTest.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;

// Commands run with the 'sudo' prefix unless the connect_using parameter overrides it.
public class ZoneNetworkTrafficTest extends GenericTest
{
	/**
	 * State kept across runs for each zone: interfaceMap holds the zone's interface names, and the
	 * two counter maps hold arrays of last seen values at the same indices.
	 */
	HashMap interfaceMap = new HashMap(), prevZnIpktsMap = new HashMap(), prevZnOpktsMap = new HashMap();
	private String commandToUse = null;
	/**
	 * Working arrays for the zone being processed; they are reassigned on every collect call and
	 * read by parse, so they only ever describe the most recently collected zone.
	 */
	private long prevZnIpkts[], prevZnOpkts[];
	private String znInterfaceNames[] = new String [0];
	/**
	 * Differences since the previous sample, parallel to znInterfaceNames; -5 marks an interface
	 * with no usable previous value.
	 */
	private long diffZnIpkts[], diffZnOpkts[];
	 
	ZoneMonitor zoneMon = null;
	public String prefix="sudo";
	public ZoneNetworkTrafficTest(String[] args)
	{
		super(args);
		// Setting measure count as a default.
		int defaultMeasureCount = 2;
		// Assigning the measureCount to the measureCount variable of the superclass GenericTest.
		setMeasureCount(defaultMeasureCount);
		  
		fixedTestPeriod = true;
		String connc = getValueForParam("connect_using");
		if(connc!=null && connc.length() > 0)
			prefix = connc;
  		// The monitor is created only after the prefix is settled, so it receives any
  		// connect_using override.
  		zoneMon = ZoneMonitor.getInstance(prefix);
		 
	}

	@Override
	public void computeMeasures(Hashtable attribRecord)
	{
		// Each running zone is processed in turn and other statuses are skipped; a null or empty
		// list only prints a message.
		ArrayList zoneObjs = zoneMon.getAllZoneList(); 
		if ( (zoneObjs != null) && (zoneObjs.size() != 0) ) {
			for (int i = 0;i < zoneObjs.size();i++) {
				Zones thisZone = (Zones)zoneObjs.get(i);
				String zoneStatus = thisZone.getStatus().trim();
				if (zoneStatus != null) {
					if (zoneStatus.equals("running") ) {
						String zoneName = thisZone.getZoneName();
						// commandToUse is a shared field rather than an argument, so it must be
						// set here before collectNetworkTrafficMetrics reads it.
						commandToUse = ZoneCommands.getZoneTestCommands(
						                      thisZone, ZoneCommands.ZONE_TCPTRAFFICTEST_ID,prefix);
						collectNetworkTrafficMetrics(zoneName);
						 
						// parse reports only the interfaces of this zone, because the collect step
						// has just replaced the working arrays.
						parse(zoneName);
					}
				}
					         
			}
		} else {
			System.out.println("ZoneNetworkTrafficTest  zoneObjs is null ");
		}
	}
	public void collectNetworkTrafficMetrics(String zoneName)
	{
   		 // Only lines containing a colon are kept; if that leaves fewer than two lines, the
   		 // unfiltered command runs instead. A zone whose command fails reports no interfaces.
   		 znInterfaceNames = new String [0];
   		 String cmd = commandToUse+" | grep \":\" ";
			ZoneHelper.getInstance();
			ArrayList out = ZoneHelper.getCommandOutput(cmd);
			if (out == null || out.size() < 2 ){
                out = ZoneHelper.getCommandOutput(commandToUse);
                if ( out == null || out.size() < 2 ){
					System.out.println("[ZoneNetworkTrafficTest] output is null");
					return;
				}
            }
 		try {
			if (out == null)
			{
				System.out.println("[ZoneNetworkTrafficTest] collectNetworkTrafficMetrics  outputLst is null ");
				return;
			}
			int numLines = out.size();
			// Restore this zone's interface list and previous counters from the maps; missing
			// entries start as empty arrays, so every interface on a zone's first run is treated
			// as new.
			znInterfaceNames =(String[]) interfaceMap.get(zoneName);
			if ( znInterfaceNames == null )
				znInterfaceNames = new String [0];
			prevZnIpkts=(long[]) prevZnIpktsMap.get(zoneName);
			prevZnOpkts=(long[]) prevZnOpktsMap.get(zoneName);
			if (  prevZnIpkts == null )
				prevZnIpkts = new long [0];
			if ( prevZnOpkts == null)
				prevZnIpkts = new long [0];
			// Fresh difference arrays start at zero and are filled only for interfaces that appear
			// in this output, so a known interface missing from the output keeps a difference of
			// 0.
			diffZnIpkts = new long [znInterfaceNames.length];
			diffZnOpkts = new long [znInterfaceNames.length];
			// First fields already handled in this run; a later line with the same interface name
			// is skipped, so only its first occurrence counts.
			ArrayList rememberVal = new ArrayList();
			
			for (int nlix = 0; nlix < numLines; nlix++)
			{
 				String aline = (String) out.get(nlix);
 				/* Dont take Head Output */
				if (!aline.startsWith("Name")  && (aline.indexOf("127.0.0.1") == -1) && (!aline.startsWith("lo0") )) 
 				{
 					aline.trim();
 					if ( !aline.equals("")){
 						int totalIndics = znInterfaceNames.length,interfaceIndex=-1;
 						StringTokenizer st = new StringTokenizer(aline);					
 						String splitLst[];
 						if ( st.countTokens()<=0)
 						{
 							System.out.println("[ZoneNetworkTrafficTest] count is <=0 ==>"+st.countTokens());
 						}
 						else
 						{
   							// Tokens are copied into an array so fields can be addressed by
   							// position: field 0 is the interface name, and fields 4 and 6 are the
   							// input and output counters.
   							splitLst = new String[st.countTokens()];
   							int tokenCount = st.countTokens();
							for (int i = 0; i < tokenCount; i++) 
 								splitLst[i] = st.nextToken();
   							
   							if (!rememberVal.contains(splitLst[0])){
   								rememberVal.add(splitLst[0]);
   							} else {
   								continue;
   							}
   							
   							 
   							// Linear search for the interface's slot; -1 means the interface has
   							// not been seen for this zone before.
   							for (int i=0; i < totalIndics; i++)
   							{
   								if ( splitLst[0].equals(znInterfaceNames[i]))
   								{
   									interfaceIndex = i;
   									break;
   								}
   							}
								// A new interface grows all five parallel arrays by one, copying
								// the existing entries first so that indices stay aligned.
								if(interfaceIndex <0 )
									{
										String tempStArray[] = new String  [totalIndics];
										long tempLgArrayIn[] = new long [totalIndics];
										long tempLgArrayOpkts[] = new long [totalIndics];
										long tempLgArrayInDiff[] = new long [totalIndics];
										long tempLgArrayOpktsDiff[] = new long [totalIndics];
										for (int tmpInc=0; tmpInc < totalIndics; tmpInc++)
										{
											tempStArray[tmpInc] = znInterfaceNames[tmpInc];
											tempLgArrayIn[tmpInc] = prevZnIpkts[tmpInc];
											tempLgArrayOpkts[tmpInc] = prevZnOpkts[tmpInc];
											tempLgArrayInDiff[tmpInc] = diffZnIpkts[tmpInc];
											tempLgArrayOpktsDiff[tmpInc] = diffZnOpkts[tmpInc];
										}
										znInterfaceNames = new String [totalIndics+1];
										prevZnIpkts = new long [totalIndics+1];
										prevZnOpkts = new long [totalIndics+1];
										diffZnIpkts = new long [totalIndics+1];
										diffZnOpkts = new long [totalIndics+1];
										for (int tmpInc=0; tmpInc < totalIndics; tmpInc++)
										{
											znInterfaceNames[tmpInc] = tempStArray[tmpInc];
											prevZnIpkts[tmpInc] = tempLgArrayIn[tmpInc];
											prevZnOpkts[tmpInc] = tempLgArrayOpkts[tmpInc];
											diffZnIpkts[tmpInc] = tempLgArrayInDiff[tmpInc];
											diffZnOpkts[tmpInc] = tempLgArrayOpktsDiff[tmpInc];
										 
										}
										// The new interface takes the last slot, index totalIndics
										// of the grown arrays.
										interfaceIndex = totalIndics;
										for (int copyIncx = 0; copyIncx < totalIndics ;copyIncx++){
											if ( splitLst[0].equals(znInterfaceNames[copyIncx])){
												totalIndics++;
											}
										}
										znInterfaceNames[interfaceIndex] = splitLst[0];
										// A counter that cannot be parsed, or a missing field, is
										// stored as -5, so the next run reports -5 instead of a
										// difference.
										try{
												prevZnIpkts[interfaceIndex] = Long.parseLong(splitLst[4 ] );
 										} catch (Exception nef) {
 											prevZnIpkts[interfaceIndex]  = -5;
 										} 
										 
										 
										try {
												prevZnOpkts[interfaceIndex]  = Long.parseLong(splitLst[6 ]);
										} catch (Exception nef) {
											prevZnOpkts[interfaceIndex]  = -5;
										} 
										// No previous sample exists yet, so both differences are
										// -5 on an interface's first appearance.
										diffZnIpkts[interfaceIndex]  = -5;
										diffZnOpkts[interfaceIndex]  = -5;
 									} else {
										// For a known interface the counters are reloaded from the
										// maps, and a difference is computed only when a
										// non-negative previous value exists; for example, a
										// previous input of 1000 and field 4 reading 1600 give
										// 600.
										prevZnIpkts=(long[]) prevZnIpktsMap.get(zoneName);
										prevZnOpkts=(long[]) prevZnOpktsMap.get(zoneName);
										if (  prevZnIpkts == null || prevZnIpkts.length <  interfaceIndex||
												prevZnIpkts[interfaceIndex]<0)
										{
 											diffZnIpkts[interfaceIndex] = -5;
										}else {
											try {
													diffZnIpkts[interfaceIndex] = Long.parseLong (splitLst[4]) - prevZnIpkts[interfaceIndex];
  											}
											catch (Exception numex) 	
 											{
 													diffZnIpkts[interfaceIndex]  =-5;
											}
	 									}
										if (prevZnOpkts == null || prevZnOpkts.length < interfaceIndex||
													prevZnOpkts[interfaceIndex]<0){
   											diffZnOpkts[interfaceIndex] = -5;
										}else {
   											try {
												diffZnOpkts[interfaceIndex] = Long.parseLong (splitLst[6]) - prevZnOpkts[interfaceIndex];
											}
											catch (Exception numex) 	
 											{
 													diffZnOpkts[interfaceIndex] = -5;
  											}
										}
										// The current readings then overwrite the previous ones in
										// place, so the next run subtracts from this sample;
										// unparsable readings become -5.
										if ( prevZnIpkts != null && prevZnIpkts.length >=interfaceIndex )
										{
												try{
													prevZnIpkts[interfaceIndex] = Long.parseLong(splitLst[4 ] );
   												}
 												catch (Exception nef) {
  													prevZnIpkts[interfaceIndex]  = -5;
 												}
										}
										if (prevZnOpkts != null && prevZnOpkts.length >=interfaceIndex )
										{
 												try {
												prevZnOpkts[interfaceIndex]  = Long.parseLong(splitLst[6 ]);
     											}
 												catch (Exception nef) {
   															prevZnOpkts[interfaceIndex]  = -5;
   												}
										}
								
   									}
									// The arrays are stored after each line, so the next line and
									// the next run look up the grown arrays and the updated
									// counters.
									if ((prevZnIpkts != null) && (prevZnIpkts.length >0)) 
									{
 											prevZnIpktsMap.put(zoneName,prevZnIpkts);
									}
 									if ((prevZnOpkts != null) && (prevZnOpkts.length >0)) 
 									{
 											prevZnOpktsMap.put(zoneName,prevZnOpkts);
  									}
  									interfaceMap.put(zoneName, znInterfaceNames);
   							 }
  						}
 			}
		}
		}catch (Exception exp)
		{
			 exp.printStackTrace();
		}
	}
	/**
	 * Turns each difference into a rate by dividing it by timeSinceLastTest and adds one measure
	 * per interface, keyed as zone:interface, with the input rate first and the output rate
	 * second. A negative difference or a negative timeSinceLastTest yields -5; for example, a
	 * difference of 600 over a timeSinceLastTest of 10 gives 60.
	 */
	public void parse(String zoneName)
	{
		if ( (zoneName != null ) && (  znInterfaceNames!= null)) {
			int size = znInterfaceNames.length;
			ArrayList measureLst = null;
 			for (int i=0; i < size; i++)
			{
				 double valIn,valOut;
				 
				 if ( ( timeSinceLastTest < 0 ) || (diffZnIpkts[i] < 0) )
				 	valIn=-5;
				else
					valIn=diffZnIpkts[i] / timeSinceLastTest;
  				if ( ( timeSinceLastTest < 0 ) || (diffZnOpkts[i] < 0) )
					valOut = -5;
				else
					valOut = diffZnOpkts[i] / timeSinceLastTest;
				         
				        measureLst = new ArrayList();
				        measureLst.add(new Double(valIn));
				        measureLst.add(new Double(valOut));
 					 	addNewMeasure(zoneName+":"+znInterfaceNames[i],measureLst);
   				 
  			}
 			
		} else {
			System.out.println("[ZoneNetworkTrafficTest] output of  Zones object is null");
		} 
	}
	
	/**
	 * Runs collection every ten seconds until an exception ends the loop.
	 */
	public static void main(String args[]) {
		ZoneNetworkTrafficTest n = new ZoneNetworkTrafficTest(args);
		
		try {
			while(true) {
				Hashtable attribRecord = new Hashtable();
				n.computeMeasures(attribRecord);
				// Sleep for ten seconds
				Thread.currentThread().sleep(10000);
			}
		}catch(Exception e) {
			e.printStackTrace();
			System.out.println("Exceptione ==>"+e);
		}
         }
}
