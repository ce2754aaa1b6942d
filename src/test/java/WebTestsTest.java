/*
 * Runs the web tests end to end. nginx serves two name-based sites on ports 8091 and 8092 and
 * writes a tab-separated access log. The webadapter program reads that log and writes
 * webadapter.ini files into the agent config, which the testers read. eg_topology.ini maps each
 * port to its sites and gives aliases and transaction patterns. Traffic is sent as raw HTTP
 * requests, and rows are read either from EgResultSet or from bodies posted to a TestManager
 * server.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The web tests against nginx on 127.0.0.1:8091 and 8092 (sites site1.test and site2.test) and the web adapter stand-in. */
public class WebTestsTest {
	/**
	 * Shared by all tests: web holds nginx's config, site roots and log, and home is the EG_HOME.
	 */
	static File web, home;
	/**
	 * Both are started once in startNginxAndTheAdapter and destroyed in stop.
	 */
	static Process nginx, adapter;

	@BeforeClass
	public static void startNginxAndTheAdapter() throws Exception {
		web = Files.createTempDirectory("web").toFile();
		home = Files.createTempDirectory("eghome").toFile();
		new File(home, "agent/config").mkdirs();
		new File(web, "logs").mkdirs();
		String sites = "";
		for (String site : new String[] {"site1", "site2"}) {
			new File(web, site).mkdirs();
			DiskSpaceTestTest.write(new File(web, site + "/index.html"), "<html>" + site + "</html>\n");
			DiskSpaceTestTest.write(new File(web, site + "/login.html"), "<html>login</html>\n");
			// Both sites listen on both ports and are told apart by server_name; /fail answers 500
			// to produce error responses.
			sites += "server { listen 127.0.0.1:8091; listen 127.0.0.1:8092; server_name " + site + ".test; root " + web + "/" + site
					+ "; location /fail { return 500; } }\n";
		}
		// Log fields, tab-separated in order: host, port, status, bytes sent, request length,
		// request time, uri and connection request count. daemon off keeps nginx in the
		// foreground, so destroy() ends it.
		DiskSpaceTestTest.write(new File(web, "nginx.conf"), "user root; daemon off; pid " + web + "/nginx.pid; events { }\nhttp {\n"
				+ "log_format egad '$host\\t$server_port\\t$status\\t$bytes_sent\\t$request_length\\t$request_time\\t$uri\\t$connection_requests';\n"
				+ "access_log " + web + "/access.log egad;\n" + sites + "}\n");
		// The log must exist, empty, before the adapter is started on it.
		DiskSpaceTestTest.write(new File(web, "access.log"), "");
		// site2.test has more transactions than the adapter counts (32): the first 32 are measured.
		String many = "";
		// Builds ",t1,...,t33"; substring(1) below drops the leading comma.
		for (int i = 1; i <= 33; i++) {
			many += ",t" + i;
		}
		DiskSpaceTestTest.write(new File(home, "agent/config/eg_topology.ini"), "server.localhost\\:8091=site1.test,site2.test\n"
				+ "server.localhost\\:8092=site1.test,site2.test\nserver.localhost\\:8093=site1.test\nsite.site1.test.aliases=www.site1.test\n"
				+ "site.site1.test.transactions=login,home\nsite.site1.test.pattern.login=/login*\nsite.site1.test.pattern.home=/index*\n"
				+ "site.site2.test.transactions=" + many.substring(1) + "\n");
		System.setProperty("EG_HOME", home.getPath());
		nginx = new ProcessBuilder("nginx", "-p", web.getPath(), "-c", web + "/nginx.conf").inheritIO().start();
		adapter = new ProcessBuilder("stubs/webadapter/webadapter", web + "/access.log", home + "/agent/config", "127.0.0.1:8091", "127.0.0.1:8092")
				.inheritIO().start();
		// Waits up to 5 s (50 × 100 ms) for the adapter's first ini file, then 500 ms more.
		for (int i = 0; i < 50 && !new File(home, "agent/config/webadapter.ini.8091").exists(); i++) {
			Thread.sleep(100);
		}
		Thread.sleep(500);
	}

	@AfterClass
	public static void stop() {
		adapter.destroy();
		nginx.destroy();
	}

	/** Sends n requests for path to a site and waits for their log lines. */
	static void get(String site, String path, int n) throws Exception {
		// Each request uses its own connection with Connection: close, so readAllBytes returns at
		// end of response and each request is one log line.
		for (int i = 0; i < n; i++) {
			Socket http = new Socket("127.0.0.1", 8091);
			http.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: " + site + "\r\nConnection: close\r\n\r\n").getBytes());
			http.getInputStream().readAllBytes();
			http.close();
		}
		// Gives nginx and the adapter 300 ms to log and read the requests.
		Thread.sleep(300);
	}

