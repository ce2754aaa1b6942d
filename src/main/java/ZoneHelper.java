/*
 * Helpers for the zone tests: running a command and picking one of the output lists it returns,
 * finding a zone by name, and saving or loading a name-to-value table as "key=value" lines. A
 * single instance is shared through getInstance. The streams for file access are kept in fields
 * and cleared after each write or read.
 */
import com.egurkha.util.EgUtilities;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class ZoneHelper {
	public static ZoneHelper znHpObj = null;

	private DataOutputStream dos = null;
	private DataInputStream dis = null;
	
	/**
	 * Created lazily under the class lock, so every caller gets the same object.
	 */
	public static synchronized ZoneHelper getInstance(){
		if(znHpObj == null){
			znHpObj = new ZoneHelper();
		}
		return znHpObj;
	}

	
	/**
	 * RunCmd returns a list of lists; fewer than two entries, or an empty command, give null, and
	 * otherwise the first list is returned.
	 */
	public static ArrayList getCommandOutput(String command){
		RunCmd runcommand  = null;
		runcommand  = new RunCmd();
		ArrayList lines = null;
		if (command != null && command.length() > 0) {
			lines = runcommand.getCommandOutputLines(command);		
		}
		if (lines == null || lines.size() < 2){
			return null;
		} else{
			return (ArrayList) lines.get(0);
		}
		 
	}
	
	/**
	 * Compares the trimmed names exactly; if several zones match, the last one wins.
	 */
	public Zones getZoneByName(ArrayList zoneList,String zoneName){
		if(zoneList == null || zoneList.size() == 0 )
			return null;
		Zones retZone = null;
		for(int i=0;i<zoneList.size(); i++){
			Zones zon = (Zones)zoneList.get(i) ; 
            String tempName = zon.getZoneName().trim();
            if(tempName != null && tempName.equals(zoneName)){
            	retZone = zon;
            }
		}
		return retZone; 
	}//end of method
	
	/**
	 * Overwrites the file, writing each entry as "key=value" on its own line; the values must be
	 * Double.
	 */
	public void  writeDoubleToFile(Hashtable zoneRunningList,File f){
		try {
			
			dos = new DataOutputStream(new FileOutputStream(f));
			Enumeration e = zoneRunningList.keys();
			while (e.hasMoreElements()) {
				 String key  =(String) e.nextElement();
				 Double value = (Double) zoneRunningList.get(key);
				 String temp = key+ZoneCommands.DELIMITER+value;
				 dos.writeBytes(temp);
				 dos.writeBytes("\n");// sending next element in next line
				 dos.flush();
				  
			 }
			
		} catch (Exception ee) {
			ee.printStackTrace();
		}finally{
			try {
				dos.close();
			} catch (Exception e) {}
			dos = null;
		}
	}


	/**
	 * Returns null when the file is missing. Each line is split on "=", and the value is stored as
	 * a String, not as a Double.
	 */
	public Hashtable readDoubleFromFile(File f){
		Hashtable zoneDoubleList = new Hashtable();
		try {
			if(f.exists() == true ){
				dis = new DataInputStream(new FileInputStream(f));
				String line = null ; 
				while((line=dis.readLine())!= null) {
							
					StringTokenizer st = new StringTokenizer(line,ZoneCommands.DELIMITER);
					String name=st.nextToken();
					String value=st.nextToken();
					zoneDoubleList.put(name,new String(value));
					
				}
			} else {
				return null;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			try {
				dis.close();
			} catch (Exception e) {}
			dis = null;
		}

		return zoneDoubleList;
	}
	
	public ArrayList getCommandOutputLines(String command) {
		ArrayList lines = null;
		EgUtilities egUtils = EgUtilities.createInstance();
		lines = egUtils.getExecOutputLines(command);
		String invalidOutput = "[]"; //empty second list: fall back to the first
		// The second list is the preferred result.
		if (lines != null && lines.size()!= 0){
			String linesStr = lines.get(1).toString();
			if(linesStr.equals(invalidOutput)){
				return (ArrayList)lines.get(0);
			}else{
				return (ArrayList)lines.get(1);
			}
		}else{
			return null;
		}
	}
}//end of class
