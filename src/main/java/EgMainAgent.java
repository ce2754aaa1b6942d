import com.eg.IniFile;

import java.io.FileWriter;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The agent. It runs each test of section [TESTS] of <EG_HOME>/agent/config/eg_tests.ini
 * (key=TestClass args) in a thread of its own, every period, and prints and sends its rows to the
 * manager.
 *
 * java -DEG_HOME=<install dir> EgMainAgent <managerHost> <managerPort>
 */
public class EgMainAgent {
	/** The manager; null when none is given (a test's own main()), and then nothing is sent. */
	static String mgrHost, mgrPort;
	/** How long (ms) RunNetstat's snapshot serves, and whether netstat exists here (else /proc/net). */
	public static long netstatCacheTime = 60000;
	/**
	 * Checked once, when the class loads.
	 */
	public static boolean isNetStatExistsOnLinux = new File("/bin/netstat").exists() || new File("/usr/bin/netstat").exists();
	/** Whether PowerShell on this host runs signed scripts only (Windows). */
	public static boolean isPSSignedScriptEnabled = false;
	/** Options added to cscript's command line on remote Windows hosts. */
	public static String strCScriptOptionalParamters = "";

	public EgMainAgent(String managerHost, String managerPort) {
		mgrHost = managerHost;
		mgrPort = managerPort;
		new EgCloudAgentCheck(this);
	}

	/**
	 * Starts a thread for every [TESTS] entry; the WebSiteTest and WebServerTest entries (lines
	 * "-host <name> -port <port> ...") go to one WebSiteTester and one WebServerTester.
	 */
	public void startTests() {
		IniFile ini = new IniFile(EgInstallInfo.getInstallDir() + "/agent/config/eg_tests.ini");
		ArrayList keys = ini.getKeys("TESTS");
		ArrayList siteLines = new ArrayList();
		ArrayList serverLines = new ArrayList();
		for (int i = 0; i < keys.size(); i++) {
			String line = ini.getValue("TESTS", (String) keys.get(i)).trim();
			if (line.startsWith("WebSiteTest ")) {
				// 12 is the length of "WebSiteTest ", so only the tester's arguments are kept.
				siteLines.add(line.substring(12).trim());
			} else if (line.startsWith("WebServerTest ")) {
				// 14 is the length of "WebServerTest ".
				serverLines.add(line.substring(14).trim());
			} else {
				// Each remaining line gets a thread of its own. A line that fails to start is
				// logged and skipped.
				startTest(line);
			}
		}
		try {
			if (siteLines.size() > 0) {
				new WebSiteTester(new ThreadGroup("WebSiteTester"), "WebSiteTester", this, mgrHost, mgrPort, null)
						.startTester((String[]) siteLines.toArray(new String[0]), new Integer(getPeriod(siteLines)));
			}
			if (serverLines.size() > 0) {
				new WebServerTester(new ThreadGroup("WebServerTester"), "WebServerTester", this, mgrHost, mgrPort, null)
						.startTester((String[]) serverLines.toArray(new String[0]), new Integer(getPeriod(serverLines)));
			}
		} catch (Throwable e) {
			logToErrorFile("ERROR", "EgMainAgent", "cannot start the web testers: " + e);
		}
	}

	/** The period (ms) of a tester's lines: the first line's -egMeasPeriod, else 300 s. */
	static int getPeriod(ArrayList lines) {
		StringTokenizer st = new StringTokenizer((String) lines.get(0));
		while (st.hasMoreTokens()) {
			if (st.nextToken().equalsIgnoreCase("-egMeasPeriod") && st.hasMoreTokens()) {
				// Seconds to milliseconds, so 60 becomes 60000. A value that is not a number
				// throws, and startTests logs it.
				return Integer.parseInt(st.nextToken()) * 1000;
			}
		}
		return 300000;
	}

	/** Creates the test a [TESTS] line names, with the line's arguments, and runs it every period. */
	void startTest(String line) {
		StringTokenizer st = new StringTokenizer(line);
		if (!st.hasMoreTokens()) {
			return;
		}
		String className = st.nextToken();
		// Arguments are split at whitespace, so none can contain a space.
		String[] args = new String[st.countTokens()];
		for (int i = 0; i < args.length; i++) {
			args[i] = st.nextToken();
		}
		final EgTest test;
		try {
			// The test class needs a public constructor taking String[].
			test = (EgTest) Class.forName(className).getConstructor(String[].class).newInstance((Object) args);
		} catch (Throwable e) {
			logToErrorFile("ERROR", className, "cannot create the test: " + e);
			return;
		}
		new Thread(className) {
			public void run() {
				runTest(test);
			}
		}.start();
	}

