/*
 * Emulates zones on Linux. The running zones z1 and z2 are network namespaces joined to the host
 * by veth pairs on 10.211.n.0/24, and the installed and configured zones come from a written
 * /etc/zones/index. One ZoneMonitor is shared by all tests. Tests that add or delete namespaces
 * call findZoneNames afterwards so later tests see the expected set. The helpers run shell
 * commands and read rows stored under "NULL#+" plus the info.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The zone tests against zones made for the run: z1 and z2 running (network namespaces), z3 installed, z4 configured. */
public class ZoneTestsTest {
	/**
	 * Obtained once in makeZones and refreshed with findZoneNames after zone changes.
	 */
	static ZoneMonitor monitor;

	/**
	 * Runs the command through sh with stderr merged and fails the test on a nonzero exit, showing
	 * the command and its output; returns the trimmed output.
	 */
	static String run(String command) throws Exception {
		Process p = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(command + ": " + out, 0, p.waitFor());
		return out.trim();
	}

	/**
	 * Zone n has host end vzn at 10.211.n.1 and zone end eth0 at 10.211.n.2; for example, zone 5
	 * answers at 10.211.5.2.
	 */
	static void addZone(int n) throws Exception {
		run("ip netns add z" + n + " && ip link add vz" + n + " type veth peer name eth0 netns z" + n + " && ip addr add 10.211." + n
				+ ".1/24 dev vz" + n + " && ip link set vz" + n + " up && ip netns exec z" + n + " sh -c 'ip addr add 10.211." + n
				+ ".2/24 dev eth0 && ip link set eth0 up && ip link set lo up'");
	}

	@BeforeClass
	public static void makeZones() throws Exception {
		System.setProperty("EG_HOME", Files.createTempDirectory("eghome").toString());
		new File(System.getProperty("EG_HOME"), "lib").mkdirs();
		// Clears leftovers first, because ip netns add fails for a name that already exists.
		removeZones();
		addZone(1);
		addZone(2);
		run("mkdir -p /etc/zones && printf 'z3:installed:/zones/z3\\nz4:configured:/zones/z4\\n' > /etc/zones/index");
		monitor = ZoneMonitor.getInstance("sudo");
		// Waits up to 10 s for the monitor's first zone list.
		for (int i = 0; i < 100 && monitor.getAllZoneList() == null; i++) {
			Thread.sleep(100);
		}
	}

	@AfterClass
	public static void removeZones() throws Exception {
		// The trailing "true" keeps the exit status zero when there is nothing to remove.
		run("for z in z1 z2 z5 z9; do ip netns del $z 2>/dev/null; done; rm -f /etc/zones/index; true");
	}

	static Object[] row(EgTest test, String info) {
		EgResultSet rs = (EgResultSet) test.results.get("NULL#+" + info);
		// Returns null when the test produced no row for info; the absence checks rely on this.
		return rs == null ? null : rs.values;
	}

	static double value(EgTest test, String info, int i) {
		return ((Double) row(test, info)[i]).doubleValue();
	}

	@Test
	public void monitorListsTheZonesWithStateAddressAndOs() throws Exception {
		Zones z1 = ZoneHelper.getInstance().getZoneByName(monitor.getAllZoneList(), "z1");
		assertEquals("running", z1.getStatus());
		assertEquals("10.211.1.2", z1.getIpAddress());
		assertEquals(run("uname -sr"), z1.getOsName());
		Zones z3 = ZoneHelper.getInstance().getZoneByName(monitor.getAllZoneList(), "z3");
		assertEquals("installed", z3.getStatus());
		assertEquals("-", z3.getIpAddress());
		assertNotNull(ZoneHelper.getInstance().getZoneByName(monitor.getAllZoneList(), "z4"));
	}

	@Test
	public void statusCountsTheZonesAndItsDDNamesTheAddedOne() throws Exception {
		ZoneStatusTest test = new ZoneStatusTest(new String[] {"-host", "localhost"});
		test.executeTest();
		// These match four zones, of which two are running, one installed and one configured.
		// After z5 is added, the total is five, three are running, and the first value is 1.
		assertEquals("[0.0, 0.0, 4.0, 2.0, 1.0, 1.0]", Arrays.asList(row(test, "")).toString());
		addZone(5);
		try {
			test.executeTest();
			assertEquals("[1.0, 0.0, 5.0, 3.0, 1.0, 1.0]", Arrays.asList(row(test, "")).toString());
			String all = TestManager.dd(test);
			assertTrue(all, all.contains("ZoneStatusTest\tAdded_guests\tlocalhost\tNULL\tNULL\t+\t"));
			// The added zone's DD line gives name, address and OS, while z3, which has no address
			// or OS, shows "-".
			assertTrue(all, all.contains("\nz5~!~10.211.5.2~!~" + run("uname -sr") + "\n"));
			assertTrue(all, all.contains("\nz3~!~-~!~-\n"));
		} finally {
			run("ip netns del z5");
			// Removing z5 and refreshing the monitor restores the four zones the other tests
			// expect.
			monitor.findZoneNames();
		}
	}

