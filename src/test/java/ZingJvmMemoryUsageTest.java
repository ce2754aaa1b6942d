import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

public class ZingJvmMemoryUsageTest {

	@Test
	public void memoryPoolsAndTheJavaProcesses() throws Exception {
		ZingJvmMemoryUsage test = new ZingJvmMemoryUsage(new String[] {"-host", "localhost"});
		test.executeTest();
		double totalMB = Double.parseDouble(ZoneTestsTest.run("awk '$1 == \"MemTotal:\" { print int($2 / 1024) }' /proc/meminfo"));
		assertEquals(totalMB, ZoneTestsTest.value(test, "Physical", 2), 0);
		assertEquals(Double.parseDouble(ZoneTestsTest.run("ps -e -o comm= | grep -cx java")), ZoneTestsTest.value(test, "Zing:Total", 4), 1);
		ArrayList processes = test.getDDList("Zing:Total");
		boolean found = false;
		for (int i = 0; i < processes.size(); i++) {
			found |= ((ArrayList) processes.get(i)).get(0).equals(String.valueOf(ProcessHandle.current().pid()));
		}
		assertTrue(processes.toString(), found);
	}
}
