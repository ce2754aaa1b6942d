/*
 * Collects a process count from ps -aef and a context-switch figure from vmstat 5 2. It reports
 * them together with six fixed -5 values as one eight-value measure. The constructor creates the
 * EgUtilities instance, and each computeMeasures call reuses it for both commands.
 */
import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class WinSystemTest extends GenericTest {
	public EgUtilities egutil = null;
	private static String cmd1 = "ps -aef";
	private static String cmd2 = "vmstat 5 2";

	public WinSystemTest(String args[]) {
		super(args);
		setMeasureCount(8);
		egutil = EgUtilities.createInstance();
		isDynamicInfoTest = true;
	}

	/**
	 * Collects the process count and context switches and adds them as a new measure.
	 */
	public void computeMeasures(Hashtable perfHashtab) {
		ArrayList psOut, vmstatOut;
		ArrayList measure = new ArrayList();
		double queue = -5, uptime = -5;
		double process = -5, context_switches = 0;
		int size1 = 0;

		// ps -aef command.
		psOut = egutil.getExecOutputLines(cmd1);
		ArrayList vct = (ArrayList) psOut.get(0);
		if (vct != null) {
			size1 = vct.size();
			if (size1 > 0) {
				// One line is dropped as the ps header, so 101 output lines count as 100
				// processes; missing output counts as 0.
				size1 = size1 - 1;
			}
		}

		double cntProc = Double.parseDouble(Integer.toString(size1));
		process = cntProc;
		// vmstat command.
		vmstatOut = egutil.getExecOutputLines(cmd2);
		String cs = "";
		ArrayList vct1 = (ArrayList) vmstatOut.get(0);
		// Tokens of the line at index 2 are paired by position with tokens of the line at index 4.
		// The value under a token containing "cs" becomes the context-switch count. If no such
		// token exists the count stays 0, and an unparseable value gives -5.
		if (vct1 != null && vct1.size() > 4) {
			String line = (String) vct1.get(2);
			String line1 = (String) vct1.get(4);
			StringTokenizer tkn1 = new StringTokenizer(line);
			StringTokenizer tkn2 = new StringTokenizer(line1);
			while (tkn1.hasMoreTokens() && tkn2.hasMoreTokens()) {
				String word = tkn1.nextToken();
				String word1 = tkn2.nextToken();
				if (word.indexOf("cs") >= 0) {
					try {
						cs = Double.toString(Double.parseDouble(word1));
						context_switches = Double.parseDouble(cs);
					} catch (Exception e) {
						cs = "-5";
						context_switches = Double.parseDouble(cs);
					}

				}
			}
		}

		double runQueue, cpuTime;
		runQueue = -5;
		cpuTime = -5;
		// The eight values are, in order: processes, -5, -5, context switches, -5, then three more
		// -5 entries.
		measure.add(new Double(process));
		measure.add(new Double(queue));
		measure.add(new Double(runQueue));
		measure.add(new Double(context_switches));
		measure.add(new Double(cpuTime));
		measure.add(new Double(uptime));
		measure.add(new Double(uptime));
		measure.add(new Double(uptime));

		// Add the new measure.
		addNewMeasure(measure);

	}

	/**
	 * Runs a single collection with an empty table.
	 */
	public static void main(String argv[]) {
		Hashtable tab = new Hashtable();

		WinSystemTest stest = new WinSystemTest(argv);
		stest.computeMeasures(tab);

	}
}