	/**
	 * Polls for up to 20 s (200 × 100 ms) until at least `bodies` posted bodies start with the
	 * header line, and returns the last one. On timeout it returns everything received, so the
	 * failing assertion shows it.
	 */
	static String waitForRows(TestManager manager, String header, int bodies) throws Exception {
		for (int i = 0; i < 200; i++) {
			int found = 0;
			String last = null;
			synchronized (manager.bodies) {
				for (Object body : manager.bodies) {
					if (body.toString().startsWith(header + "\n")) {
						found++;
						last = body.toString();
					}
				}
			}
			if (found >= bodies) {
				return last;
			}
			Thread.sleep(100);
		}
		return manager.all();
	}

	@Test
	public void testersReportEachSiteAndTheServerOnBothPorts() throws Exception {
		// Two site testers, one with an unresolvable host, and a server tester on each port, all
		// on a 3-second period.
		DiskSpaceTestTest.write(new File(home, "agent/config/eg_tests.ini"), "[TESTS]\n1=WebSiteTest -host localhost -port 8091 -egMeasPeriod 3\n"
				+ "2=WebSiteTest -host no-such-host.invalid -port 8091 -egMeasPeriod 3\n3=WebServerTest -host localhost -port 8091 -egMeasPeriod 3\n"
				+ "4=WebServerTest -host localhost -port 8092 -egMeasPeriod 3\n");
		TestManager manager = new TestManager();
		new EgMainAgent("127.0.0.1", manager.port).startTests();
		// Waiting for each tester's first rows puts the traffic below into a later period.
		waitForRows(manager, "WebSiteTest", 1);
		waitForRows(manager, "WebServerTest", 1);
		get("site1.test", "/index.html", 10);
		get("www.site1.test", "/missing", 3);
		get("site1.test", "/fail", 2);
		get("site2.test", "/index.html", 5);

		String sites = waitForRows(manager, "WebSiteTest", 2);
		String site1 = sites.substring(sites.indexOf("localhost\t8091\tsite1.test\t+\t"));
		String[] v = site1.substring(0, site1.indexOf('\n')).split("\t");
		double requestRate = Double.parseDouble(v[8]);
		// site1 gets 15 requests on 8091 (10 + 3 through the alias + 2), so a 3 to 4 s period
		// gives a rate between 3.75 and 5 per second.
		assertTrue(site1, requestRate > 15 / 4.0 && requestRate <= 15 / 3.0);
		// 5 error responses (three 404s and two 500s) out of 15 give 33.33%.
		assertEquals(100.0 / 3, Double.parseDouble(v[14]), 0.001);
		assertEquals(0.0, Double.parseDouble(v[18]), 0);
		// 20% is 3 of 15, matching the /missing requests; 100*2/15 matches the two /fail requests.
		assertEquals(20.0, Double.parseDouble(v[20]), 0.001);
		assertEquals(100.0 * 2 / 15, Double.parseDouble(v[22]), 0.001);
		assertTrue(sites, sites.contains("localhost\t8091\tsite2.test\t+\t"));

		String server = waitForRows(manager, "WebServerTest", 2);
		for (String port : new String[] {"8091", "8092"}) {
			String row = server.substring(server.indexOf("localhost\t" + port + "\tNULL\t+\t"));
			v = row.substring(0, row.indexOf('\n')).split("\t");
			// Across both sites there are 20 requests (15 + 5) and 5 errors, giving 25%; the same
			// figure is expected on both ports.
			assertEquals(row, 100.0 * 5 / 20, Double.parseDouble(v[14]), 0.001);
		}
		String log = new String(Files.readAllBytes(new File(home, "agent/logs/error_log").toPath()));
		// The unresolvable host yields no row and is written to error_log.
		assertTrue(log, log.contains("no-such-host.invalid is not valid Host Name or IpAddress"));
	}

