/*
 * Sets up three print queues and runs PrntrQMntrTest with lpstat taken from stubs/aix. egq_ready
 * holds two jobs, egq_down is disabled with one job queued, and egq_busy prints to a local socket.
 * The test compares the idle and disabled counts with lpstat -p, expects one running queue and
 * checks each DD section's queue, device, state and job lines. The finally block removes the
 * queues and closes the socket.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PrntrQMntrTestTest {

	@Test
	public void countsCupsQueuesByStateAndListsThemAsDD() throws Exception {
		// A queue printing a job: its device takes the data and never closes.
		ServerSocket device = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		// Accepted sockets stay in this list, open for the rest of the test.
		List connections = new ArrayList();
		new Thread(() -> {
			try {
				// Runs until accept throws, which happens once device is closed in the finally
				// block; the empty catch then ends the thread.
				while (true) {
					connections.add(device.accept());
				}
			} catch (Exception e) {
			}
		}).start();
		// -E enables each queue, cupsdisable stops egq_down so its job stays queued, and -H hold
		// keeps both jobs on egq_ready held.
		ZoneTestsTest.run("lpadmin -p egq_ready -v file:/dev/null -E && lpadmin -p egq_down -v file:/dev/null -E && cupsdisable egq_down"
				+ " && lp -d egq_down /etc/hostname && lp -d egq_ready -H hold /etc/hostname && lp -d egq_ready -H hold /etc/hosts"
				+ " && lpadmin -p egq_busy -v socket://127.0.0.1:" + device.getLocalPort() + " -E && lp -d egq_busy /etc/hostname");
		// Waits up to 10 s for egq_busy to report now printing, so that the running count is 1.
		for (int i = 0; i < 100 && !ZoneTestsTest.run("lpstat -p egq_busy").contains("now printing"); i++) {
			Thread.sleep(100);
		}
		try {
			PrntrQMntrTest test = new PrntrQMntrTest(new String[] {"-host", "localhost", "-lpstat_path", new File("stubs/aix").getAbsolutePath()});
			test.executeTest();
			Object[] v = ((EgResultSet) test.results.get("NULL#+")).values;
			assertEquals(Double.parseDouble(ZoneTestsTest.run("lpstat -p | grep -c 'is idle'")), ((Double) v[0]).doubleValue(), 0);
			assertEquals(Double.parseDouble(ZoneTestsTest.run("lpstat -p | grep -c disabled")), ((Double) v[3]).doubleValue(), 0);
			assertEquals(1.0, ((Double) v[1]).doubleValue(), 0);

			String all = TestManager.dd(test);
			assertTrue(all, all.contains("PrntrQMntrTest\tNo_of_down\tlocalhost\tNULL\tNULL\t+\t"));
			assertTrue(all, all.contains("\negq_down~!~null~!~DOWN\n"));
			assertTrue(all, all.matches("(?s).*No_of_running[^\n]*\negq_busy~!~127.0.0.1:" + device.getLocalPort() + "~!~RUNNING~!~[0-9]+~!~hostname~!~.*"));
			assertTrue(all, all.matches("(?s).*No_of_queued[^\n]*\n[^\n]*egq_down~!~null~!~QUEUED~!~[0-9]+~!~hostname~!~.*"));
			// {2} requires two HELD lines for egq_ready, one for each held job.
			assertTrue(all, all.matches("(?s).*No_of_others[^\n]*\n([^\n]*egq_ready~!~null~!~HELD[^\n]*\n){2}.*"));
		} finally {
			ZoneTestsTest.run("lpadmin -x egq_ready; lpadmin -x egq_down; lpadmin -x egq_busy");
			device.close();
		}
	}
}
