import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import org.junit.Test;

public class TcpTestTest {

	/**
	 * Returns the i-th value of the row stored under index; TcpTrafficTestTest reuses it.
	 */
	static double value(EgTest test, String index, int i) {
		return ((Double) ((EgResultSet) test.results.get(index)).values[i]).doubleValue();
	}

	@Test
	public void ratesFromTheSecondRunAndTopRemoteHostsAsDD() throws Exception {
		ServerSocket server = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
		TcpTest test = new TcpTest(new String[] {"-host", "localhost", "-Show_top", "5"});
		test.executeTest();
		assertEquals(-5.0, value(test, "NULL#+", 0), 0);
		assertEquals(-5.0, value(test, "NULL#+", 1), 0);

		ArrayList open = new ArrayList();
		for (int i = 0; i < 3; i++) {
			open.add(new Socket("127.0.0.1", server.getLocalPort()));
			open.add(server.accept());
		}
		Thread.sleep(1000);
		test.executeTest();
		// Rates are per second, so multiplying by timeSinceLastTest recovers a count, which must
		// be at least the three connects.
		assertTrue(Math.round(value(test, "NULL#+", 0) * test.timeSinceLastTest) >= 3);
		assertTrue(Math.round(value(test, "NULL#+", 1) * test.timeSinceLastTest) >= 3);
		// Each connection is seen from both ends, the client socket and the accepted one, so three
		// pairs give at least six.
		assertTrue(value(test, "NULL#+", 2) >= 6);

		// A row of another layout (Windows' netstat -no) is left out.
		test.al_DDOutput.add("TCP    10.0.0.1:80    10.0.0.2:5000    ESTABLISHED    1234");
		String all = TestManager.dd(test);
		assertTrue(all, all.startsWith("TcpTest\tCurrent_connections\tlocalhost\tNULL\tNULL\t+\t"));
		int count = Integer.parseInt(all.substring(all.indexOf("\n127.0.0.1~!~") + 13).trim().split("\n")[0]);
		assertTrue(all, count >= 6);
		server.close();
	}
}