	@Test
	public void aRunAfterTheAdapterStoppedSendsNoRowOfTheRunBefore() throws Exception {
		// An adapter of its own for 8093 only, so stopping it leaves the class-level adapter
		// running.
		Process own = new ProcessBuilder("stubs/webadapter/webadapter", web + "/access.log", home + "/agent/config", "127.0.0.1:8093")
				.inheritIO().start();
		for (int i = 0; i < 50 && !new File(home, "agent/config/webadapter.ini.8093").exists(); i++) {
			Thread.sleep(100);
		}
		TestManager manager = new TestManager();
		EgMainAgent agent = new EgMainAgent("127.0.0.1", manager.port);
		String[] lines = {"-host localhost -port 8093"};
		// The testers are started directly with one config line and a 2000 ms period instead of
		// through eg_tests.ini.
		new WebSiteTester(new ThreadGroup("WebSiteTester"), "WebSiteTester", agent, "127.0.0.1", manager.port, null).startTester(lines, 2000);
		new WebServerTester(new ThreadGroup("WebServerTester"), "WebServerTester", agent, "127.0.0.1", manager.port, null).startTester(lines, 2000);
		// Waits up to 10 s for both a site row and a server row for port 8093.
		for (int i = 0; i < 100 && !(manager.all().contains("localhost\t8093\tsite1.test\t") && manager.all().contains("localhost\t8093\tNULL\t")); i++) {
			Thread.sleep(100);
		}
		assertTrue(manager.all(), manager.all().contains("localhost\t8093\tsite1.test\t") && manager.all().contains("localhost\t8093\tNULL\t"));
		own.destroy();
		own.waitFor();
		// After the adapter exits, 500 ms lets posts already in progress arrive. The bodies of the
		// next 4.5 s, about two periods, must be Web rows without 8093 data.
		Thread.sleep(500);
		int before = manager.bodies.size();
		Thread.sleep(4500);
		String after = String.join("", manager.bodies.subList(before, manager.bodies.size()));
		assertTrue(after, after.startsWith("Web") && !after.contains("\t8093\t"));
	}

	@Test
	public void transactionsOfEachSite() throws Exception {
		WebSiteTransactionTest test = new WebSiteTransactionTest(new String[] {"-host", "localhost", "-port", "8091", "-period", "300",
				"-hostIp", "127.0.0.1"});
		// The first run sets the baseline, so only the requests below are counted.
		test.executeTest();
		get("site1.test", "/login.html", 3);
		get("site1.test", "/login-missing", 1);
		get("site1.test", "/index.html", 2);
		test.executeTest();
		Object[] login = ((EgResultSet) test.results.get("site1.test#+login")).values;
		// /login* matches login.html three times and login-missing once, giving 4 requests; the
		// one 404 among them is 25%.
		assertEquals(4 / test.timeSinceLastTest, ((Double) login[0]).doubleValue(), 0.001);
		assertEquals(25.0, ((Double) login[1]).doubleValue(), 0.001);
		assertTrue(((Double) login[4]).doubleValue() >= 0);
		Object[] home = ((EgResultSet) test.results.get("site1.test#+home")).values;
		// /index* matches the two index.html requests.
		assertEquals(2 / test.timeSinceLastTest, ((Double) home[0]).doubleValue(), 0.001);
		// site2 lists 33 transactions, but only t1 through t32 get rows.
		assertTrue(test.results.containsKey("site2.test#+t32") && !test.results.containsKey("site2.test#+t33"));
	}

	@Test
	public void aFaultingOperationOfAServiceIsItsDD() throws Exception {
		HttpServer service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only SOAPAction divide gets a 500 with a SOAP Fault body; any other action gets 200.
		service.createContext("/Calc", exchange -> {
			boolean fault = "divide".equals(exchange.getRequestHeaders().getFirst("SOAPAction"));
			byte[] reply = (fault ? "<Envelope><Body><Fault><faultstring>division by zero</faultstring></Fault></Body></Envelope>"
					: "<Envelope><Body><addResponse>3</addResponse></Body></Envelope>").getBytes();
			exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(fault ? 500 : 200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		service.start();
		WebServiceTest test = new WebServiceTest(new String[] {"-host", "localhost", "-url",
				"http://127.0.0.1:" + service.getAddress().getPort() + "/Calc", "-service", "Calc", "-operations", "add,divide"});
		test.executeTest();
		service.stop(0);
		assertEquals(100.0, ((Double) ((EgResultSet) test.results.get("NULL#+Calc:add")).values[0]).doubleValue(), 0);
		assertEquals(0.0, ((Double) ((EgResultSet) test.results.get("NULL#+Calc:divide")).values[0]).doubleValue(), 0);
		String all = TestManager.dd(test);
		assertTrue(all, all.contains("WebServiceTest\tService_availability\tlocalhost\tNULL\tNULL\t+Calc:divide\t"));
		// The DD line joins the operation, the HTTP status and the response body with ~!~.
		assertTrue(all, all.contains("\ndivide~!~500~!~<Envelope><Body><Fault><faultstring>division by zero</faultstring></Fault></Body></Envelope>\n"));
	}
}
