import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

/**
 * Base of the tests that read the web adapter's counters (a plug-in of the web server that counts
 * its requests into shared memory). The adapter describes itself in the files
 * <EG_HOME>/agent/config/webadapter.ini.*: shmId=, numStructures= and a server=ADDR:PORT line per
 * address and port it serves.
 */
public abstract class WebAdapterTest extends EgTest {
	static EgConfigInfo configInfo = new EgConfigInfo();
	/** Guards the tests' writes of their configuration into the adapter's memory. */
	static final Object lockForConfigChanges = new Object();
	String egConfigDir = EgInstallInfo.getInstallDir() + "/agent/config/";
	/**
	 * -1 means no adapter file matched yet, and WebServerTest searches again while it stays so.
	 */
	int shmId = -1;
	int numStructures;
	/**
	 * Parallel arrays: one index per server= line of the matching file.
	 */
	String[] srvrAddress = new String[0];
	String[] srvrPorts = new String[0];
	/** The monitored host's address (-hostIp). */
	String hostIpAddress;
	public String host, port;
	private File adapterFile;

	public WebAdapterTest(String[] args) {
		super(args);
		// Every position is checked, and a trailing -hostIp with no value is ignored.
		for (int i = 0; i + 1 < args.length; i++) {
			if (args[i].equalsIgnoreCase("-hostIp")) {
				hostIpAddress = args[i + 1];
			}
		}
	}

	/** Whether the adapter file found by the last searchFiles is still there. */
	boolean isFileExist() {
		return adapterFile != null && adapterFile.exists();
	}

	/**
	 * Reads the adapter files and takes the one that serves portNo on *, _default_ or this host's
	 * address: shmId stays -1 when none does. False when no adapter file can be read.
	 */
	boolean searchFiles() {
		File[] files = new File(egConfigDir).listFiles();
		boolean read = false;
		for (int f = 0; files != null && f < files.length; f++) {
			if (!files[f].getName().startsWith("webadapter.ini.")) {
				continue;
			}
			int id = -1, structures = 0;
			ArrayList addresses = new ArrayList(), ports = new ArrayList();
			try {
				BufferedReader in = new BufferedReader(new FileReader(files[f]));
				String line;
				while ((line = in.readLine()) != null) {
					line = line.trim();
					if (line.startsWith("shmId=")) {
						// A non-numeric value throws, so the file is reported and skipped.
						id = Integer.parseInt(line.substring(6));
					} else if (line.startsWith("numStructures=")) {
						structures = Integer.parseInt(line.substring(14));
					} else if (line.startsWith("server=") && line.lastIndexOf(':') > 7) {
						addresses.add(line.substring(7, line.lastIndexOf(':')));
						ports.add(line.substring(line.lastIndexOf(':') + 1));
					}
				}
				in.close();
				// Set even when this file serves no matching port.
				read = true;
			} catch (Exception e) {
				System.out.println(entity + ": cannot read " + files[f] + ": " + e);
				continue;
			}
			for (int row = 0; row < ports.size(); row++) {
				String address = (String) addresses.get(row);
				// Ports compare as exact strings, so "080" does not match "80".
				if (ports.get(row).equals(portNo) && (address.equals("*") || address.equals("_default_") || address.equals(hostIpAddress))) {
					shmId = id;
					numStructures = structures;
					// Every row of the matching file is kept for isMultiPortServer.
					srvrAddress = (String[]) addresses.toArray(new String[0]);
					srvrPorts = (String[]) ports.toArray(new String[0]);
					adapterFile = files[f];
					return true;
				}
			}
		}
		// True with shmId still -1 when files were read but none serves portNo.
		return read;
	}
}