	/** One run each period: executeTest, its rows to the manager, its DD, freeTest. */
	void runTest(EgTest test) {
		// The schedule is fixed-rate from the first run: nextRun advances by one period whatever a
		// run takes. A run longer than the period makes the next one start at once.
		long nextRun = System.currentTimeMillis();
		while (true) {
			try {
				if (!test.executeTest()) {
					logToErrorFile("ERROR", test.entity, "the test failed: " + test.errorMsg);
				}
				String[] rows = getRows(test);
				for (int i = 0; i < rows.length; i++) {
					System.out.println(rows[i]);
				}
				sendToManager(mgrHost, mgrPort, test.entity, rows);
				runDD(test);
				test.freeTest();
				// Cleared so the same rows are not sent again next period.
				test.results.clear();
			} catch (Throwable e) {
				// Any failure is logged, and the thread still sleeps and runs again.
				logToErrorFile("ERROR", test.entity, e.toString());
			}
			nextRun += test.measurePeriod;
			try {
				Thread.sleep(Math.max(0, nextRun - System.currentTimeMillis()));
			} catch (InterruptedException e) {
				// An interrupt ends this test's thread.
				return;
			}
		}
	}

	/**
	 * The lines for a test's results: reportingName, portNo, site, info, measurementHost,
	 * testDateAndTime, then value and state for each measure, tab-separated.
	 */
	static String[] getRows(EgTest test) {
		ArrayList rows = new ArrayList();
		Enumeration e = test.results.elements();
		while (e.hasMoreElements()) {
			EgResultSet rs = (EgResultSet) e.nextElement();
			// rs.index holds site and info, split here at the first separator.
			int sep = rs.index.indexOf(EgTest.siteAndInfoSeparator);
			String line = test.reportingName + "\t" + test.portNo + "\t" + rs.index.substring(0, sep) + "\t"
					+ rs.index.substring(sep + 1) + "\t" + test.measurementHost + "\t" + test.testDateAndTime;
			for (int k = 0; k < rs.values.length; k++) {
				line += "\t" + rs.values[k] + "\t" + rs.thresholds[k].state;
			}
			rows.add(line);
		}
		return (String[]) rows.toArray(new String[0]);
	}

	/**
	 * Calls each public <Measure>_dd method of the test's X_DD class, if there is one, once per row:
	 * test class, measure, targetHost, reportingName, portNo, site, info, measurementHost,
	 * testDateAndTime, state, and the test.
	 */
	static void runDD(EgTest test) {
		String testClass = test.getClass().getName();
		Object dd;
		try {
			dd = Class.forName(testClass + "_DD").getConstructor(String.class).newInstance(test.entity);
		} catch (ClassNotFoundException e) {
			return;
		} catch (Exception e) {
			logToErrorFile("ERROR", test.entity, "cannot create its DD: " + e);
			return;
		}
		Method[] methods = dd.getClass().getMethods();
		for (int m = 0; m < methods.length; m++) {
			String name = methods[m].getName();
			// Only public methods whose names end in "_dd" and that take 11 parameters are called.
			// "Cpu_dd" is passed the measure name "Cpu".
			if (!name.endsWith("_dd") || methods[m].getParameterCount() != 11) {
				continue;
			}
			Enumeration e = test.results.elements();
			while (e.hasMoreElements()) {
				EgResultSet rs = (EgResultSet) e.nextElement();
				int sep = rs.index.indexOf(EgTest.siteAndInfoSeparator);
				try {
					methods[m].invoke(dd, testClass, name.substring(0, name.length() - 3), test.targetHost, test.reportingName,
							test.portNo, rs.index.substring(0, sep), rs.index.substring(sep + 1), test.measurementHost,
							test.testDateAndTime, rs.thresholds[0].state, test);
				} catch (Exception ex) {
					// Logs the method's own exception rather than the reflection wrapper. A
					// failing row does not stop the others.
					logToErrorFile("ERROR", test.entity, name + ": " + (ex.getCause() != null ? ex.getCause() : ex));
				}
			}
		}
	}

