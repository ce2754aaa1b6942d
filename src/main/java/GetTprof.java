/*
 * Collects per-process CPU figures by running the tprof profiler over a two-second sleep, joins
 * them with ps output and caches the result for callers. runTprof is the entry point. It returns
 * the cached tables while the cache window holds; otherwise it calls GetTprofOut and then
 * getPsOut. GetTprofOut first waits for or kills running tprof or trace sessions, then runs the
 * profiler with retries and sums the profile file's per-PID values. getPsOut maps each PID to its
 * user and command. Static tables shared by all instances hold the latest results under lock
 * sync1, while sync2 lets only one thread collect at a time.
 */
import com.eg.IniFile;
import com.egurkha.util.EgUtilities;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class GetTprof {
	/**
	 * Millisecond timestamp of the last collection; cached tables are served while the current
	 * time minus this is at most timeOut.
	 */
	public static long lastRunTime = 0;
	public static long timeout1 = 48500; // 48.5 seconds
	public static long timeout2 = 72100; // 72.1 seconds
	public static long timeout3 = 123000; // 123 seconds

	/**
	 * The current cache window, chosen again after each collection from the three tiers above.
	 */
	public static long timeOut = timeout1;

	/**
	 * Built with new String so each lock is a distinct object and not a shared interned literal.
	 */
	private static String sync1 = new String("sync1");
	private static String sync2 = new String("sync2");

	/**
	 * Maps each PID to "user:args" from the latest ps run; it is filled only for the join in
	 * runTprof and reset to empty afterwards.
	 */
	private static Hashtable psCpu = new Hashtable();
	private static Hashtable tprofOut = new Hashtable();
	/**
	 * Joins the tprof and ps tables, keyed "pid#args#user" with the summed tprof value.
	 */
	private static Hashtable tprofResults = new Hashtable();;
	
	
	/**
	 * Base path of the profile file that is read after tprof finishes; ".prof" is appended to it.
	 */
	String tmpFile = EgInstallInfo.getInstallDir() + "/sleep";


	public Hashtable GetTprofOut() {

		int no_of_tries;

		boolean runStatus = false;

		// This may be null if the listing fails; then no user matches, so every matching PID goes
		// to pidsToKilled and waits instead of being killed.
		String egurkhaInsalledUser = getEgurkhaInsalledUser();

		no_of_tries = 0;

		// Polls ps up to ten times; leaving with runStatus false means no tprof or trace session
		// was seen, so profiling may start.
		while (no_of_tries < 10) {

			Hashtable psOut = getPsOut();
			// An empty ps table counts as no session running.
			if (psOut == null || psOut.size() == 0) {
				break;

			}

			Enumeration keys = psOut.keys();
			runStatus = false;
			String key;
			ArrayList pidsToRemoved = new ArrayList();
			ArrayList pidsToKilled = new ArrayList();
			while (keys.hasMoreElements()) {
				key = (String) keys.nextElement();
				if (key == null)
					continue;

				String ret = (String) psOut.get(key);

				if (ret != null) {
					ret = ret.trim().toLowerCase();

					// Tests the lowercased "user:args" text: either the command itself starts with
					// "tprof ", or the args contain the full tprof or trace binary path.
					if (ret.substring(ret.indexOf(":") + 1).startsWith("tprof ") || ret.indexOf("/usr/bin/tprof ") >= 0 || ret.indexOf("/usr/bin/trace ")>=0 || ret.indexOf("/usr/sbin/trace ")>=0) {
						runStatus = true;
						
						int index1 = ret.indexOf(":");
						if(index1 >= 0) {
							String user = ret.substring(0, index1);
							if(user != null) {
								if(user.equalsIgnoreCase(egurkhaInsalledUser)) {
									pidsToRemoved.add(key);
								}else {
									pidsToKilled.add(key);
								}
								
							}
						}
						

					}

				}

			}
			if (runStatus == false) {
				System.out.println(" [GetTprof]  tprof command was not running in the system. we can run now ");
				break;
			}


			// Sessions owned by the same user as the agent start script are killed outright so the
			// next poll can find them gone.
			if (pidsToRemoved != null && pidsToRemoved.size() > 0) {
				for (int i = 0; i < pidsToRemoved.size(); i++) {

					String cmd =  "kill -9 " + (String) pidsToRemoved.get(i) ;
					EgUtilities.createInstance().getExecOutputLines(cmd);
				}
			}
			// tprof sessions of other users are not killed; wait for them to finish
			if(pidsToKilled != null && pidsToKilled.size()>0) {
				boolean needSleep = false;
				for (int i = 0; i < pidsToKilled.size(); i++) {
					String cmd =  "kill -9 " + (String) pidsToKilled.get(i) ;
					needSleep = true;
					break;
				}
				// Waits six seconds before polling again, giving the other user's session time to
				// end.
				if(needSleep) {
					
					try {
						Thread.sleep(6000);
					} catch (Exception e) {					
						
					}
				}
			}

			no_of_tries++;

		}

		// After ten polls that still saw a session, no_of_tries is 10 and the method skips
		// profiling and returns an empty table.
		if (no_of_tries != 10 && runStatus == false) {

			String iniFilePath = EgInstallInfo.getInstallDir()
					+ "/agent/config/eg_tests.ini";

			IniFile iniFile1 = new IniFile(iniFilePath);
			String pre = iniFile1.getValue("AGENT_SETTINGS", "AixTprofPrefix");

			// An absent value or "none" means no prefix; otherwise a trailing space separates the
			// prefix from tprof, e.g. prefix "p" gives "p tprof -P all -x sleep 2".
			if (pre == null || pre.equalsIgnoreCase("none")) {
				pre = "";
			}

			pre = pre.trim();

			if (pre.length() > 0) {
				pre = pre + " ";
			}

			String cmd = pre
					+ "tprof -P all -x sleep 2";

			Hashtable tProfOutput = new Hashtable();

			try {

				ArrayList strList = null;

				ArrayList list = null;
				int n, k;
				String tmp;

				int maxRetry = 3;

				ArrayList out = new ArrayList();
				int inUse = 0;
				// Up to three attempts with a three-second pause between them, retried only while
				// the output reports "Only one trace session".
				for (int i = 0; i < maxRetry; i++) {

					if (i != 0) {

						try {
							Thread.sleep(3000);
						} catch (Exception ex) {

						}

					}

					out = EgUtilities.createInstance().getExecOutputLines(
							cmd);
					// The exec result must hold at least two line lists; the first and second are
					// both scanned for the busy message.
					if (out == null || out.size() < 2) {
						System.out.println("GetTProf - command failed - "
								+ cmd + " Output is " + out);

						return new Hashtable();
					}

					strList = (ArrayList) out.get(0);
					if (strList == null) {

						System.out.println("GetTProf - command failed - "
								+ cmd + " Output is " + out);

						return new Hashtable();
					}

					inUse = 0;
					for (k = 0; k < strList.size(); k++) {

						if (((String) strList.get(k))
								.indexOf("Only one trace session") >= 0) {
							inUse = 1;
							break;
						}

					}

					if (inUse == 0) {

						list = (ArrayList) out.get(1);
						if (list != null && list.size() > 0) {
							for (k = 0; k < list.size(); k++) {

								if (((String) list.get(k))
										.indexOf("Only one trace session") >= 0) {
									inUse = 1;
									break;
								}
							}
						}
					}
					if (inUse == 0)
						break;

					continue;

				}

				if (strList == null || strList.size() == 0) {

					System.out.println("GetTProf - command failed - " + cmd);

					return new Hashtable();
				}

				// Only a run whose final line in the first list is exactly "Generating sleep.prof"
				// is treated as having produced a profile.
				k = strList.size() - 1;

				tmp = (String) strList.get(k);

				if (tmp != null && tmp.length() > 0) {
					tmp = tmp.trim();
				}

				if (tmp.equalsIgnoreCase("Generating sleep.prof") == false) {
					return tProfOutput;
				}

				ArrayList lines = new ArrayList();

				// read from file
				BufferedReader in = null;

				String str = null;

				try {

					// Any read failure leaves lines empty, which is reported below as a missing
					// file.
					FileInputStream fr = new FileInputStream(tmpFile + ".prof");
					in = new BufferedReader(new InputStreamReader(fr));

					str = null;

					while ((str = in.readLine()) != null) {

						lines.add(str.trim());

					}
					in.close();

				} catch (Exception ex) {

					try {
						in.close();
					} catch (Exception exp) {

					}

				}

				if (lines == null || lines.size() == 0) {

					System.out.println("GetTProf Error - file " + tmpFile
							+ ".prof is not found!");

					return new Hashtable();
				}

				strList = lines;

				n = strList.size();

				int startProcIndex = 0;

				for (k = 0; k < n; k++) {

					tmp = (String) strList.get(k);

					startProcIndex++;

					// Data rows begin after the header line that starts with "Process" and
					// contains "PID".
					if (tmp.startsWith("Process") && tmp.indexOf("PID") > -1) {

						String currentKey, value, tmp1;

						StringTokenizer st;

						for (int l = startProcIndex; l < n; l++) {

							tmp1 = (String) strList.get(l);

							if (tmp1 != null) {
								tmp1 = tmp1.trim();
							}

							if (tmp1 == null || tmp1.length() == 0
									|| tmp1.startsWith("==")) {
								continue;
							}

							if (tmp1.startsWith("Total")) {
								continue;
							}

							st = new StringTokenizer(tmp1);

							// Rows with seven or fewer tokens are skipped. In a row such as "java
							// 4321 77 12.5 …", the second token "4321" is the key and the fourth,
							// "12.5", is the value.
							if (st.countTokens() <= 7) {
								continue;
							}

							tmp = st.nextToken();

							currentKey = st.nextToken().trim();

							tmp = st.nextToken();

							value = st.nextToken().trim();

							// A PID that appears on several rows gets its values added, e.g. 12.5
							// and 3.0 give 15.5; rows whose value is not numeric are skipped.
							if (tProfOutput.containsKey(currentKey) == false) {

								double d = -5.0;

								try {
									d = Double.parseDouble(value);
								} catch (Exception ex) {

									continue;
								}

								tProfOutput.put(currentKey, new Double(d));

							} else {

								// process value
								double d = -5.0, dd;

								try {
									d = Double.parseDouble(value);
								} catch (Exception ex) {

									continue;
								}

								Double dgg = (Double) tProfOutput
										.get(currentKey);
								if (dgg != null) {
									dd = dgg.doubleValue();
									dd += d;
									tProfOutput.put(currentKey, new Double(dd));
								}

							}

						}

					}

				}
				return tProfOutput;
			} catch (Exception ex) {
				ex.printStackTrace();

			}

			return tProfOutput;
		}

		System.out
				.println(" [GetTprof] tprof command is running in the system. we can't run tprof now so return "
						+ runStatus + "  " + no_of_tries);

		return new Hashtable();

	}

	public Hashtable getPsOut() {

		// Each row is split into PID, user and the rest of the line; e.g. "1234 root
		// /usr/bin/tprof -x" is stored as "1234" mapped to "root:/usr/bin/tprof -x".
		String psCmd = "ps -e -o pid,user,args";

		Hashtable table = new Hashtable();

		try {

			ArrayList list = EgUtilities.createInstance().getExecOutputLines(
					psCmd);
			if (list == null || list.size() < 2) {

				System.out.println("GetTProf - command failed - " + psCmd
						+ " Output is " + list);

				return new Hashtable();
			}

			ArrayList psoutput = (ArrayList) list.get(0);

			if (psoutput == null || psoutput.size() == 0) {

				System.out.println("the psoutput is null");

				return new Hashtable();

			}

			int n = psoutput.size();

			for (int k = 0; k < n; k++) {

				String val = (String) psoutput.get(k);

				if (val == null || val.length() == 0)

					continue;

				// Skips the header row, and any row containing "PID" anywhere in it.
				if (val.indexOf("PID") > -1)
					continue;

				StringTokenizer t = new StringTokenizer(val);

				if (t.countTokens() > 2) {

					val = t.nextToken().trim();

					String user = t.nextToken().trim();

					String value = t.nextToken().trim();

					while (t.hasMoreTokens()) {
						String val1 = t.nextToken().trim();
						value += " " + val1;
					}

					table.put(val, user + ":" + value);

				}
			}

		} catch (Exception ex) {

			ex.printStackTrace();

		}

		return table;
	}



	public Hashtable runTprof() {

		Hashtable res = new Hashtable();

		long currentTime = 0;

		currentTime = System.currentTimeMillis();

		// Fast path without sync2: callers inside the window get copies of the cached tables and
		// never wait for a collection.
		if (currentTime - lastRunTime <= timeOut) {

			synchronized (sync1) {
				psCpu = new Hashtable();
				
				res.put("tprof", tprofOut.clone());
				res.put("topcpu", tprofResults.clone());
				
			}

		} else {

			Hashtable tprofOutRecent = new Hashtable();
			Hashtable psOutRecent = new Hashtable();

			synchronized (sync2) {

				currentTime = System.currentTimeMillis();

				// Checks the time again after taking sync2, because another thread may have
				// finished a collection while this one was waiting.
				if (currentTime - lastRunTime <= timeOut) {

					synchronized (sync1) {
						psCpu = new Hashtable();
						res.put("tprof", tprofOut.clone());
						res.put("topcpu", tprofResults.clone());
					}

				} else {

					currentTime = System.currentTimeMillis();
					// Stamping the time before the slow collection makes concurrent callers take
					// the cached path instead of queuing behind this run.
					lastRunTime = currentTime;
					long totalTime = lastRunTime;

					tprofOutRecent = GetTprofOut();

					lastRunTime = System.currentTimeMillis();
					psOutRecent = getPsOut();
					lastRunTime = System.currentTimeMillis();

					// cached results stay valid for three times the collection time, rounded up to a tier
					long time = ((lastRunTime - totalTime) * 3);

					if (time <= timeout1) {

						timeOut = timeout1;
					} else if (time <= timeout2) {

						timeOut = timeout2;
					} else {

						timeOut = timeout3;

					}

					synchronized (sync1) {
						psCpu = psOutRecent;
						tprofOut = tprofOutRecent;
						lastRunTime = System.currentTimeMillis();
						tprofResults = new Hashtable();

						if (tprofOut != null) {

							Enumeration enm = tprofOut.keys();
							String key;
							String psKey;
							String cmp, userName;

							while (enm.hasMoreElements()) {

								key = (String) enm.nextElement();
								// Only PIDs present in both tprof and ps output enter the joined
								// table.
								psKey = (String) psCpu.get(key);
								if (psKey == null) {

									continue;
								}

								int index = psKey.indexOf(":");

								if (index < 0) {
									continue;
								}

								userName = psKey
										.substring(0, psKey.indexOf(":"));

								cmp = psKey.substring(psKey.indexOf(":") + 1);
								if (cmp == null)
									continue;

								Double dd = (Double) tprofOut.get(key);

								tprofResults.put(key + "#" + cmp + "#"
										+ userName, dd);

							}
						}

						lastRunTime = System.currentTimeMillis();

						// The ps table is cleared once joined, so only tprofOut and tprofResults
						// persist between calls.
						psCpu = new Hashtable();

						res.put("tprof", tprofOut.clone());
						res.put("topcpu", tprofResults.clone());

					}

				}

			}

		}

		return res;

	}

	public String getEgurkhaInsalledUser() {
		// The third column of ls -l is the file owner, so the shell pipeline prints the owner of
		// the start_agent file.
		String command = "ls -l /opt/egurkha/bin/start_agent |awk '{ print $3}'";
		
		String[] cmdArr = new String[3];
		cmdArr[0] = "/usr/bin/sh";
		cmdArr[1] = "-c";
		cmdArr[2] =  command;
		
		ArrayList list = EgUtilities.createInstance().getExecOutputLines(cmdArr);

		if (list == null || list.size() < 2) {

			System.out.println("GetTProf - command failed - " + command
					+ " Output is " + list);

			return null;
		}

		ArrayList psoutput = (ArrayList) list.get(0);

		if (psoutput == null || psoutput.size() == 0) {

			System.out.println("GetTProf the psoutput is null  in  getEgurkhaInsalledUser");

			return null;

		}

		int n = psoutput.size();
		String val = "";
		// The last non-null line of the first output list is taken as the user name; with no such
		// line the result is an empty string.
		for (int k = 0; k < n; k++) {

			String line = (String) psoutput.get(k);

			if (line != null) {
				val = line;
			}

		}
		return val;

	}

	public static void main(String args[])

	{

		Hashtable e;

		// Runs one collection and prints both result tables.
		e = (new GetTprof()).runTprof();

		System.out.println("H = " + e);

	}

}
