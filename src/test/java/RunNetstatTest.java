import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.net.StandardProtocolFamily;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.junit.Test;

public class RunNetstatTest {

	static String stateOf(String local) {
		// Finds the local address's index in al_local and reads the state at the same index. An
		// address that is not listed makes indexOf return -1, and get then fails.
		return (String) RunNetstat.al_state_local.get(RunNetstat.al_local.indexOf(local));
	}

	@Test
	public void aListeningSocketIsListenFromNetstatAndFromProc() throws Exception {
		// An IPv4 socket, which /proc/net/tcp lists.
		ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.INET).bind(new InetSocketAddress("127.0.0.1", 0));
		int port = ((InetSocketAddress) server.getLocalAddress()).getPort();
		String local = "127.0.0.1:" + port;
		RunNetstat netstat = new RunNetstat(new String[] {"-host", "localhost"});
		EgMainAgent.netstatCacheTime = 0;
		netstat.runNetstat();
		assertEquals("LISTEN", stateOf(local));
		assertEquals(String.valueOf(port), RunNetstat.al_localPorts.get(RunNetstat.al_local.indexOf(local)));

		// The flag is static, so its old value is saved here and restored in finally for later
		// tests.
		boolean netstatExists = EgMainAgent.isNetStatExistsOnLinux;
		EgMainAgent.isNetStatExistsOnLinux = false;
		// A connection made since the run before (IPv4 too): its remote end from /proc.
		SocketChannel client = SocketChannel.open(StandardProtocolFamily.INET);
		client.connect(new InetSocketAddress("127.0.0.1", port));
		try {
			Thread.sleep(10);
			netstat.runNetstat();
			assertEquals("LISTEN", stateOf(local));
			assertEquals("127.0.0.1", RunNetstat.al_localIps.get(RunNetstat.al_local.indexOf(local)));
			int remote = RunNetstat.al_local.indexOf(client.getLocalAddress().toString().substring(1));
			assertEquals(String.valueOf(port), RunNetstat.al_remotePorts.get(remote));
			assertEquals("127.0.0.1", RunNetstat.al_remoteIps.get(remote));
		} finally {
			EgMainAgent.isNetStatExistsOnLinux = netstatExists;
			client.close();
			server.close();
		}
	}
}
