/*
 * Runs SystemTest once with a one-second duration and checks its Summary row against Linux
 * sources: CPU bounds, swap used from /proc/swaps and free memory from /proc/meminfo.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class SystemTestTest {

	@Test
	public void cpuQueuesSwapAndFreeMemoryFromVmstatAndLsps() throws Exception {
		SystemTest test = new SystemTest(new String[] {"-host", "localhost", "-duration", "1"});
		assertTrue(test.executeTest());
		Object[] v = ((EgResultSet) test.results.get("NULL#+Summary")).values;
		double cpu = ((Double) v[0]).doubleValue();
		// The first value, CPU utilization, lies in 0..100, and the second value may not exceed
		// it.
		assertTrue(cpu >= 0 && cpu <= 100 && ((Double) v[1]).doubleValue() <= cpu);
		assertTrue(((Double) v[2]).doubleValue() >= 1);
		double swapUsedMB = 0, swapMB = 0;
		for (String line : Files.readAllLines(Paths.get("/proc/swaps"))) {
			String[] f = line.trim().split("\\s+");
			if (!f[0].equals("Filename")) {
				// /proc/swaps sizes are in KB, so dividing by 1024 gives MB; for example, 2097148
				// KB is about 2048 MB.
				swapMB += Double.parseDouble(f[2]) / 1024;
				swapUsedMB += Double.parseDouble(f[3]) / 1024;
			}
		}
		// The tolerance grows with swap size: 1 MB plus 2% of total swap, which is 41.96 MB for
		// 2048 MB of swap.
		assertEquals(swapUsedMB, ((Double) v[4]).doubleValue(), 1 + swapMB / 50);
		// uname -v is 5 or more here, so free memory is the free and file pages of vmstat -v.
		double freeMB = 0;
		for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
			if (line.matches("(MemFree|Active\\(file\\)|Inactive\\(file\\)):.*")) {
				freeMB += Double.parseDouble(line.split("\\s+")[1]) / 1024;
			}
		}
		assertEquals(freeMB, ((Double) v[5]).doubleValue(), freeMB * 0.05);
		assertEquals(-5.0, ((Double) v[7]).doubleValue(), 0);
	}
}
