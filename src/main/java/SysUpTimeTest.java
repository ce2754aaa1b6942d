import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

/**
 * Reports whether this system rebooted since the last run (1 or 0), its uptime during the last
 * period (seconds) and its total uptime (minutes), from /proc/uptime. The last uptime seen is kept
 * in <EG_HOME>/agent/data, so a reboot that restarts the agent is seen too; with no stored uptime
 * (the first run) the three measures are -5. On a reboot, ddStrTicks is
 * "bootTime~<boot time>" for SysUpTimeTest_DD.
 */
public class SysUpTimeTest extends GenericTest {
	String ddStrTicks;
	private File lastUptimeFile;

	public SysUpTimeTest(String[] args) {
		super(args);
		setMeasureCount(3);
		lastUptimeFile = new File(EgInstallInfo.getInstallDir() + "/agent/data/SysUpTimeTest_" + reportingName);
	}

	public void computeMeasures(Hashtable params) {
		ddStrTicks = null;
		ArrayList values = new ArrayList();
		try {
			// The first space-separated number in /proc/uptime is seconds since boot, e.g.
			// "3600.50 7000.10" gives 3600.5.
			double uptime = Double.parseDouble(new String(Files.readAllBytes(new File("/proc/uptime").toPath())).split(" ")[0]);
			double lastUptime = -1;
			if (lastUptimeFile.exists()) {
				lastUptime = Double.parseDouble(new String(Files.readAllBytes(lastUptimeFile.toPath())).trim());
			}
			if (lastUptime < 0) {
				values.add(new Double(-5));
				values.add(new Double(-5));
			} else if (uptime < lastUptime) {
				// An uptime below the stored one means the counter restarted, so the period uptime
				// is all uptime since boot.
				values.add(new Double(1));
				values.add(new Double(uptime));
				// Boot time is now minus uptime, e.g. an uptime of 90.5 s places it 90500 ms ago.
				Date bootTime = new Date(System.currentTimeMillis() - (long) (uptime * 1000));
				ddStrTicks = "bootTime~" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(bootTime);
			} else {
				values.add(new Double(0));
				values.add(new Double(uptime - lastUptime));
			}
			// Total uptime in minutes, e.g. 7200 s gives 120.
			values.add(new Double(lastUptime < 0 ? -5 : uptime / 60));
			lastUptimeFile.getParentFile().mkdirs();
			FileWriter out = new FileWriter(lastUptimeFile);
			out.write(uptime + "\n");
			out.close();
			addNewMeasure(values);
		} catch (Exception e) {
			// A failure before the write keeps the stored uptime as it was and adds no measures.
			errorMsg = "SysUpTimeTest: " + e;
			logToErrorFile("ERROR", entity, errorMsg);
		}
	}
}
