/*
 * Runs WinSystemTest once on the local host and checks that it counts more than one process and a
 * positive number of context switches.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WinSystemTestTest {

	@Test
	public void countsProcessesAndContextSwitches() {
		WinSystemTest test = new WinSystemTest(new String[] {"-host", "localhost"});
		assertTrue(test.executeTest());
		Object[] values = ((EgResultSet) test.results.get("NULL#+")).values;
		assertTrue(((Double) values[0]).doubleValue() > 1);
		assertTrue(((Double) values[3]).doubleValue() > 0);
	}
}
