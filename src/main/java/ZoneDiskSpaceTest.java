/*
 * Reports disk space for each zone by running "df -k -l" in it through ZoneCommands and
 * ZoneHelper. Each mount gets total, used and free space in MB plus percent used. Rows with wrong
 * column counts, removable media or zero size are skipped. A mount is also dropped when one of the
 * zone's configured dir entries occurs in its path, unless the object name starts with "running".
 */
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class ZoneDiskSpaceTest extends GenericTest {

	ZoneHelper znh = ZoneHelper.getInstance();
	ZoneMonitor zoneMon = null;
	/**
	 * Prefix used before zlogin; the connect_using parameter replaces the default.
	 */
	public String prefix = "sudo";
	public ZoneDiskSpaceTest(String args[]){
		super(args);
		setMeasureCount(4); //four columns->total size,used,free,percent
		String connc = getValueForParam("connect_using");
		if(connc != null && connc.length() > 0){
			this.prefix = connc;
		}
		// The zone list comes from the ZoneMonitor instance obtained for this prefix.
		this.zoneMon = ZoneMonitor.getInstance(prefix);
	}

	public void computeMeasures(Hashtable ht){
		ArrayList zoneList = zoneMon.getAllZoneList();
		
		parse(zoneList);
	}
	
	
	public void parse(ArrayList zoneList){

		Zones zoneObj = null;
				
		if(zoneList==null || zoneList.size() <= 0 ){
			System.out.println("[ZoneDiskSpaceTest] failed to get zone's info");
			return;
		}
			
		for (int i=0 ; i<zoneList.size() ; i++ ){
			zoneObj = (Zones)zoneList.get(i);
			
			// For a non-global zone that is not running, cmd is null; getCommandOutput then
			// returns null and the zone is skipped.
			String cmd = ZoneCommands.getZoneTestCommands(zoneObj, ZoneCommands.ZONE_DISKSPACETEST_ID, this.prefix);
			ArrayList zoneDiskLines = znh.getCommandOutput(cmd);
			int noOfLines = 0;
			if(zoneDiskLines != null && zoneDiskLines.size() > 0){
				noOfLines = zoneDiskLines.size();
			}			
			System.out.println("[ZoneDiskSpaceTest] output of  the " + zoneObj.getZoneName() +"'s  command  is " + cmd +" " );
			if (zoneDiskLines == null  || zoneDiskLines.size() == 0 ) //no disk details
				continue; 
			
			
			for (int j=0; j<noOfLines; j++){
				String eachDiskDetails = (String) zoneDiskLines.get(j); 
				long usedSize,freeSize = 0;
				if(eachDiskDetails.startsWith("Filesystem")){
					continue;//no need first line
				}
				StringTokenizer mystrToken = new StringTokenizer(eachDiskDetails);				
				// Only the usual six df columns are parsed, so rows that df splits over two lines
				// are dropped.
				if(mystrToken.countTokens() != 6){
					continue;			
				}
				// Skips the filesystem and size columns.
				mystrToken.nextToken();  //ignoring
				mystrToken.nextToken();
				try {
					// These are df's used and avail columns, held as usedSize and freeSize. The
					// reported values are MB = KB/1024, and "total" is their sum.
					String used = mystrToken.nextToken().trim();
					usedSize = Long.parseLong(used);					
					String available = mystrToken.nextToken().trim();
					freeSize = Long.parseLong(available);					
				} catch (Exception e) {
					continue;
				} 
				
				// Skips the capacity column, because the percentage is computed from used and free
				// instead.
				mystrToken.nextToken();
				String mountDir = mystrToken.nextToken();
							
				// A zero sum is skipped here, which also keeps the percentage below from dividing
				// by zero.
				if ( mountDir.indexOf("cdrom") >= 0 || mountDir.indexOf("/dev/fd") >=0 || mountDir.indexOf("/mnt/floppy") >=0 || (usedSize + freeSize == 0) ){   //ignoring cdrom or floppy
					continue;
				}
				
               // For example 300 KB used and 700 KB free give 30.0 percent.
               double usedPert = ((double)usedSize/(usedSize + freeSize)) * 100;            
                       				  
				ArrayList valuesList = new ArrayList();				
                double freeMb; 
				double totalMb = ((double)(usedSize + freeSize))/1024; //KB to MB
                double usedMb = ((double)usedSize)/1024;				
				freeMb = ((double)freeSize)/1024;
				
				// The zone's configured dirs are fetched again for every mount row.
				String dirsCmd = ZoneCommands.getCommondirs(zoneObj.getZoneName() + "");
				ArrayList zoneDirs = ZoneHelper.getCommandOutput(dirsCmd);
			
				valuesList.add(new Double(totalMb));
				valuesList.add(new Double(usedMb));
				valuesList.add(new Double(freeMb));
				valuesList.add(new Double(usedPert));
				
				// Object names take the form "zone:mountpoint".
				String objName = zoneObj.getZoneName() + ":" + mountDir;
				boolean duplicate = false;
				if (objName != null && objName.startsWith(ZoneCommands.RUNNING_ZONE)){
					duplicate = false;
				} else{
					duplicate = isDuplicate(zoneDirs, mountDir);
				}
				if (!duplicate){
					addNewMeasure(objName, valuesList);
				}
			}
		}
	}	

/**
 * A mount counts as a duplicate when any trimmed dir line occurs inside its path, so the dir
 * "/usr" also matches "/usr/local".
 */
public boolean isDuplicate(ArrayList zoneDiskLines,String mountPoint ){
	if(zoneDiskLines == null || zoneDiskLines.size()==0)
		return false;
	int j = 0;
	boolean isDuplicate = false;
	for(j=0;j<zoneDiskLines.size();j++){
		String strDisk = zoneDiskLines.get(j).toString().trim();
		if(mountPoint.indexOf(strDisk) >= 0 ){
			isDuplicate = true;
			break;
		}
	}
	return isDuplicate;
}

	/**
	 * Runs the test every ten seconds until an exception ends the loop.
	 */
	public static void main(String args[]){

		ZoneDiskSpaceTest zt = new ZoneDiskSpaceTest(args);	
		try{
			while(true){
				Hashtable ht = new Hashtable();
				zt.computeMeasures(ht);	
				Thread.currentThread().sleep(10000);
			}
		}catch(Exception e){
			e.printStackTrace();
			System.out.println("Exceptione ==>" + e );
		}
			
	}	

}