	@Test
	public void diskSpaceOfEachRunningZoneFromItsDf() throws Exception {
		ZoneDiskSpaceTest test = new ZoneDiskSpaceTest(new String[] {"-host", "localhost"});
		test.executeTest();
		// Takes the second line of df output: used and available KB of the root filesystem as seen
		// inside z2.
		String[] df = run("ip netns exec z2 df -k -l --output=used,avail /").split("\n")[1].trim().split("\\s+");
		// Available KB / 1024 gives MB; the 10 MB tolerance allows for changes between the two df
		// calls.
		assertEquals(Double.parseDouble(df[1]) / 1024, value(test, "z2:/", 2), 10);
		assertEquals((Double.parseDouble(df[0]) + Double.parseDouble(df[1])) / 1024, value(test, "z1:/", 0), 10);
		// z3 is only installed, so it has no row.
		assertEquals(null, row(test, "z3:/"));
	}

	@Test
	public void pingsEachRunningZoneAndAReachableIpv6One() throws Exception {
		ZoneNetworkTest test = new ZoneNetworkTest(new String[] {"-host", "localhost", "-mcount", "4", "-packetCount", "3"});
		test.executeTest();
		assertEquals(0.0, value(test, "z1", 2), 0);
		assertEquals(100.0, value(test, "z2", 3), 0);
		assertTrue(value(test, "z1", 0) > 0 && value(test, "z1", 0) < 1);
		// An option with no value at the end is left out.
		ZoneNetworkTest noTimeout = new ZoneNetworkTest(new String[] {"-host", "localhost", "-mcount", "4", "-packetCount", "3", "-timeout"});
		noTimeout.executeTest();
		assertEquals(0.0, value(noTimeout, "z1", 2), 0);

		run("ip addr add fd00:211:1::1/64 dev vz1 nodad && ip netns exec z1 ip addr add fd00:211:1::2/64 dev eth0 nodad");
		// With an address, executeTest returns that address's values as a list.
		ArrayList v6 = test.executeTest("fd00:211:1::2");
		assertEquals(0.0, ((Double) v6.get(2)).doubleValue(), 0);
		assertEquals(100.0, ((Double) v6.get(3)).doubleValue(), 0);
	}

	@Test
	public void packetRatesPerZoneInterfaceAndNoneForAZoneThatStopped() throws Exception {
		// z9 becomes known to the monitor and is then deleted, so the traffic test meets a zone
		// that has stopped.
		addZone(9);
		monitor.findZoneNames();
		run("ip netns del z9");
		ZoneNetworkTrafficTest test = new ZoneNetworkTrafficTest(new String[] {"-host", "localhost", "-egMeasPeriod", "1"});
		test.executeTest();
		// The first run is the baseline and gives -5.0.
		assertEquals(-5.0, value(test, "z1:eth0", 0), 0);
		run("fping -q -c 5 -p 20 10.211.1.2 || true");
		test.results.clear();
		test.executeTest();
		// Five pings give at least five packets each way on z1's eth0.
		assertTrue(value(test, "z1:eth0", 0) >= 5);
		assertTrue(value(test, "z1:eth0", 1) >= 5);
		for (Object key : test.results.keySet()) {
			assertFalse(key.toString(), key.toString().startsWith("NULL#+z9"));
		}
		monitor.findZoneNames();
	}

	@Test
	public void resourcesPerZoneAndTheTopProcessesOfAZoneAsDD() throws Exception {
		// The trailing shell comment makes this command line recognizable in the DD.
		Process busy = new ProcessBuilder("ip", "netns", "exec", "z1", "sh", "-c", "while :; do :; done # busy in z1").start();
		// In the global zone, a busy process and one that has run for 7.5 s when it ends, in prstat's second interval.
		Process globalBusy = new ProcessBuilder("sh", "-c", "while :; do :; done").start();
		Process ending = new ProcessBuilder("sh", "-c", "sh -c 'while :; do :; done' & sleep 7.5; kill $!").start();
		try {
			ZoneResourceTest test = new ZoneResourceTest(new String[] {"-host", "localhost"});
			test.executeTest();
			// z1's process count must equal the number of pids ip netns lists for it.
			assertEquals(Double.parseDouble(run("ip netns pids z1 | wc -l")), value(test, "z1", 2), 0);
			assertTrue(value(test, "z1", 0) > 10);
			assertTrue(String.valueOf(value(test, "global", 0)), value(test, "global", 0) > 20);
			assertEquals(0.0, value(test, "z2", 2), 0);

			String all = TestManager.dd(test);
			assertTrue(all, all.contains("ZoneResourceTest\tCpu_util\tlocalhost\tNULL\tNULL\t+z1\t"));
			assertTrue(all, all.contains("~!~sh -c while :; do :; done # busy in z1\n"));
		} finally {
			busy.destroy();
			globalBusy.destroy();
			// Waiting lets the 7.5 s process finish, so it outlives nothing the test created.
			ending.waitFor();
		}
	}

