/*
 * Writes an eg_tests.ini whose TESTS section names a class that does not exist, tests given too
 * few arguments and six tests that report no measures. It then runs EgMainAgent against a
 * TestManager on a local port. After waiting for the bodies, it checks that WindowsReg_cf sends a
 * row of ##NA## values, that each no-measure test sends only its name and that the missing class
 * is written to agent/logs/error_log.
 */
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;

public class EgMainAgentTest {

	@Test
	public void runsEveryEntryAndLogsAMissingClass() throws Exception {
		File home = Files.createTempDirectory("eghome").toFile();
		new File(home, "agent/config").mkdirs();
		FileWriter ini = new FileWriter(new File(home, "agent/config/eg_tests.ini"));
		String[] noRows = {"SystemEvtTest", "TermLoginTest", "WinProcessTest", "WinSvcStatusTest", "TemperatureTest", "SystemFaultsTest"};
		ini.write("[TESTS]\n1=NoSuchTest -host localhost\n2=WindowsReg_cf -host localhost -port 1 -egMeasPeriod 600\n");
		// Too few arguments: SystemTest prints its usage, OraProcessTest measures nothing and sends an empty body, and the others still run.
		ini.write("3=SystemTest -host localhost -egMeasPeriod 600\n4=OraProcessTest -host localhost -egMeasPeriod 600\n");
		// The keys p0 to p5 keep these entries apart from the numbered ones written above.
		for (int i = 0; i < noRows.length; i++) {
			ini.write("p" + i + "=" + noRows[i] + " -host localhost -egMeasPeriod 600\n");
		}
		ini.close();
		System.setProperty("EG_HOME", home.getPath());
		TestManager manager = new TestManager();

		new EgMainAgent("127.0.0.1", manager.port).startTests();
		// The six no-measure tests, WindowsReg_cf and OraProcessTest each send one body.
		for (int i = 0; i < 100 && manager.bodies.size() < noRows.length + 2; i++) {
			Thread.sleep(100);
		}

		String all = manager.all();
		assertTrue(all, all.contains("WindowsReg_cf\nlocalhost\t1\tNULL\t+##NA##\t"));
		assertTrue(all, all.contains("\t##NA##\tNORMAL\t##NA##\tNORMAL\n"));
		for (int i = 0; i < noRows.length; i++) {
			// Each of these bodies must be exactly the test name and a newline, with no row lines
			// after it.
			assertTrue(all, manager.bodies.contains(noRows[i] + "\n"));
		}
		String log = new String(Files.readAllBytes(new File(home, "agent/logs/error_log").toPath()));
		assertTrue(log, log.contains("ERROR NoSuchTest cannot create the test"));
	}
}
