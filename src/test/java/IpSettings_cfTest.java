/*
 * Compares the rows of IpSettings_cf with what ip, /sys/class/net and /etc/resolv.conf show. For
 * each non-loopback link that has an IPv4 address, row en<i> must hold the link's MAC, an address
 * starting with that IPv4, its default gateway or -, and the nameservers joined by comma and space
 * or -. The test then runs with a resolv.conf in which one nameserver line is commented out, and
 * checks that an agentless run adds no rows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class IpSettings_cfTest {

	@Test
	public void macAddressesGatewaysAndDnsOfEachInterface() throws Exception {
		IpSettings_cf test = new IpSettings_cf(new String[] {"-host", "localhost"});
		test.executeTest();
		// awk drops any @parent suffix from each link name, and grep -vx lo removes the loopback.
		String[] links = ZoneTestsTest.run("ip -o link show | awk -F': ' '{ split($2, n, \"@\"); print n[1] }' | grep -vx lo").split("\n");
		String dns = ZoneTestsTest.run("awk '$1 == \"nameserver\" { printf \"%s%s\", s, $2; s = \", \" }' /etc/resolv.conf");
		int rows = 0;
		for (int i = 0; i < links.length; i++) {
			String ipv4 = ZoneTestsTest.run("ip -o -4 addr show dev " + links[i] + " | awk '{ split($4, a, \"/\"); print a[1]; exit }'");
			// The row key uses the link's position in this list, which counts links without IPv4
			// too, so the index still moves on when a row is skipped.
			Object[] v = ZoneTestsTest.row(test, "en" + i);
			if (ipv4.length() == 0) {
				continue;
			}
			rows++;
			assertEquals(new String(Files.readAllBytes(Paths.get("/sys/class/net/" + links[i] + "/address"))).trim(), v[1]);
			assertTrue(v[4].toString(), v[4].toString().startsWith(ipv4));
			String gateway = ZoneTestsTest.run("ip -4 route show default dev " + links[i] + " | awk '{ print $3; exit }'");
			assertEquals(gateway.length() == 0 ? "-" : gateway, v[6]);
			assertEquals(dns.length() == 0 ? "-" : dns, v[8]);
		}
		// Only links with an IPv4 address count, so results must hold exactly that many rows.
		assertEquals(rows, test.results.size());

		// A nameserver line that is a comment is none.
		File resolv = File.createTempFile("resolv", ".conf");
		DiskSpaceTestTest.write(resolv, "# nameserver 10.9.9.9\nnameserver 127.0.0.2\n");
		String out = TestManager.runWith(resolv, "/etc/resolv.conf", "IpSettings_cf -host localhost");
		assertTrue(out, out.contains(", 127.0.0.2, ") && !out.contains("10.9.9.9") && !out.contains(", nameserver"));

		test.results.clear();
		// The same instance is run again with results cleared, so any row found must come from the
		// agentless run.
		test.meAgentless = true;
		test.executeTest();
		assertEquals(0, test.results.size());
	}
}
