/*
 * Creates a veth pair, with vtraffic on the host and its peer in namespace ztraffic. It sends
 * pings across the pair and checks WinNetworkTrafficTest's megabit rates against the kernel's byte
 * counters for vtraffic. The row's info is the en-number the test gives vtraffic among the
 * non-loopback links.
 */
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class WinNetworkTrafficTestTest {

	/**
	 * Reads one byte counter of vtraffic from sysfs.
	 */
	static double counter(String name) throws Exception {
		return Double.parseDouble(new String(Files.readAllBytes(Paths.get("/sys/class/net/vtraffic/statistics/" + name))).trim());
	}

	@Test
	public void megabitsPerSecondOfAnInterfaceFromTheSecondRun() throws Exception {
		// IPv4 alone, so that the link is idle when nothing is sent.
		ZoneTestsTest.run("ip netns del ztraffic 2>/dev/null; ip netns add ztraffic && ip link add vtraffic type veth peer name eth0 netns ztraffic"
				+ " && sysctl -qw net.ipv6.conf.vtraffic.disable_ipv6=1 && ip addr add 10.212.0.1/24 dev vtraffic && ip link set vtraffic up"
				+ " && ip netns exec ztraffic sh -c 'sysctl -qw net.ipv6.conf.eth0.disable_ipv6=1 && ip addr add 10.212.0.2/24 dev eth0"
				+ " && ip link set eth0 up'");
		try {
			// Numbers each non-lo link en0, en1, ... in ip link order, dropping any @peer suffix,
			// and prints vtraffic's name; for example, it prints en2 if vtraffic is the third such
			// link.
			String aix = ZoneTestsTest.run("ip -o link show | awk -F': ' '{ split($2, n, \"@\"); if (n[1] != \"lo\") print \"en\" i++, n[1] }' | awk '$2 == \"vtraffic\" { print $1 }'");
			WinNetworkTrafficTest test = new WinNetworkTrafficTest(new String[] {"-host", "localhost"});
			test.executeTest();
			assertEquals(-5.0, ZoneTestsTest.value(test, aix, 0), 0);
			double tx = counter("tx_bytes");
			double rx = counter("rx_bytes");
			// 20 pings of 1000 bytes, 20 ms apart; "|| true" keeps the exit status zero if fping
			// reports lost replies.
			ZoneTestsTest.run("fping -q -c 20 -p 20 -b 1000 10.212.0.2 || true");
			// Clearing results ensures the rows read next come from this run alone.
			test.results.clear();
			test.executeTest();
			// Bytes × 8 / 1048576 gives megabits; for example, 262144 bytes over 2 s is 1 Mb/s.
			double txMb = (counter("tx_bytes") - tx) * 8 / 1048576 / test.timeSinceLastTest;
			double rxMb = (counter("rx_bytes") - rx) * 8 / 1048576 / test.timeSinceLastTest;
			assertEquals(rxMb, ZoneTestsTest.value(test, aix, 0), rxMb * 0.1);
			assertEquals(txMb, ZoneTestsTest.value(test, aix, 1), txMb * 0.1);
			assertEquals(0.0, ZoneTestsTest.value(test, aix, 5), 0);
			// Idle since: none of it is used.
			test.results.clear();
			test.executeTest();
			assertEquals(0.0, ZoneTestsTest.value(test, aix, 3), 0);
		} finally {
			// Deleting the namespace also removes the veth pair, whose peer lives in it.
			ZoneTestsTest.run("ip netns del ztraffic");
		}
	}
}
