/*
 * Measures network delay, packet loss and availability from this host to every running zone found
 * by the shared ZoneMonitor. The constructor parses command-line options into fping settings and
 * optional named targets. It then fetches the monitor with a prefix taken from the connect_using
 * parameter, or "sudo" by default. computeMeasures reads the monitor's latest zone list. For each
 * zone whose status is "running", it calls executeTest on the zone's IP address and records the
 * result under the zone name. executeTest chooses fping or fping6 for the address, runs it, and
 * parses the first line it does not skip into a list ordered as average delay, minimum delay, loss
 * percent and, when a fourth field is configured, availability.
 */
import com.eg.IPV6Helper;
import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class ZoneNetworkTest extends GenericTest
{
	String	targets[] = new String[0];
	String	names[] = new String[0];
       /**
        * Shared by all instances and guarded by syncFlag: the resolved address and the time each
        * host name was last resolved.
        */
       public static Hashtable ht_targetHostName = new Hashtable();
       public static Hashtable ht_targetHostsUpdatedTime = new Hashtable();
       private static Vector syncFlag = new Vector();
	/**
	 * fping settings: packet size, packet count, interval, and timeout in milliseconds; the
	 * -timeout option itself is given in seconds.
	 */
	int		size = 1000, numPac = 10, packetInterval = 100, timeOut = 1000;
	int		availability;
	double 	minDelay, avgDelay, lossPct;
	/**
	 * Positions of the values in each measure list; a fourth value is added only when
	 * numOutputFields exceeds availabilityIndex.
	 */
	private static int avgDelayIndex 		= 0;
	private static int minDelayIndex 		= 1;
	private static int lossPctIndex 		= 2;
	private static int availabilityIndex 	= 3;	
	private  String index;
	private  String realIndex;	
	ZoneHelper znh = ZoneHelper.getInstance();
	ZoneMonitor zoneMon = null;
	public String prefix="sudo";

	public ZoneNetworkTest(String args[])
	{
		super(args);
		setMeasureCount(4);

		String targetList = "";
		// Without "-host <host>" as the first pair, the constructor returns before it reads the
		// remaining options or the zone monitor.
		if(args.length<2 || !args[0].equalsIgnoreCase("-host"))
		{
			System.err.println("Usage: ZoneNetworkTest -host <host> -packetSize <size> -packetCount <numPac>"+
							" -timeout <timeout>");
			return;
		}
		targetHost = new String(args[1]);
		// Base of the per-target index; computeMeasures appends a target's name to it.
		index = new String(siteName+siteAndInfoSeparator+infoFieldSeparator);
		for(int i=2;i<args.length;i++)
		{
			if(args[i].equalsIgnoreCase("-packetSize"))
			{
				// An option with no value ends parsing; options already read keep their values, and the
				// zone monitor is still fetched.
				if(++i>=args.length)
				{
					System.err.println("Usage: ZoneNetworkTest -host <host> -packetSize <size> -packetCount"+
							" <numPac>");
					break;
				}
				size = Integer.parseInt(args[i]);
			}
			else if(args[i].equalsIgnoreCase("-packetCount"))
			{
				if(++i>=args.length)
				{
					System.err.println("Usage: ZoneNetworkTest -host <host> -packetSize <size> -packetCount"+
							" <numPac>");
					break;
				}
				numPac = Integer.parseInt(args[i]);
			}
			else if(args[i].equalsIgnoreCase("-timeout"))
			{
				if(++i>=args.length)
				{
					System.err.println("Usage: ZoneNetworkTest -host <host> -packetSize <size> -packetCount"+
							" <numPac> -timeout <timeout>");
					break;
				}
				// Given in seconds: "-timeout 5" stores 5000.
				timeOut = Integer.parseInt(args[i])*1000;
			}
			else if(args[i].equalsIgnoreCase("-packetInterval"))
			{
				if(++i>=args.length)
				{
					System.err.println("Usage: ZoneNetworkTest -host <host> -packetSize <size> -packetCount"+
							" <numPac> -timeout <timeout>");
					break;
				}
				packetInterval = Integer.parseInt(args[i]);
			}
			else if(args[i].equalsIgnoreCase("-targets"))
			{
				if(++i>=args.length)
				{
					System.err.println("Usage: ZoneNetworkTest -host <host> -packetSize <size> -packetCount"+
							" <numPac> -timeout <timeout>");
					break;
				}
				targetList = args[i];
			}
		}
		if(targetList!=null && targetList.length()>0 && !targetList.equalsIgnoreCase("none"))
		{
			StringTokenizer tkz = new StringTokenizer(targetList,"|");
			targets = new String[tkz.countTokens()];
			names = new String[targets.length];
			for(int i=0;i<targets.length;i++)
			{
				String tmpStr = tkz.nextToken().trim();
				int colonIndex = tmpStr.indexOf(':');
				if(colonIndex<0)
				{
					targets[i] = tmpStr;
					names[i] = tmpStr;
				}
				else
				{
					names[i] = tmpStr.substring(0,colonIndex);
					targets[i] = tmpStr.substring(colonIndex+1);
				}
			}
		}
		String prefixVal = getValueForParam("connect_using");
		if(prefixVal!=null && prefixVal.length()>0)
		prefix=prefixVal;
		// The monitor is shared, so this also replaces the prefix it uses for every other test.
		zoneMon = ZoneMonitor.getInstance(prefix);
	}

	public void computeMeasures(Hashtable currentHash)
	{
		initTest();
		ArrayList zoneObjs = null;
		zoneObjs =  zoneMon.getAllZoneList();	
		// The list is null until the monitor's first refresh completes, and nothing is recorded
		// then.
		if(zoneObjs == null || zoneObjs.size() == 0) { System.out.println("[ZoneNetworkTest] output of  zoneObjs object is null"); return; }
		for(int i = 0; i < zoneObjs.size(); i++)
		{
			ArrayList measureList = null;
			Zones zonsObj = (Zones) zoneObjs.get(i);
			String status = zonsObj.getStatus().trim();
			String zoneName = zonsObj.getZoneName().trim();
			String ipAddress = zonsObj.getIpAddress().trim();
			// Only running zones are measured; other zones get no measure entry.
			if(status != null && status.equals("running"))
			{
				if(targets!=null && targets.length>0)
				{
					for(int j=0;j<targets.length;j++)
					{
						realIndex = index+names[j];
						measureList = executeTest(ipAddress);
					}
				}
				else
				{
					realIndex = index;
					measureList = executeTest(ipAddress);
				}
				System.out.println("[ZoneNetworkTest] measureList for "+zoneName +" is "+measureList);
				
				addNewMeasure(zoneName,measureList);
			}
		}
	}
	/**
	 * Returns a measure list and also sets the minDelay, avgDelay, lossPct and availability fields
	 * while parsing. When fping fails to run, it returns -1.0 values with errorMsg set. A
	 * three-token line returns -5.0 delays instead.
	 */
	public ArrayList executeTest(String targetHost)
	{
		
		minDelay = -1.0;
		avgDelay = -1.0;
		lossPct = -1.0;
		ArrayList measureList = new ArrayList();
		
		
	        String pingCommand = "";


         // An IPv4 literal uses fping and an IPv6 literal uses fping6. Anything else is treated as
         // a host name and resolved below.
         boolean isIPV4 = IPV6Helper.validateIPV4(targetHost);
         boolean isIPV6 = false;
		 if(isIPV4)
		 {
		 	pingCommand = new String("/opt/egurkha/bin/fping -q -e -p " + packetInterval +
						" -b " + size + " -c " + numPac + " -t " + timeOut + " " + targetHost);
		 }
		 else
		 {
		 	isIPV6=IPV6Helper.validateIPV6(targetHost);
		 	if(isIPV6)
		 	{
		 		pingCommand = new String("/opt/egurkha/bin/fping6 -q -e -p " + packetInterval +
						" -b " + size + " -c " + numPac + " -t " + timeOut + " " + targetHost);
		 	}
		 }
                if(!isIPV4 && !isIPV6)
		{
			Long  cacheVal = null;
		        long updateTime = -1;
		        long currentTime = System.currentTimeMillis();
		        synchronized(syncFlag)
			{
				cacheVal = (Long)ZoneNetworkTest.ht_targetHostsUpdatedTime.get(targetHost);
				if(cacheVal != null) updateTime= cacheVal.longValue();
			}
			String ipAddress = null;
		        // resolve again when there is no cached entry or it is an hour old
		        if(updateTime <= 0  || (currentTime-updateTime)>= EgConfigInfo.msecPerHour )
			{
				// The timestamp is stored even when resolution fails, so that name is not resolved
				// again until the hour passes. Any address cached earlier stays in place.
				ipAddress = IPV6Helper.getValidIPForHostName(targetHost);
			 	synchronized(syncFlag)
			 	{
					ZoneNetworkTest.ht_targetHostsUpdatedTime.put(targetHost,new Long(currentTime));
					if(ipAddress!=null && ipAddress.length()>0 )
					{
						ZoneNetworkTest.ht_targetHostName.put(targetHost,ipAddress);
					}
				}
			}
		        else
			{
				ipAddress = (String)ZoneNetworkTest.ht_targetHostName.get(targetHost);
			}

                     	// Only the choice of program, fping or fping6, depends on the resolved
                     	// address; the host name itself is still passed to it.
                     	if(ipAddress!=null && ipAddress.length()>0)
                     	{
	         	      if(IPV6Helper.validateIPV4(ipAddress))
			      {
	        	         pingCommand = new String("/opt/egurkha/bin/fping -q -e -p " + packetInterval +
						" -b " + size + " -c " + numPac + " -t " + timeOut + " " + targetHost);
			      }
	          	      else if(IPV6Helper.validateIPV6(ipAddress))
			      {
	                 	 pingCommand = new String("/opt/egurkha/bin/fping6 -q -e -p " + packetInterval +
						" -b " + size + " -c " + numPac + " -t " + timeOut + " " + targetHost);
			      }
	         	      else
			      {
					pingCommand = new String("/opt/egurkha/bin/fping -q -e -p " + packetInterval +
						" -b " + size + " -c " + numPac + " -t " + timeOut + " " + targetHost);
			      }
                      }
		}

		// Falls back to IPv4 fping when no command was chosen, such as for a host name that did
		// not resolve.
		if(pingCommand == null || pingCommand.trim().length() == 0)
		{
			pingCommand = new String("/opt/egurkha/bin/fping -q -e -p " + packetInterval +
					" -b " + size + " -c " + numPac + " -t " + timeOut + " " + targetHost);
		}
		
		
		// The output is read as a list of at least two line lists; the first is parsed, or the
		// second when the first is empty.
		ArrayList pingResponse = EgUtilities.createInstance().getExecOutputLines(pingCommand);
		System.out.println("[ZoneNetworkTest] [executeTest] ==> a1    "+pingResponse);
		if(pingResponse==null || pingResponse.size()<2)
		{
			ArrayList list = new ArrayList();
			errorMsg = new String("Execution of fping failed");
			list.add(new Double(-1.0));
			list.add(new Double(-1.0));
			list.add(new Double(-1.0));
			if(numOutputFields>availabilityIndex)
			list.add(new Double(-1.0));
			return list;
		}
		ArrayList outLines = (ArrayList)pingResponse.get(0);
		System.out.println("[executeTest] ==>   out1  "+outLines);
		boolean error = false;
		if(outLines==null || outLines.size()==0)
		{
			outLines = (ArrayList)pingResponse.get(1);
			if(outLines==null || outLines.size()==0)
				error = true;
		}
		if(error)
		{
			ArrayList list = new ArrayList();
			errorMsg = new String("Execution of fping failed");
			list.add(new Double(-1.0));
			list.add(new Double(-1.0));
			list.add(new Double(-1.0));
			if(numOutputFields>availabilityIndex)
			list.add(new Double(-1.0));
			return list;
		}
		try
		{
			// The loop returns on the first line it does not skip, so at most one line is parsed.
			for(int i=0;i<outLines.size();i++)
			{
				String tmpStr = (String)outLines.get(i);
				System.out.println("[ZoneNetworkTest][executeTest] ==>   line  "+tmpStr);
				// Splitting on ':', '=' and ',' from the " : " after the target on, so that an IPv6
				// target's colons add no tokens. A three token line is read as an unreachable
				// host, a five token line as one with delay figures.
				StringTokenizer tkz = new StringTokenizer(tmpStr.substring(Math.max(0, tmpStr.indexOf(" : "))),":=,");
				int cnt = tkz.countTokens();
				System.out.println("[ZoneNetworkTest][executeTest] ==>   count  "+cnt);
				// A line containing none of ':', '=' or ',' gives one token and is skipped.
				if(cnt==1) continue;
				// For "h : xmt/rcv/%loss = 10/0/100%" the third token is " 10/0/100%". Its third
				// '/' part, "100%", gives loss 100 and availability 0, and both delays are
				// reported as -5.0. Loss stays -5.0 if no '%' is found.
				if(cnt==3)
				{
					tkz.nextToken();
					tkz.nextToken();
					String subStr = tkz.nextToken();
				System.out.println("[ZoneNetworkTest][executeTest] ==>   valueStr "+subStr);
					StringTokenizer tmpTkz = new StringTokenizer(subStr,"/");
					tmpTkz.nextToken();
					tmpTkz.nextToken();
					subStr = tmpTkz.nextToken();
				System.out.println("[ZoneNetworkTest][executeTest] ==>   lossStr "+subStr);
					double packetLoss = -5.0,tmpVal = -5.0;
					if(subStr.indexOf("%")>-1)
					{
						String tmpSubStr = subStr.substring(0,subStr.indexOf("%")).trim();
						try
						{
							packetLoss = Double.parseDouble(tmpSubStr);
						}
						catch(Exception e1)
						{
						}
					}
					ArrayList list = new ArrayList();
					list.add(new Double(tmpVal));
					list.add(new Double(tmpVal));
					list.add(new Double(packetLoss));
					double hostAvailability;
					if(packetLoss == 100.00)
					{
						hostAvailability = 0.0;
					}
					else
					{
						hostAvailability = 100.0;
					}
					if(numOutputFields>availabilityIndex)
						list.add(new Double(hostAvailability));
					System.out.println("[ZoneNetworkTest] [executeTest] Unreachable host ==>   measureList  "+list);
					return list;
				}
				// Any other count is taken as total loss: delays -5.0, loss 100 and availability
				// 0, with errorMsg unchanged.
				if(cnt!=5) 
				{
					ArrayList list = new ArrayList();
					list.add(new Double(-5.0));
					list.add(new Double(-5.0));
					list.add(new Double(100.00));
					if(numOutputFields>availabilityIndex)
						list.add(new Double(0.0));
					return list;
				}
				// For "h : xmt/rcv/%loss = 10/9/10%, min/avg/max = 12.0/15.0/20.0" the tokens are
				// " ", the two labels and the two value groups. The third token gives loss 10 from
				// its third '/' or '%' part, and the fifth gives the delays.
				tkz.nextToken();
				tkz.nextToken();
				String subStr = tkz.nextToken();
				tkz.nextToken();
				String subStr2 = tkz.nextToken();
				StringTokenizer st1 = new StringTokenizer(subStr,"/%");
				if(st1.countTokens()!=3)
				{
					ArrayList list = new ArrayList();
					errorMsg = new String("fping output is not in the expected form");
					list.add(new Double(-1.0));
					list.add(new Double(-1.0));
					list.add(new Double(-1.0));
					if(numOutputFields>availabilityIndex)
					list.add(new Double(-1.0));
					return list;
				}
				st1.nextToken();
				st1.nextToken();
				lossPct = Double.parseDouble(st1.nextToken());
				StringTokenizer st2 = new StringTokenizer(subStr2,"/");
				if(st2.countTokens()!=3)
				{
					ArrayList list = new ArrayList();
					errorMsg = new String("fping output is not in the expected form");
					list.add(new Double(-1.0));
					list.add(new Double(-1.0));
					list.add(new Double(-1.0));
					if(numOutputFields>availabilityIndex)
					list.add(new Double(-1.0));
					return list;
				}
	                      // Availability is all or nothing: 0 only at exactly 100% loss, otherwise
	                      // 100.
	                      if(lossPct == 100.00)
				{
					availability = 0;
				}
				else
				{
					availability = 100;
				}
				// Minimum and average are divided by 1000, so 12.0 and 15.0 become 0.012 and
				// 0.015; the maximum is ignored.
				minDelay = Double.parseDouble(st2.nextToken())/1000.0;
				avgDelay = Double.parseDouble(st2.nextToken())/1000.0;
				measureList.add(new Double(avgDelay));
				measureList.add(new Double(minDelay));
				measureList.add(new Double(lossPct));
				if(numOutputFields>availabilityIndex)
				measureList.add(new Double(availability));
				return measureList;
			}

		}
		catch(Exception e)
		{
			// Reached when a token is missing or a number does not parse, such as a three-token
			// line whose third token has fewer than three '/' parts.
			ArrayList list = new ArrayList();
			if(minDelay <= 0.0)
				list.add(new Double(-1.0));
			if(avgDelay <= 0.0)
				list.add(new Double(-1.0));
			if(lossPct <= 0.0)
			{	list.add(new Double(-1.0));
				availability = -1;
			}
			if(numOutputFields>availabilityIndex)
			list.add(new Double(availability));
			return list;
		}
		// Reached only when every line was skipped; measureList is then empty.
		return  measureList;
	}
}
