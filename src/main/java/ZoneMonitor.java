/*
 * Keeps one shared, periodically refreshed list of zone records, filled by a single background
 * thread. getInstance creates the one instance, and its constructor starts the thread. run wakes
 * every ten seconds. It calls isValid every half refresh period and ends the thread if that
 * returns false, and it calls findZoneNames every full period. findZoneNames runs commands through
 * ZoneHelper, builds a new list of Zones and swaps it into the static zoneNames under the sync
 * lock, and getAllZoneList reads that field under the same lock.
 */
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

public class ZoneMonitor extends Thread 
{
	
	public ZoneHelper znh = ZoneHelper.getInstance();
	public static ZoneMonitor zoneMon = null;
	private static ArrayList zoneNames = null;
	private static String sync = new String("sync");
	private boolean _bThreadStarted = false;
	long lastUpdateTime = 0;
	long lastGlobalZoneCheckTime = 0;
	private String prefix="sudo";
	
	private ZoneMonitor(String prefix)
	{
		this.prefix=prefix;
		System.out.println("[ZoneMonitor] this.prefix is "+this.prefix+" prefix is "+prefix);
		start();
	}
	
	/**
	 * Every call overwrites the prefix of the one shared instance, so later refreshes use the
	 * prefix of the most recent caller.
	 */
	public static synchronized ZoneMonitor getInstance(String prefix)
	{
		if(zoneMon==null)
		{
			zoneMon = new ZoneMonitor(prefix);
		}
		zoneMon.resetPrefix(prefix);
		return zoneMon;
	}
	
	private void resetPrefix(String prefix)
	{
		this.prefix=prefix;
	}
	
	/**
	 * Compares references, not contents: each completed refresh installs a new list object, so any
	 * refresh since prevList was read yields true. Returns false before the first refresh.
	 */
	public boolean isUpdated(ArrayList prevList)
	{
		if(zoneNames == null) return false;
		if(prevList != getAllZoneList() )
			return true;
		return false;
	}

	public ArrayList getAllZoneList()
	{
		ArrayList list;		
		synchronized(sync)
		{
			list = zoneNames;
		}
		return list;
	}

	public void run()
	{
		_bThreadStarted = true;
		while(true)
		{
			try
			{			
				// Both timestamps start at zero, so the first pass runs the check and the refresh
				// at once.
				long ctime = System.currentTimeMillis();
				if( ctime - lastGlobalZoneCheckTime > (ZoneCommands.CACHE_PERIOD*EgConfigInfo.msecPerMin/2.0) )			
				{
					System.out.println("[ZoneMonitor] calling isValid method at "+(new Date()) );
					lastGlobalZoneCheckTime = ctime;
					// Ends the thread; the zone list then stays as it was last stored.
					if(!isValid()) return;
				}
				if( ctime - lastUpdateTime > ZoneCommands.CACHE_PERIOD*EgConfigInfo.msecPerMin )	
				{
					findZoneNames();		
					lastUpdateTime = ctime;
				}
			}
			catch(Exception e) { e.printStackTrace(); }
			try {
			Thread.sleep(10000L);
			} catch(Exception e) { }
		}
	}
	

	/**
	 * StringTokenizer merges adjacent delimiters, so empty fields vanish: "0:z1::running" splits
	 * to ["0", "z1", "running"], which shifts the positions of later fields.
	 */
	public static String[] split(String sStr, String delimiter)
	{
    	if( sStr==null) return null;
	        StringTokenizer st = new StringTokenizer(sStr, delimiter);
	        String[] ret = new String[st.countTokens()];
	        int i=0;
	        while(st.hasMoreElements())
	        {
	            ret[i] = st.nextElement().toString();
	            i++;
	        }
    	return ret;
	}
	
	public void findZoneNames() 
	{ 			
		String cmd = "";
		ArrayList zoneObjs = null;
		ArrayList lst = null;
		ArrayList cmdOut = null;
		int nSkipLines = 1;
		cmd = ZoneCommands.getZoneInfo();
		lst = znh.getCommandOutput(cmd);
		// On empty output the previously stored list is left untouched.
		if(lst == null || lst.size() <= 0) { System.out.println("[ZoneMonitor] output of "+cmd+" is null"); return; }
		zoneObjs = new ArrayList();
		for(int i = nSkipLines; i < lst.size(); i++)
		{
			String l = lst.get(i).toString().trim();
			String stokens[] = split(l, ":");
			Zones zonsObj = new Zones();
			// name and status are the second and third fields
			if(stokens == null || stokens.length < 3) continue;
			zonsObj.setZoneName(stokens[1]);
			zonsObj.setStatus(stokens[2]);

			// Each zone costs three more commands; only the first output line of each is kept, and
			// "-" is stored when a command gives no output.
			cmd = ZoneCommands.getZoneIpaddress(stokens[1],prefix);
			cmdOut = znh.getCommandOutput(cmd);
			if(cmdOut != null && cmdOut.size() > 0 )
			{
				zonsObj.setIpAddress(cmdOut.get(0)+"");
			}
			else
				zonsObj.setIpAddress("-");

			cmd = ZoneCommands.getZoneTestCommands(zonsObj,ZoneCommands.ZONE_OS_VERSION_ID,prefix);
			cmdOut = znh.getCommandOutput(cmd);

			if(cmdOut != null && cmdOut.size() > 0 )
			{
				zonsObj.setOsName(cmdOut.get(0)+"");
			}
			else
				zonsObj.setOsName("-");

			cmd = ZoneCommands.getZoneNWInterface(stokens[1]);
			cmdOut = znh.getCommandOutput(cmd);
			if(cmdOut != null && cmdOut.size() > 0 )
			{
				zonsObj.setNtInterface(cmdOut.get(0)+"");
			}
			else
				zonsObj.setNtInterface("-");
			zoneObjs.add(zonsObj);
		}
		// The list is fully built before this swap, so readers never see a partial list.
		synchronized(sync) { zoneNames = zoneObjs; }
	}
		
	public boolean isValid()
	{
		String cmd = ZoneCommands.checkForValidOs();
		ArrayList lst = znh.getCommandOutput(cmd);
		if(lst == null || lst.size() == 0) { System.out.println("[ZoneMonitor] output of "+lst+" is null"); return false; }
		String str = lst.get(0).toString().trim();
		boolean valid = true;
		if(str != null && str.equals("global")) valid=true;
		return valid;
	}
	
	public static void main(String[] args)
	{ 
		ZoneMonitor tmon = ZoneMonitor.getInstance("sudo");
		try{
			sleep(10000L);
		} catch(Exception e){ }
		ArrayList zoneObjs = tmon.getAllZoneList();
		for(int i = 0; i < zoneObjs.size(); i++)
		{
			Zones zonsObj = (Zones) zoneObjs.get(i);
		}		
	}
	
}
