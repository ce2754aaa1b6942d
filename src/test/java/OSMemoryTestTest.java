/*
 * Reads /proc/meminfo and compares the row from OSMemoryTest with it. Total MB must be within 1,
 * and free must match MemFree plus Active(file) and Inactive(file) within 5%. The fourth value
 * must equal the second as a percentage of the first. With EG_HOME set to the install folder, the
 * test then checks that the Physical_mem_utilze DD lists this JVM's pid and a row starting with -5
 * for a java process.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;

import org.junit.Test;

public class OSMemoryTestTest {

	@Test
	public void physicalMemoryAndTheProcessesUsingMostOfItAsDD() throws Exception {
		Hashtable kB = new Hashtable();
		for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
			// Splits a line such as MemTotal: 16316412 kB on an optional colon plus whitespace,
			// giving MemTotal in f[0] and 16316412 in f[1]; the unit in f[2] is ignored.
			String[] f = line.split(":?\\s+");
			kB.put(f[0], Double.valueOf(f[1]));
		}
		OSMemoryTest test = new OSMemoryTest(new String[] {"-host", "localhost"});
		test.executeTest();
		Object[] v = ((EgResultSet) test.results.get("NULL#+")).values;
		// Dividing by 1024 turns kB into MB, so 16316412 kB is about 15934 MB.
		assertEquals(((Double) kB.get("MemTotal")).doubleValue() / 1024, ((Double) v[0]).doubleValue(), 1);
		double free = (((Double) kB.get("MemFree")).doubleValue() + ((Double) kB.get("Active(file)")).doubleValue()
				+ ((Double) kB.get("Inactive(file)")).doubleValue()) / 1024;
		assertEquals(free, ((Double) v[2]).doubleValue(), free * 0.05);
		assertEquals(((Double) v[1]).doubleValue() * 100 / ((Double) v[0]).doubleValue(), ((Double) v[3]).doubleValue(), 0.001);

		System.setProperty("EG_HOME", new File("install").getAbsolutePath());
		String all = TestManager.dd(test);
		String pid = String.valueOf(ProcessHandle.current().pid());
		assertTrue(all, all.contains("OSMemoryTest\tPhysical_mem_utilze\tlocalhost\tNULL\tNULL\t+\t"));
		assertTrue(all, all.contains("\n" + pid + "~!~"));
		// The pattern expects a row that starts with -5, whose command contains java, and whose
		// fourth, fifth and last fields are -.
		assertTrue(all, all.matches("(?s).*\n-5~!~[0-9.]+~!~[^\n]*java[^\n]*~!~-~!~-~!~[0-9]+~!~[0-9.]+~!~-\n.*"));
	}
}
