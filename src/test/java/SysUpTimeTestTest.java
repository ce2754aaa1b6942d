import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class SysUpTimeTestTest {

	@Test
	public void aSystemNotSeenBeforeCountsAsRebootedWithItsBootTimeAsDD() throws Exception {
		System.setProperty("EG_HOME", Files.createTempDirectory("eghome").toString());
		SysUpTimeTest test = new SysUpTimeTest(new String[] {"-host", "localhost"});
		test.executeTest();
		double uptime = Double.parseDouble(new String(Files.readAllBytes(Paths.get("/proc/uptime"))).split(" ")[0]);
		Object[] v = ((EgResultSet) test.results.get("NULL#+")).values;
		assertEquals(1.0, ((Double) v[0]).doubleValue(), 0);
		assertEquals(uptime / 60, ((Double) v[2]).doubleValue(), 0.1);

		String all = TestManager.dd(test);
		assertTrue(all, all.startsWith("SysUpTimeTest\tRebooted\tlocalhost\tNULL\tNULL\t+\t"));
		assertTrue(all, all.contains("\nbootTime~!~20"));

		Thread.sleep(1000);
		test.results.clear();
		test.executeTest();
		v = ((EgResultSet) test.results.get("NULL#+")).values;
		assertEquals(0.0, ((Double) v[0]).doubleValue(), 0);
		assertEquals(test.timeSinceLastTest, ((Double) v[1]).doubleValue(), 0.2);
		assertEquals(null, test.ddStrTicks);
	}
}
