import com.egurkha.util.EgUtilities;

import java.util.ArrayList;

/**
 * Runs a command line through /bin/sh (pipes and quotes allowed) in the C locale.
 */
public class RunCmd {

	/** [stdout lines, stderr lines]. */
	public ArrayList getCommandOutputLines(String command) {
		// Setting LC_ALL=C before the command gives the same locale-independent output whatever
		// the agent's own locale is.
		return EgUtilities.createInstance().getExecOutputLines(new String[] {"/bin/sh", "-c", "LC_ALL=C; export LC_ALL; " + command});
	}
}
