/**
 * Measures a whole web server, on host and port, from the web adapter's counters, as WebSiteTest
 * measures its sites: connections, requests, KB sent and received per second, the percentages of
 * errors, aborts, 3xx, 4xx and 5xx, and current requests (not counted: -5). One row, site NULL. The
 * first read only sets the baseline.
 */
public class WebServerTest extends WebAdapterTest {

	static {
		// The class cannot load without this native library.
		System.loadLibrary("eg_reptr_site");
	}

	/**
	 * Filled by getResult. Slot 1 holds requests, and slots 3, 2, 7, 8 and 9 feed the percentage
	 * columns.
	 */
	private double[] serverResult = new double[10];
	private boolean baselineSet = false;

	public native long checkShmid(int shmId);

	public native boolean detachSharedId(long ptr);

	public native boolean getResult(double[] results, long ptr);

	public WebServerTest(String[] args) {
		super(args);
		numOutputFields = 10;
	}

	public boolean executeTest() {
		initTest();
		// A removed adapter file forces a new search and a new baseline.
		if (!isFileExist()) {
			shmId = -1;
			baselineSet = false;
		}
		if (shmId == -1 && !searchFiles()) {
			errorMsg = "WebAdapterData file for " + reportingName + ":" + portNo + " could not be opened";
			return false;
		}
		if (shmId == -1) {
			// No matching adapter: no rows and no error.
			return true;
		}
		long ptr = checkShmid(shmId);
		if (ptr == -1) {
			errorMsg = "Shared memory " + shmId + " not available for " + reportingName + ":" + portNo;
			// Reset so that the next run searches the files again.
			shmId = -1;
			return false;
		}
		getResult(serverResult, ptr);
		// Detached right after reading; the pointer is never kept.
		detachSharedId(ptr);
		// The first read after a new attach gives no rows.
		if (!baselineSet || timeSinceLastTest <= 0) {
			baselineSet = true;
			return true;
		}
		String index = siteName + siteAndInfoSeparator + infoFieldSeparator;
		double requests = serverResult[1];
		// Slot values are divided by the elapsed time as read, with no earlier read subtracted.
		// E.g. 600 requests over 60 give 10.
		addValueToResultSet(index, 0, serverResult[0] / timeSinceLastTest);
		addValueToResultSet(index, 1, requests / timeSinceLastTest);
		// Bytes become KB per unit. E.g. 2048 bytes over 1 gives 2.0.
		addValueToResultSet(index, 2, serverResult[4] / (timeSinceLastTest * 1024.0));
		addValueToResultSet(index, 3, serverResult[5] / (timeSinceLastTest * 1024.0));
		int[] percentOf = {3, 2, 7, 8, 9};
		for (int k = 0; k < percentOf.length; k++) {
			// Zero requests give 0, avoiding a division by zero. E.g. 5 of 200 requests give 2.5.
			addValueToResultSet(index, 4 + k, requests > 0 ? serverResult[percentOf[k]] * 100.0 / requests : 0.0);
		}
		// Current requests are always -5.
		addValueToResultSet(index, 9, -5.0);
		updateAllResultSets();
		return true;
	}
}
