/*
 * Drives SysUpTimeTest through three runs that share one temporary EG_HOME. The first run has no
 * stored uptime, the second compares against what the first stored, and the third runs after the
 * stored value is overwritten. Each run's row is read from results under "NULL#+", and
 * TestManager.dd returns the DD lines uploaded for the last run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

public class SysUpTimeTestTest {

	@Test
	public void aFirstRunGivesMinusFiveAndAnUptimeBelowTheStoredOneARebootWithItsBootTimeAsDD() throws Exception {
		File home = Files.createTempDirectory("eghome").toFile();
		System.setProperty("EG_HOME", home.getPath());
		SysUpTimeTest test = new SysUpTimeTest(new String[] {"-host", "localhost"});
		test.executeTest();
		assertEquals("[-5.0, -5.0, -5.0]", Arrays.asList(((EgResultSet) test.results.get("NULL#+")).values).toString());
		assertEquals("", TestManager.dd(test));

		Thread.sleep(1000);
		test.executeTest();
		double uptime = Double.parseDouble(new String(Files.readAllBytes(Paths.get("/proc/uptime"))).split(" ")[0]);
		Object[] v = ((EgResultSet) test.results.get("NULL#+")).values;
		assertEquals(0.0, ((Double) v[0]).doubleValue(), 0);
		assertEquals(test.timeSinceLastTest, ((Double) v[1]).doubleValue(), 0.2);
		assertEquals(uptime / 60, ((Double) v[2]).doubleValue(), 0.1);
		assertEquals("", TestManager.dd(test));

		// 1.0E9 is far above the current /proc/uptime reading, so this run counts as a reboot: the
		// first value becomes 1.0 and the DD carries a bootTime line.
		DiskSpaceTestTest.write(new File(home, "agent/data/SysUpTimeTest_localhost"), "1.0E9\n");
		test.executeTest();
		assertEquals(1.0, ((Double) ((EgResultSet) test.results.get("NULL#+")).values[0]).doubleValue(), 0);
		String all = TestManager.dd(test);
		assertTrue(all, all.startsWith("SysUpTimeTest\tRebooted\tlocalhost\tNULL\tNULL\t+\t"));
		assertTrue(all, all.contains("\nbootTime~!~20"));
	}
}