	/**
	 * Sends lines to the manager in one HTTP POST, the first line naming what follows; true when
	 * the manager took them.
	 */
	static boolean sendToManager(String mgrHost, String mgrPort, String header, String[] lines) {
		// Without a manager nothing is sent.
		if (mgrHost == null || mgrPort == null) {
			return false;
		}
		try {
			String body = header + "\n";
			for (int i = 0; i < lines.length; i++) {
				body += lines[i] + "\n";
			}
			HttpURLConnection con = (HttpURLConnection) new URL("http://" + mgrHost + ":" + mgrPort + "/").openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			OutputStream out = con.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			// Only a 200 response counts as taken.
			boolean sent = con.getResponseCode() == 200;
			con.disconnect();
			return sent;
		} catch (Exception e) {
			System.out.println("EgMainAgent: cannot send to the manager " + mgrHost + ":" + mgrPort + ": " + e);
			return false;
		}
	}

	/** Appends one line to <EG_HOME>/agent/logs/error_log, and prints it. */
	static synchronized void logToErrorFile(String level, String who, String msg) {
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + level + " " + who + " " + msg;
		System.out.println(line);
		try {
			File logs = new File(EgInstallInfo.getInstallDir() + "/agent/logs");
			logs.mkdirs();
			FileWriter out = new FileWriter(new File(logs, "error_log"), true);
			out.write(line + "\n");
			out.close();
		} catch (Exception e) {
			System.out.println("EgMainAgent: cannot write the error log: " + e);
		}
	}

	/**
	 * Installs an upgrade package: a zip holding the helper's class (<name>.class at its top) and the
	 * files to install, by their paths under EG_HOME. The helper, loaded as UpgradeHelper, is
	 * called before and after each file is put in place; it logs to agent/logs. A file put in place
	 * keeps the mode of the one it replaces.
	 */
	static void upgrade(String packageZip) throws Exception {
		// Ends with a separator, which EgClassLoader needs.
		String home = EgInstallInfo.getInstallDir() + File.separator;
		new File(home + "agent/logs").mkdirs();
		ZipFile zip = new ZipFile(packageZip);
		ArrayList files = new ArrayList();
		String helper = null;
		for (Enumeration e = zip.entries(); e.hasMoreElements();) {
			ZipEntry entry = (ZipEntry) e.nextElement();
			// A .class entry with no '/' is the helper and is copied to EG_HOME. If there are
			// several, the last one wins.
			if (entry.getName().endsWith(".class") && entry.getName().indexOf('/') < 0) {
				helper = entry.getName().substring(0, entry.getName().length() - 6);
				Files.copy(zip.getInputStream(entry), Paths.get(home + entry.getName()), StandardCopyOption.REPLACE_EXISTING);
			} else if (!entry.isDirectory()) {
				files.add(entry);
			}
		}
		UpgradeHelper h = (UpgradeHelper) new EgClassLoader(home).loadClass(helper).getConstructor(String.class).newInstance(home);
		h.preInstallProcessing();
		for (int i = 0; i < files.size(); i++) {
			ZipEntry entry = (ZipEntry) files.get(i);
			h.filePreProcessing(entry.getName());
			new File(home + entry.getName()).getParentFile().mkdirs();
			Path target = Paths.get(home + entry.getName());
			// The old mode is read before the copy overwrites it. Reading it throws on a file
			// system without POSIX permissions.
			Set mode = Files.exists(target) ? Files.getPosixFilePermissions(target) : null;
			Files.copy(zip.getInputStream(entry), target, StandardCopyOption.REPLACE_EXISTING);
			if (mode != null) {
				Files.setPosixFilePermissions(target, mode);
			}
			h.filePostProcessing(entry.getName());
		}
		h.postInstallProcessing();
		zip.close();
	}

	/** EgMainAgent <managerHost> <managerPort>, or EgMainAgent -upgrade <package.zip>. */
	public static void main(String[] args) throws Exception {
		// -upgrade needs the path of a package after it.
		if (args.length > 1 && args[0].equals("-upgrade")) {
			upgrade(args[1]);
			return;
		}
		// Missing arguments leave the manager null, so rows are only printed.
		new EgMainAgent(args.length > 0 ? args[0] : null, args.length > 1 ? args[1] : null).startTests();
	}
}
