/*
 * Runs GetTprof.runTprof while a busy shell loop and a process renamed tprof are running, and
 * checks the two tables it returns. The tprof table maps pid to CPU percent, where the loop must
 * be above 30. The topcpu table maps pid#command#user to the same figure, and no entry may be
 * higher than the loop's. The process named tprof must have ended by the time runTprof returns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Hashtable;

import org.junit.Test;

public class GetTprofTest {

	@Test
	public void cpuPerProcessWithTheBusyOneOnTopAndARunningTprofStopped() throws Exception {
		File home = Files.createTempDirectory("eghome").toFile();
		new File(home, "agent/config").mkdirs();
		// tprof writes its report in the folder it runs in: the install folder.
		DiskSpaceTestTest.write(new File(home, "agent/config/eg_tests.ini"), "[AGENT_SETTINGS]\nAixTprofPrefix=env -C " + home + "\n");
		System.setProperty("EG_HOME", home.getPath());
		// The file is created only if it is missing, and the finally block deletes it only if this
		// test created it.
		File startAgent = new File("/opt/egurkha/bin/start_agent");
		boolean madeStartAgent = startAgent.createNewFile();
		// exec -a renames sleep to tprof, so a process by that name is already running when
		// runTprof starts.
		Process oldTprof = new ProcessBuilder("bash", "-c", "exec -a tprof sleep 60").start();
		Process busy = new ProcessBuilder("sh", "-c", "while :; do :; done").start();
		try {
			// Gives the loop half a second of CPU time before the sample is taken.
			Thread.sleep(500);
			// lastRunTime is static, so it is reset here before the run.
			GetTprof.lastRunTime = 0;
			Hashtable result = new GetTprof().runTprof();
			assertFalse(oldTprof.isAlive());
			Hashtable tprof = (Hashtable) result.get("tprof");
			double busyCpu = ((Double) tprof.get(String.valueOf(busy.pid()))).doubleValue();
			assertTrue(tprof.toString(), busyCpu > 30);
			Hashtable top = (Hashtable) result.get("topcpu");
			// The key expects user root, so this check holds only when the test runs as root.
			String busyKey = busy.pid() + "#sh -c while :; do :; done#root";
			assertEquals(busyCpu, ((Double) top.get(busyKey)).doubleValue(), 0);
			for (Enumeration e = top.keys(); e.hasMoreElements();) {
				assertTrue(((Double) top.get(e.nextElement())).doubleValue() <= busyCpu);
			}
		} finally {
			busy.destroy();
			oldTprof.destroy();
			if (madeStartAgent) {
				startAgent.delete();
			}
		}
	}
}
