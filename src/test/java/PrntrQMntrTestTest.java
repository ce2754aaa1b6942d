import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class PrntrQMntrTestTest {

	@Test
	public void countsCupsQueuesByStateAndListsThemAsDD() throws Exception {
		ZoneTestsTest.run("lpadmin -p egq_ready -v file:/dev/null -E && lpadmin -p egq_down -v file:/dev/null -E && cupsdisable egq_down"
				+ " && lp -d egq_down /etc/hostname && lp -d egq_ready -H hold /etc/hostname && lp -d egq_ready -H hold /etc/hosts");
		try {
			PrntrQMntrTest test = new PrntrQMntrTest(new String[] {"-host", "localhost", "-lpstat_path", new File("stubs/aix").getAbsolutePath()});
			test.executeTest();
			Object[] v = ((EgResultSet) test.results.get("NULL#+")).values;
			assertEquals(Double.parseDouble(ZoneTestsTest.run("lpstat -p | grep -c 'is idle'")), ((Double) v[0]).doubleValue(), 0);
			assertEquals(Double.parseDouble(ZoneTestsTest.run("lpstat -p | grep -c disabled")), ((Double) v[3]).doubleValue(), 0);

			String all = TestManager.dd(test);
			assertTrue(all, all.contains("PrntrQMntrTest\tNo_of_down\tlocalhost\tNULL\tNULL\t+\t"));
			assertTrue(all, all.contains("\negq_down~!~null~!~DOWN\n"));
			assertTrue(all, all.matches("(?s).*No_of_queued[^\n]*\n[^\n]*egq_down~!~null~!~QUEUED~!~[0-9]+~!~hostname~!~.*"));
			assertTrue(all, all.matches("(?s).*No_of_others[^\n]*\n([^\n]*egq_ready~!~null~!~HELD[^\n]*\n){2}.*"));
		} finally {
			ZoneTestsTest.run("lpadmin -x egq_ready; lpadmin -x egq_down");
		}
	}
}
