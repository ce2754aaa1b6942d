import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The SNMP tests against snmpsim on 127.0.0.1, serving data files made here (communities public and ns2, v3 user egusr MD5/DES). */
public class SnmpTestsTest {
	/**
	 * data is the snmpsimd data folder, port is its UDP port and snmpsim is its process; every
	 * test in the class shares all three.
	 */
	static File data;
	static String port;
	static Process snmpsim;

	/**
	 * Writes public.snmprec with a system description, fourteen counters of base plus i*i and four
	 * fixed values. It writes ns2.snmprec with one counter of base plus 100. With base 1000 the
	 * counters run from 1001 and 1004 up to 1196, and with base 1500 each is exactly 500 higher.
	 */
	static void counters(int base) throws Exception {
		// In OID order, as snmpsim wants it.
		String rows = "1.3.6.1.2.1.1.1.0|4|Linux test host\n";
		for (int i = 1; i <= 14; i++) {
			rows += "1.3.6.1.4.1.5951.1.2.1.18." + i + ".0|70|" + (base + i * i) + "\n";
		}
		rows += "1.3.6.1.4.1.5951.4.1.1.41.1.0|66|17\n1.3.6.1.4.1.5951.4.1.1.41.2.0|66|42\n1.3.6.1.4.1.5951.4.1.1.41.3.0|66|4\n"
				+ "1.3.6.1.4.1.5951.4.1.1.41.4.0|66|8192\n";
		DiskSpaceTestTest.write(new File(data, "public.snmprec"), rows);
		DiskSpaceTestTest.write(new File(data, "ns2.snmprec"), "1.3.6.1.4.1.5951.4.1.1.48.67.0|70|" + (base + 100) + "\n");
	}

	@BeforeClass
	public static void startSnmpsim() throws Exception {
		System.setProperty("EG_HOME", new File("install").getAbsolutePath());
		data = Files.createTempDirectory("snmprec").toFile();
		// The data folder is made readable and searchable for all users, since snmpsimd runs as
		// nobody.
		data.setReadable(true, false);
		data.setExecutable(true, false);
		counters(1000);
		port = TestManager.freePort();
		snmpsim = new ProcessBuilder("snmpsimd", "--data-dir=" + data, "--agent-udpv4-endpoint=127.0.0.1:" + port, "--process-user=nobody",
				"--process-group=nogroup", "--v3-user=egusr", "--v3-auth-key=authpass1", "--v3-auth-proto=MD5", "--v3-priv-key=privpass1",
				"--v3-priv-proto=DES").redirectErrorStream(true).redirectOutput(new File(data, "snmpsim.log")).start();
		// Polls the log for up to 10 s for Listening at before any test runs; if it never shows,
		// the tests go ahead anyway.
		for (int i = 0; i < 100 && !new String(Files.readAllBytes(new File(data, "snmpsim.log").toPath())).contains("Listening at"); i++) {
			Thread.sleep(100);
		}
	}

	@AfterClass
	public static void stop() {
		snmpsim.destroy();
	}

	static String[] nsArgs(String community) {
		// Arguments shared by the Ns tests, with a 2 s timeout. snmpsimd serves each community
		// from the data file of the same name.
		return new String[] {"-host", "127.0.0.1", "-snmpport", port, "-snmpversion", "v2", "-snmpcommunity", community, "-timeout", "2"};
	}

	@Test
	public void resourceValuesAndMinusFiveForOneTheAgentLacks() {
		NsResourceTest test = new NsResourceTest(nsArgs("public"));
		test.executeTest();
		// The fixed values 17, 42, 4 and 8192 come out in the order 17, 42, 8192, 4, followed by
		// -5.0 for one measure that has no value in the file.
		assertEquals("[17.0, 42.0, 8192.0, 4.0, -5.0]", Arrays.asList(((EgResultSet) test.results.get("NULL#+")).values).toString());
	}

	@Test
	public void httpCountersChangeSinceTheLastPollFromEitherSubtree() throws Exception {
		NsHttpTest test = new NsHttpTest(nsArgs("public"));
		NsHttpTest fallback = new NsHttpTest(nsArgs("ns2"));
		test.executeTest();
		fallback.executeTest();
		// The first poll has no earlier reading, and its first value is expected to be -5.0.
		assertEquals(-5.0, ((Double) ((EgResultSet) test.results.get("NULL#+")).values[0]).doubleValue(), 0);
		Thread.sleep(1100);
		counters(1500);
		test.results.clear();
		test.executeTest();
		fallback.results.clear();
		fallback.executeTest();
		// Every counter rose by 500 between the polls, and all eleven reported values are 500.0.
		// fallback reads the single ns2 counter, which rose by 500 as well.
		assertEquals("[500.0, 500.0, 500.0, 500.0, 500.0, 500.0, 500.0, 500.0, 500.0, 500.0, 500.0]",
				Arrays.asList(((EgResultSet) test.results.get("NULL#+")).values).toString());
		assertEquals(500.0, ((Double) ((EgResultSet) fallback.results.get("NULL#+")).values[0]).doubleValue(), 0);
	}

	static ArrayList validate(String... args) {
		// This overload passes forceV2 as false.
		return validate(Boolean.FALSE, args);
	}

	static ArrayList validate(Boolean forceV2, String... args) {
		// Puts the host, the port and the OID of the system description in front of the given
		// arguments, all in the -name:value form.
		String[] all = new String[args.length + 3];
		all[0] = "-host:127.0.0.1";
		all[1] = "-snmpPort:" + port;
		all[2] = "-oid:.1.3.6.1.2.1.1.1";
		System.arraycopy(args, 0, all, 3, args.length);
		return new SNMPValidator(all, forceV2).getValidationMsgs();
	}

	@Test
	public void validatorChecksVersionsCommunitiesAndUsers() {
		String ok = "[Host IP/Name$#$OK, OID and other parameters$#$OK]";
		assertEquals(ok, validate("-snmpversion:v2", "-snmpCommunity:public").toString());
		assertEquals(ok, validate("-snmpversion:v3", "-username:egusr", "-authtype:MD5", "-authpass:" + EgCrypt.encrypt("authpass1"),
				"-encryptflag:true", "-encrypttype:DES", "-encryptpassword:" + EgCrypt.encrypt("privpass1"), "-context:public").toString());
		// snmpsimd has no data file for the community wrong, so it does not answer and the walk
		// times out.
		assertEquals("[Host IP/Name$#$OK, OID and other parameters$#$Validation Failed; Reason: SNMP walk Timed out]",
				validate("-snmpversion:v2", "-snmpCommunity:wrong").toString());
		// A v3 check with no -username must report that a user name is required.
		assertTrue(validate("-snmpversion:v3", "-authtype:MD5").toString().contains("User name has to be provided"));
		// Forced to v2, as main does, the walk takes the community whatever the version given.
		assertEquals(ok, validate(Boolean.TRUE, "-snmpversion:v3", "-authtype:MD5").toString());
	}
}
