/*
 * Runs ZingJvmMemoryUsage once and checks the physical memory total against /proc/meminfo and the
 * Zing:Total Java process count against ps. It also checks that the DD lists this JVM by its own
 * pid.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ZingJvmMemoryUsageTest {

	@Test
	public void memoryPoolsAndTheJavaProcessesAsDD() throws Exception {
		ZingJvmMemoryUsage test = new ZingJvmMemoryUsage(new String[] {"-host", "localhost"});
		test.executeTest();
		// int(kB / 1024) gives whole MB; for example, 16384000 kB is 16000 MB.
		double totalMB = Double.parseDouble(ZoneTestsTest.run("awk '$1 == \"MemTotal:\" { print int($2 / 1024) }' /proc/meminfo"));
		assertEquals(totalMB, ZoneTestsTest.value(test, "Physical", 2), 0);
		assertEquals(Double.parseDouble(ZoneTestsTest.run("ps -e -o comm= | grep -cx java")), ZoneTestsTest.value(test, "Zing:Total", 4), 1);
		String dd = TestManager.dd(test);
		assertTrue(dd, dd.contains("ZingJvmMemoryUsage\tUsed_memory\tlocalhost\tNULL\tNULL\t+Zing:Total\t"));
		assertTrue(dd, dd.contains("\n" + ProcessHandle.current().pid() + "~!~"));
	}
}
