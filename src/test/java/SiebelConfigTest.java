/*
 * Checks four config tests that call srvrmgr, linked from stubs/siebel into a temporary
 * siebel_path, with a srvrmgr.params file whose lines read
 * subsystem|parameter|value|type|description. Each test yields one row per parameter of its own
 * subsystem, keyed NULL#+parameter, holding the value as a string. The file is then rewritten, and
 * the changed and added parameters must show up on the next run. Finally the test runs the line
 * from the install's eg_tests.ini as it is, and a debugComputeMeasures dry run must add no rows.
 */
import static org.junit.Assert.assertEquals;

import com.eg.IniFile;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.Test;

public class SiebelConfigTest {

	@Test
	public void eachSubsystemsParametersAsRowsFromSrvrmgr() throws Exception {
		File siebel = Files.createTempDirectory("siebel").toFile();
		Files.createSymbolicLink(new File(siebel, "srvrmgr").toPath(), new File("stubs/siebel/srvrmgr").getAbsoluteFile().toPath());
		File params = new File(siebel, "srvrmgr.params");
		// There is one parameter per subsystem, so each of the four tests should find exactly one
		// row.
		DiskSpaceTestTest.write(params, "InfraObjMgr|MaxTasks|100|Integer|Maximum Tasks\nInfraPricingCache|PriceListCacheSize|500|Integer|Price List Cache\n"
				+ "InfraShoppingService|ShoppingCartCacheSize|1000|Integer|Cart Cache\nInfraXMLPReports|ReportServerURL|http://127.0.0.1:9704/xmlpserver/services|String|Report Server URL\n");
		String[] args = {"-host", "localhost", "-siebel_path", siebel.getPath(), "-gateway", "gw", "-enterprise", "ent", "-server", "srv",
				"-username", "sadmin", "-password", EgCrypt.encrypt("secret")};
		// tests, rows and values line up by index: tests[i] must report rows[i] with values[i].
		GenericTest[] tests = {new SiebelInfraObjMgr_cf(args), new SiebelInfraPrc_cf(args), new SiebelInfraShopSer_cf(args), new SiebelInfraXMLP_cf(args)};
		String[] rows = {"MaxTasks", "PriceListCacheSize", "ShoppingCartCacheSize", "ReportServerURL"};
		String[] values = {"100", "500", "1000", "http://127.0.0.1:9704/xmlpserver/services"};
		for (int i = 0; i < tests.length; i++) {
			tests[i].executeTest();
			assertEquals(1, tests[i].results.size());
			assertEquals(values[i], ((EgResultSet) tests[i].results.get("NULL#+" + rows[i])).values[0]);
		}

		// After the rewrite, InfraObjMgr has two parameters and the other subsystems have none.
		// results is cleared, so only the new run's rows are checked.
		DiskSpaceTestTest.write(params, "InfraObjMgr|MaxTasks|250|Integer|Maximum Tasks\nInfraObjMgr|MinMTServers|2|Integer|Min Servers\n");
		tests[0].results.clear();
		tests[0].executeTest();
		assertEquals("250", ((EgResultSet) tests[0].results.get("NULL#+MaxTasks")).values[0]);
		assertEquals("2", ((EgResultSet) tests[0].results.get("NULL#+MinMTServers")).values[0]);

		// The line that the install ships, with its encrypted password, against the shipped parameters.
		String shipped = new IniFile("install/agent/config/eg_tests.ini").getValue("TESTS", "SiebelInfraObjMgr_cf");
		// Everything after the first space of the ini value is the argument list. Splitting on
		// single spaces works only while no value contains a space.
		SiebelInfraObjMgr_cf fromInstall = new SiebelInfraObjMgr_cf(shipped.substring(shipped.indexOf(' ') + 1).split(" "));
		fromInstall.executeTest();
		assertEquals("100", ((EgResultSet) fromInstall.results.get("NULL#+MaxTasks")).values[0]);

		SiebelInfraObjMgr_cf dryRun = new SiebelInfraObjMgr_cf(args);
		dryRun.debugComputeMeasures(null, true);
		assertEquals(0, dryRun.results.size());
	}
}
