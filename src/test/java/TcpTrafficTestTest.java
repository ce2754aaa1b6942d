/*
 * Checks TcpTrafficTest segment rates. A baseline run is followed by 20 one-byte round trips over
 * loopback. The second run's rates, multiplied by the interval, must reach 40 segments.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class TcpTrafficTestTest {

	@Test
	public void segmentRatesFromTheSecondRun() throws Exception {
		TcpTrafficTest test = new TcpTrafficTest(new String[] {"-host", "localhost"});
		test.executeTest();
		assertEquals(-5.0, TcpTestTest.value(test, "NULL#+", 0), 0);

		ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Socket client = new Socket("127.0.0.1", server.getLocalPort());
		Socket peer = server.accept();
		// Each step waits for its byte to be read before the reply is written, so no two writes
		// merge into one segment; 20 round trips give 40 data segments.
		for (int i = 0; i < 20; i++) {
			client.getOutputStream().write(i);
			client.getOutputStream().flush();
			peer.getInputStream().read();
			peer.getOutputStream().write(i);
			peer.getOutputStream().flush();
			client.getInputStream().read();
		}
		Thread.sleep(500);
		test.executeTest();
		assertTrue(Math.round(TcpTestTest.value(test, "NULL#+", 0) * test.timeSinceLastTest) >= 40);
		assertTrue(Math.round(TcpTestTest.value(test, "NULL#+", 1) * test.timeSinceLastTest) >= 40);
		double retransmitted = TcpTestTest.value(test, "NULL#+", 3);
		// The retransmission value is a percentage, so it stays within 0..100.
		assertTrue(retransmitted >= 0 && retransmitted <= 100);
		server.close();
	}
}
