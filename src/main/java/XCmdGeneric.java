import com.egurkha.util.EgUtilities;

import java.io.File;
import java.util.ArrayList;

/**
 * Runs commands on a remote Windows host through the winexe the agent's install ships
 * (<EG_HOME>/bin/winexe //<host> "<command>"), and copies a file into the host's folder for the
 * agent's helpers (EgInstallInfo.getXCmdRemoteDirectory).
 */
public class XCmdGeneric {
	private String host;

	public XCmdGeneric(String host) {
		this.host = host;
	}

	/** The command's [stdout lines, stderr lines] on the host. */
	ArrayList executeRemoteCommand(String command) {
		return EgUtilities.createInstance().getExecOutputLines(new String[] {EgInstallInfo.getInstallDir() + "/bin/winexe", "//" + host, command});
	}

	/**
	 * Returns true only if the dir /b stdout has a line exactly equal to fileName. A null exec
	 * result throws.
	 */
	boolean checkForExeOnRemote(String fileName) {
		ArrayList out = executeRemoteCommand("cmd.exe /c dir /b " + EgInstallInfo.getXCmdRemoteDirectory() + fileName);
		return ((ArrayList) out.get(0)).contains(fileName);
	}

	/**
	 * Copies a local file into the host's helper folder, through the remote command's input; throws
	 * when winexe cannot reach the host or cannot copy the file there.
	 */
	boolean copyExeToRemote(String localPath, boolean overwrite) throws Exception {
		// cmd's more reads the local file, which is fed in as stdin, and > writes it to the remote
		// name, replacing any file already there.
		ProcessBuilder copy = new ProcessBuilder(EgInstallInfo.getInstallDir() + "/bin/winexe", "//" + host,
				"cmd.exe /c more > " + EgInstallInfo.getXCmdRemoteDirectory() + new File(localPath).getName());
		// stderr is merged into stdout, and the call blocks until winexe exits; any non-zero exit
		// status throws.
		if (copy.redirectInput(new File(localPath)).redirectErrorStream(true).start().waitFor() != 0) {
			throw new Exception("winexe cannot copy " + localPath + " to " + host);
		}
		return true;
	}
}
