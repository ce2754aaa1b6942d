import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;

public class NsLookupTestTest {

	@Test
	public void looksUpNamesOnTheDnsServerAndGivesItsErrorTextAsDD() throws Exception {
		Process dns = new ProcessBuilder("dnsmasq", "--keep-in-foreground", "--listen-address=127.0.0.2", "--bind-interfaces", "--no-resolv",
				"--no-hosts", "--local=/test/", "--address=/fileserver.test/10.9.9.9", "--address=/fileserver.test/fd00::9", "--pid-file=",
				"--user=root").inheritIO().start();
		File home = Files.createTempDirectory("eghome").toFile();
		new File(home, "agent/config").mkdirs();
		DiskSpaceTestTest.write(new File(home, "agent/config/eg_tests.ini"),
				"[TESTS]\n1=NsLookupTest -host localhost -iphost fileserver.test,nosuch.test -egMeasPeriod 600\n");
		DiskSpaceTestTest.write(new File(home, "resolv.conf"), "nameserver 127.0.0.2\n");
		TestManager manager = new TestManager();
		// The agent's resolver points at the DNS server in a mount namespace of its own.
		Process agent = new ProcessBuilder("unshare", "-m", "sh", "-c", "mount --bind " + home + "/resolv.conf /etc/resolv.conf && exec "
				+ System.getProperty("java.home") + "/bin/java -DEG_HOME=" + home + " -cp " + System.getProperty("java.class.path")
				+ " EgMainAgent 127.0.0.1 " + manager.port).inheritIO().start();
		try {
			// Waits up to 20 s, 200 rounds of 100 ms, for five bodies.
			for (int i = 0; i < 200 && manager.bodies.size() < 5; i++) {
				Thread.sleep(100);
			}
			String all = manager.all();
			assertTrue(all, all.matches("(?s).*\tNULL\t\\+fileserver.test\t[^\n]*\t1.0\tNORMAL\t1.0\tNORMAL\t[0-9.]+\tNORMAL\n.*"));
			// fileserver.test must give 1.0, 1.0 and a time in its row, and nosuch.test must give
			// 1.0, 0.0 and -5.0.
			assertTrue(all, all.matches("(?s).*\t\\+nosuch.test\t[^\n]*\t1.0\tNORMAL\t0.0\tNORMAL\t-5.0\tNORMAL\n.*"));
			assertTrue(all, all.contains("NsLookupTest\tLookupsuccessful\tlocalhost\tNULL\tNULL\t+nosuch.test\t"));
			assertTrue(all, all.contains("\n** SERVER CAN'T FIND NOSUCH.TEST: NXDOMAIN\n"));
			assertTrue(all, all.contains("NsLookupTest\tDNSServeravaliability\tlocalhost\tNULL\tNULL\t+fileserver.test\t"));
			assertTrue(all, all.contains("\n127.0.0.2\n"));
		} finally {
			agent.destroy();
			dns.destroy();
		}
	}
}
