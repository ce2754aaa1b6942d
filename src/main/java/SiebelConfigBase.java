import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Base of the Siebel configuration tests: the parameters of four named subsystems, read with the
 * Siebel server manager's command line: <siebel_path>/srvrmgr /g <gateway> /e <enterprise>
 * /s <server> /u <username> /p <password> /c "list params for named subsystem <subsystem>" (the
 * test's arguments -siebel_path, -gateway, -enterprise, -server, -username, -password, the last
 * encrypted). A parameter is a row: its alias, with its value.
 */
public class SiebelConfigBase extends GenericTest {
	String Infrastructure_Objmgr_configuration_subsystem = "InfraObjMgr";
	String Infrastructure_Pricingcache_subsystem = "InfraPricingCache";
	String Infrastructure_Shopping_Service_Subsystem = "InfraShoppingService";
	String Infrastructure_XMLP_Reports_Subsystem = "InfraXMLPReports";
	/** subsystem -> (parameter alias -> [value]) */
	private Hashtable data;

	public SiebelConfigBase(String[] args) {
		super(args);
		setConfigInfoTestFlag(true);
	}

	String methodNameTemplate(String method) {
		return "[" + entity + "." + method + "] ";
	}

	void printOut(String message) {
		System.out.println(message);
	}

	void putInfoMessageToLogfile(String message) {
		logToErrorFile("INFO", entity, message);
	}

	/** Reads the four subsystems' parameters from srvrmgr. */
	void setData() {
		data = new Hashtable();
		String[] subsystems = {Infrastructure_Objmgr_configuration_subsystem, Infrastructure_Pricingcache_subsystem,
				Infrastructure_Shopping_Service_Subsystem, Infrastructure_XMLP_Reports_Subsystem};
		for (int s = 0; s < subsystems.length; s++) {
			String[] command = {getValueForParam("siebel_path") + "/srvrmgr", "/g", getValueForParam("gateway"), "/e",
					getValueForParam("enterprise"), "/s", getValueForParam("server"), "/u", getValueForParam("username"), "/p",
					EgCrypt.decrypt(getValueForParam("password")), "/c", "list params for named subsystem " + subsystems[s]};
			ArrayList out = EgUtilities.createInstance().getExecOutputLines(command);
			// An output of fewer than two entries gives the subsystem an empty parameter table.
			data.put(subsystems[s], parseList(out.size() < 2 ? new ArrayList() : (ArrayList) out.get(0)));
		}
	}

	/** The rows of a srvrmgr list: the columns are where the dashes under the heading are. */
	private Hashtable parseList(ArrayList lines) {
		Hashtable params = new Hashtable();
		for (int i = 1; i < lines.size(); i++) {
			String dashes = (String) lines.get(i);
			// A table starts only where a dash line follows a heading that begins with PA_ALIAS;
			// the loop starts at 1 so the line before always exists.
			if (!dashes.startsWith("----") || !((String) lines.get(i - 1)).startsWith("PA_ALIAS")) {
				continue;
			}
			int valueStart = dashes.indexOf(" -") + 1, valueEnd = dashes.indexOf("  ", valueStart);
			// A table's rows end at the first blank line or at the end of the output.
			for (int row = i + 1; row < lines.size() && ((String) lines.get(row)).trim().length() > 0; row++) {
				// Padding each row to the width of the dashes keeps both substrings in range when
				// a row is shorter than the columns, e.g. dashes "----- -----  ---" give
				// valueStart 6 and valueEnd 11: alias is chars 0 to 5, value chars 6 to 10.
				String line = (String) lines.get(row) + " ".repeat(dashes.length());
				ArrayList values = new ArrayList();
				values.add(line.substring(valueStart, valueEnd).trim());
				// When an alias repeats, the later row replaces the earlier one.
				params.put(line.substring(0, valueStart).trim(), values);
			}
		}
		return params;
	}

	Hashtable getData() {
		return data;
	}

	/** One subsystem's parameters, alias -> [value]; empty when there are none. */
	Hashtable getMeasureData(Hashtable data, String subsystem) {
		Hashtable params = data == null ? null : (Hashtable) data.get(subsystem);
		// The empty table handed back here is not stored in the data.
		return params == null ? new Hashtable() : params;
	}
}
