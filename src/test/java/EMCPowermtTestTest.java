/*
 * Runs EMCPowermtTest with the install folder as EG_HOME and expects one row per block device in
 * /sys/block, other than loop, ram and zram devices. The first disk's row key is built from its
 * name and driver, and its values include the disk's in-flight count. A fresh EG_HOME whose
 * exec_powermt.sh prints nothing must then give the empty-output error.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class EMCPowermtTestTest {

	@Test
	public void aRowPerDiskPathAndAnErrorWhenPowermtPrintsNothing() throws Exception {
		System.setProperty("EG_HOME", new File("install").getAbsolutePath());
		EMCPowermtTest test = new EMCPowermtTest(new String[] {"-host", "localhost"});
		test.executeTest();
		String[] disks = ZoneTestsTest.run("ls /sys/block | grep -v '^loop\\|^ram\\|^zram'").split("\n");
		assertEquals(disks.length, test.results.size());
		// The sum of the two counts in the inflight file, expected as the third value.
		String inflight = ZoneTestsTest.run("awk '{ print $1 + $2 }' /sys/block/" + disks[0] + "/inflight");
		Object[] v = ZoneTestsTest.row(test, "emcpowera:" + disks[0] + ":0 "
				+ ZoneTestsTest.run("basename $(readlink /sys/block/" + disks[0] + "/device/driver)") + ":" + disks[0] + ":-");
		assertEquals("[1.0, 1.0, " + Double.parseDouble(inflight) + ", 0.0]", java.util.Arrays.asList(v).toString());
		assertNull(test.errorMsg);

		File home = Files.createTempDirectory("eghome").toFile();
		new File(home, "bin").mkdirs();
		DiskSpaceTestTest.write(new File(home, "bin/exec_powermt.sh"), "#!/bin/sh\n");
		new File(home, "bin/exec_powermt.sh").setExecutable(true);
		System.setProperty("EG_HOME", home.getPath());
		test.executeTest();
		assertEquals("Command output could not be empty.", test.errorMsg);
	}
}
