import com.egurkha.util.EgUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 *Host based test to run prtconf and get system info 
 */

public class SystemInfo_cf extends GenericTest {

	// constructor for test
	public SystemInfo_cf(String[] args) {
		super(args);
		// create two measures: model and serial number
		setMeasureCount(2);
		setConfigInfoTestFlag(false); // system info is dynamic
	}

	// return the system model and serial number reported by prtconf
	public void computeMeasures(Hashtable prevVals) {
		// Agentless runs report no measures, because prtconf must run on the monitored host
		// itself.
		if(!meAgentless) {            
			ArrayList actorDetails = new ArrayList();
			String modelName = "-";
			String serialNo = "-";

			// A missing prtconf binary marks a configuration error rather than reporting "-"
			// values.
			File f = new File("/usr/sbin/prtconf");
			if(f == null || !f.exists ()){
				configError = true;
				return;
			}
			ArrayList outlines = getMeasures("/usr/sbin/prtconf | grep \"System Model:\"");
			if(outlines == null || outlines.size() == 0){
				configError = true;
				return;
			}
			String retstr = (String)outlines.get(0);
			retstr = retstr.trim();
			// Keeps the text after the first colon, e.g. "System Model: X , 123" gives "X , 123".
			retstr =retstr.substring(retstr.indexOf(":") + 1);
			retstr = retstr.trim();
			// A line with no comma gives the model alone; the serial number stays "-".
			int index = retstr.indexOf(",");
			modelName = index < 0 ? retstr : retstr.substring(0,index);
			modelName = modelName.trim();
			serialNo = index < 0 ? serialNo : retstr.substring(index + 1);
			serialNo = serialNo.trim();
			actorDetails.add(modelName);
			actorDetails.add(serialNo);
			// add measure data to result set
			addNewMeasure(actorDetails);
		}              
	}// end computeMeasures

	private ArrayList getMeasures(String cmd) {
		ArrayList outlines = new ArrayList();
                EgUtilities egu = EgUtilities.createInstance();
                outlines = egu.getCommandOutputLines (cmd,false);
		// Callers get an empty list, never null, when the command yields no lines.
		if (outlines != null && outlines.size() >= 1) {
			return outlines;
		} else {
			outlines = new ArrayList();
			return outlines;
		}
	} // end getMeasures()

	public static void main(String[] args) throws Exception{
		Hashtable table = new Hashtable();
            SystemInfo_cf sinfo = new SystemInfo_cf(args);
            sinfo.computeMeasures(table);
            }

}