	@Test
	public void establishedConnectionsOfEachZone() throws Exception {
		ZoneTcpTest test = new ZoneTcpTest(new String[] {"-host", "localhost"});
		test.executeTest();
		// /proc/net/snmp has two Tcp: lines, names then values; field 10 of the values line is
		// CurrEstab.
		String established = run("ip netns exec z2 awk '$1 == \"Tcp:\" { n++ } n == 2 { print $10; exit }' /proc/net/snmp");
		assertEquals(Double.parseDouble(established), value(test, "z2", 0), 0);
	}

	@Test
	public void uptimeOfEachRunningZoneAgainstTheLastCyclesBaseline() throws Exception {
		// A zone's uptime counts in minutes: let z2 be up for one.
		long age = System.currentTimeMillis() / 1000 - Long.parseLong(run("stat -L -c %Y /run/netns/z2"));
		Thread.sleep(Math.max(0, 61 - age) * 1000);
		ZoneUptimeTest test = new ZoneUptimeTest(new String[] {"-host", "localhost"});
		test.executeTest();
		// The first run for z1 only stores a baseline.
		assertEquals("[-5.0, -5.0, -5.0]", Arrays.asList(row(test, "z1")).toString());
		File baseline = new File(System.getProperty("EG_HOME"), "lib/sysUptime_localhost.properties");
		// substring(3) drops the "z2=" prefix.
		double last = Double.parseDouble(run("grep ^z2= " + baseline).substring(3));
		// The cycle before: z1 had been up longer than it is now (it rebooted), z2 two minutes less.
		DiskSpaceTestTest.write(baseline, "z1=" + (last + 6000) + "\nz2=" + (last - 120) + "\n");
		test.results.clear();
		test.executeTest();
		assertEquals(1.0, value(test, "z1", 0), 0);
		// For rebooted z1, the second value equals the third value converted to seconds.
		assertEquals(value(test, "z1", 2) * 60, value(test, "z1", 1), 0.001);
		assertEquals(0.0, value(test, "z2", 0), 0);
		// For z2, the second value is the current uptime in seconds minus the stored last - 120.
		assertEquals(value(test, "z2", 2) * 60 - (last - 120), value(test, "z2", 1), 0.001);
		assertEquals(null, row(test, "z3"));

		// A zone with no stored value, such as one added since the cycle before, has nothing to compare with.
		DiskSpaceTestTest.write(baseline, "z1=" + (last + 6000) + "\n");
		test.results.clear();
		test.executeTest();
		assertEquals(-5.0, value(test, "z2", 0), 0);
		assertEquals(-5.0, value(test, "z2", 1), 0);
	}

	@Test
	public void theAgentsFirstRowsOfAZoneAreMinusFiveAndNoneARebootLater() throws Exception {
		File home = Files.createTempDirectory("eghome").toFile();
		new File(home, "lib").mkdirs();
		new File(home, "agent/config").mkdirs();
		// A separate agent process with its own home, running only ZoneUptimeTest on a 2-second
		// period.
		DiskSpaceTestTest.write(new File(home, "agent/config/eg_tests.ini"), "[TESTS]\n1=ZoneUptimeTest -host localhost -egMeasPeriod 2\n");
		TestManager manager = new TestManager();
		Process agent = new ProcessBuilder("java", "-DEG_HOME=" + home, "-cp", "target/classes", "EgMainAgent", "127.0.0.1", manager.port)
				.inheritIO().start();
		ArrayList z1 = new ArrayList();
		try {
			// Polls for up to 20 s until three z1 rows have been posted.
			for (int i = 0; i < 200 && z1.size() < 3; i++) {
				Thread.sleep(100);
				z1.clear();
				for (String line : manager.all().split("\n")) {
					if (line.startsWith("localhost\tNULL\tNULL\t+z1\t")) {
						// Keeps the text after the tab that follows +z1: the values and their
						// states.
						z1.add(line.substring(line.indexOf('\t', line.indexOf("+z1")) + 1));
					}
				}
			}
		} finally {
			agent.destroy();
			agent.waitFor();
		}
		assertEquals(z1.toString(), 3, z1.size());
		assertTrue(z1.toString(), ((String) z1.get(0)).endsWith("\t-5.0\tNORMAL\t-5.0\tNORMAL\t-5.0\tNORMAL"));
		// No later row may report a reboot with 1.0.
		assertFalse(z1.toString(), z1.toString().contains("\t1.0\tNORMAL\t"));
	}
}
