/*
 * Builds shell command strings for the zone tests on Solaris hosts. getZoneTestCommands picks a
 * base command by test id and returns it as is for the global zone. For a running non-global zone
 * it wraps the command in zlogin behind a prefix, and for any other zone it returns null. That
 * prefix is held in the static sudoCommand, shared by all callers and set from connectParam under
 * a lock on syncVector.
 */
import java.util.Vector;

/**
*  This file returns commands for zone tests.
*/
public class ZoneCommands  {

	private static String strCommand = null;
	private static String sudoString = new String("/opt/sfw/bin/sudo"); 
	/**
	 * Used only as the lock object that guards writes to sudoCommand.
	 */
	private static Vector syncVector = new Vector();
	/**
	 * Shared prefix placed before zlogin; it is null until the first call that needs it.
	 */
	private static String sudoCommand = null;
	public static long CACHE_PERIOD = 10;
	/**
	 * Separator between key and value in the files that ZoneHelper writes and reads.
	 */
	public static final String DELIMITER = "=";
	public static final String GLOBAL_ZONE = "global";
	public static final String RUNNING_ZONE = "running";
	public static final String INSTALLED_ZONE = "installed";
	public static final String CONFIGURED_ZONE = "configured";
	public static final String TCP_OUT_SEGS = "tcpOutSegs";
	/**
	 * Test ids that getZoneTestCommands switches on; an id not listed there leaves the command
	 * empty.
	 */
	static final int ZONE_DISKSPACETEST_ID 		= 1;	 
	static final int ZONE_RESOURSETEST_ID  		= 2;	
	static final int ZONE_TCPTEST_ID            = 3; 
	static final int ZONE_STATUSTEST_ID         = 4;
	static final int ZONE_RESOURSETEST_DD_ID 	= 5;
	static final int ZONE_OS_VERSION_ID         = 6;
	static final int ZONE_TCPTRAFFICTEST_ID		= 7;
	static final int ZONE_UPTIMETEST_ID  		= 8;
	static final int ZONE_MEMORYTEST_DD_ID 		= 9;	
	public static final boolean addGlobalZone = true;

	public static String getZoneInfo(){
		// zoneadm with -c lists configured zones as well as installed and running ones, and -p
		// prints them in a parseable colon-separated form.
		return "/usr/sbin/zoneadm list -pc";
	}
	
	
	/**
	 * zone must give non-null name and status, because both are trimmed before any check.
	 */
	public static String getZoneTestCommands(Zones zone , int testId,String connectParam)
	{
		String strcmd = "";
		String zoneName = zone.getZoneName().trim();
		String status = zone.getStatus().trim();
		switch (testId)
		{
			case ZONE_MEMORYTEST_DD_ID:
				
				strcmd = "ps -ef -o zone,pmem,pid,args  | sort -r | grep -v \"%MEM\"  ";				
				break;	
			case ZONE_UPTIMETEST_ID :
				
				strcmd = "uptime";				
				break;
			case ZONE_DISKSPACETEST_ID :
				
				strcmd = "df -k -l";				
				break;
			
			case ZONE_RESOURSETEST_ID:
			
				strcmd = "prstat -t 5 2 | tr -s \" \" \" \" | cut -d \" \" -f2,4,5,6,8 ";
				break;
				
			case ZONE_RESOURSETEST_DD_ID:
				
				strcmd = "ps -ef -o zone,pcpu,pid,args  | sort -r | grep -v \"%CPU\"  ";				
				break;		
				
			case ZONE_TCPTEST_ID :
								
				strcmd = "netstat -s -P tcp | grep \"tcpCurrEstab\"";				
				break;
			case ZONE_TCPTRAFFICTEST_ID:				
				strcmd = " netstat -ain ";				
				break;
			case ZONE_OS_VERSION_ID :
				
				strcmd = "uname -sr";				
				break;
		
		}
	
		// Commands for the global zone run directly on the host.
		if (zoneName != null && zoneName.equals(ZoneCommands.GLOBAL_ZONE)){
			return strcmd;
		}else{
			// non-global zones are reached through zlogin, only when running
			if (status != null && status.equals(RUNNING_ZONE))
			{
				// The first caller stores its connectParam, checked again under the lock; a later
				// call with a different connectParam replaces the prefix for every caller.
				if (ZoneCommands.sudoCommand == null)
				{
										
					synchronized (syncVector)
						{
							if (ZoneCommands.sudoCommand == null)
							{
								ZoneCommands.sudoCommand = connectParam;
							}
						}
							
				}
				else
				{
					if (!ZoneCommands.sudoCommand.equals(connectParam))
					{
						synchronized (syncVector)
						{
							ZoneCommands.sudoCommand = connectParam; 
						}
					}
				}
				
				// For example a prefix of "sudo", zone "z1" and the uptime test give "sudo
				// /usr/sbin/zlogin z1 uptime".
				strcmd = ZoneCommands.sudoCommand + " /usr/sbin/zlogin " + zoneName + " " + strcmd;
				System.out.println("[ZoneCommands] 0 strCommand is " + strcmd );  
				return strcmd;
			}
			else
			{
					// Zones that are not running get null, so callers must expect no command.
					return null;
			}
		}
		
	}
		
 	
	public static String getResourceTestCmd(){	
		// prstat -Z adds a summary for each zone; it takes two samples five seconds apart.
		return "prstat -Z 5 2 | tr -s \" \" \"\" ";	
	}

 	public static String getCommondirs(String zoneName){
 		// Pulls the values of the "dir" lines from the zone's configuration, leaving out "pkg-dir"
 		// lines.
 		return "/usr/sbin/zonecfg -z " + zoneName + " info | grep \"dir\" | grep -v \"pkg-dir\" | cut -d \":\" -f2 ";		
 	}
 	
 	/**
 	 * Unlike getZoneTestCommands, this only sets the prefix when none is stored yet, and it does
 	 * not check the zone's status.
 	 */
 	public static String getZoneIpaddress(String zoneName, String connectParam)
 	{
 					
 		String strcmd ="";
 		
 		if (ZoneCommands.sudoCommand == null)
 		{
 			synchronized (syncVector)
 			{
 				if (ZoneCommands.sudoCommand == null)
 				{
 					ZoneCommands.sudoCommand = connectParam;
 				}
 			}
 				
 		}
 		// Lists the zone's inet addresses, leaving out the loopback address.
 		strcmd = ZoneCommands.sudoCommand +" /usr/sbin/zlogin " + zoneName + " /sbin/ifconfig -aZ | grep \"inet\" | grep -v \"127.0.0.1\" | cut -d \" \" -f2";
 		System.out.println("[ZoneCommands] 1 strCommand is " + strcmd );
 		return strcmd;
 	}
 	
 	public static String getZoneNWInterface(String zoneName){
 		return "/usr/sbin/zonecfg -z " + zoneName + " info | grep \"physical\" | cut -d \":\" -f2";
 	}
 	
 	public static String checkForValidOs(){
 		return "/sbin/zonename";
 	}
 	
}
