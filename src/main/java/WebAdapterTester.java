import com.eg.IPV6Helper;

/**
 * Base of the threads that run the web adapter's tests (WebSiteTester, WebServerTester): the agent
 * hands them their [TESTS] lines once, and each cycle they run the tests and send the rows to the
 * manager.
 */
public abstract class WebAdapterTester extends Thread {
	protected EgTest[] tests;
	/** Milliseconds between two cycles. */
	int measurePeriod;
	String mgrIp, mgrPortNo;
	/** The tester's name. */
	String entity;
	boolean reinitOnMeasurePeriodChange;
	private String testClassName;

	public WebAdapterTester(ThreadGroup tg, String testerName, String testClassName, EgMainAgent agent) {
		super(tg, testerName);
		entity = testerName;
		this.testClassName = testClassName;
	}

	public abstract void startTester(String[] lines, Integer msPeriod);

	public abstract EgTest generateTest(String line);

	/** The agent reads its tests once, at its start: nothing to set up here. */
	void initializeEgTester() {
	}

	/** The tests to run this cycle: the agent changes none while it runs. */
	EgTest[] updateTester(EgTest[] current) {
		return current;
	}

	/**
	 * One valid test per web server: a test whose host and port an earlier valid test's server
	 * also serves is not run, and its rows repeat that test's.
	 */
	void checkForUniqueTests(EgTest[] t) {
		for (int m = 0; m < t.length; m++) {
			// Empty slots are skipped and are never marked valid.
			if (t[m] == null) {
				continue;
			}
			t[m].isValid = true;
			// Only earlier valid tests are compared, so the array order decides which duplicate
			// runs.
			for (int n = 0; n < m; n++) {
				// An entry that is not a WebAdapterTest throws here.
				WebAdapterTest test = (WebAdapterTest) t[m];
				if (t[n] != null && t[n].isValid && isMultiPortServer(test.host, test.port, (WebAdapterTest) t[n])) {
					t[m].isValid = false;
					break;
				}
			}
		}
	}

	/** Whether test t's web server serves host:port. */
	boolean isMultiPortServer(String host, String port, WebAdapterTest t) {
		// The host must be the test's own host or its -hostIp address.
		if (!host.equals(t.host) && !host.equals(t.hostIpAddress)) {
			return false;
		}
		for (int row = 0; row < t.srvrPorts.length; row++) {
			String address = t.srvrAddress[row];
			// "*" and "_default_" serve every address.
			if (t.srvrPorts[row].equals(port) && (address.equals("*") || address.equals("_default_") || address.equals(host))) {
				return true;
			}
		}
		return false;
	}

	/** {site, info} of a result's index; null without the separator. */
	String[] getSiteAndInfo(String index) {
		int sep = index.indexOf(EgTest.siteAndInfoSeparator);
		// sep + 1 skips exactly one character, so the separator is taken as one character long.
		return sep < 0 ? null : new String[] {index.substring(0, sep), index.substring(sep + 1)};
	}

	boolean isIpAddress(String host) {
		return IPV6Helper.validateIPV4(host) || IPV6Helper.validateIPV6(host);
	}

	void logToErrorFile(String level, String who, String msg) {
		EgMainAgent.logToErrorFile(level, who, msg);
	}

	/** Prints the rows and sends them to the manager after a line naming the test class. */
	void outputResults(String[] rows, String mgrIp, String mgrPortNo) {
		for (int i = 0; i < rows.length; i++) {
			System.out.println(rows[i]);
		}
		EgMainAgent.sendToManager(mgrIp, mgrPortNo, testClassName, rows);
	}

	/**
	 * An interrupt ends the sleep early and is swallowed, leaving the interrupt status cleared.
	 */
	void suspendTesterForPeriod(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
