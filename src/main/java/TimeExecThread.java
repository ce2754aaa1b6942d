import com.egurkha.util.EgUtilities;

import java.util.ArrayList;

/**
 * Runs one command (without a shell) in a thread of its own, which it starts itself, with a time
 * limit: isDone() is true once the command has ended or the limit has passed, and getOutput() then
 * gives its [stdout lines, stderr lines], or null when the limit passed first (a command hung on a
 * dead mount is left behind).
 */
public class TimeExecThread extends Thread {
	private String cmd;
	private long timeOut;
	private long startTime;
	/**
	 * volatile, so a polling thread sees the list written by run().
	 */
	private volatile ArrayList output;

	public TimeExecThread(String cmd, long timeOut) {
		this.cmd = cmd;
		this.timeOut = timeOut;
		// The limit counts from construction, before the thread starts.
		startTime = System.currentTimeMillis();
		// A daemon thread, so a hung command does not keep the JVM alive.
		setDaemon(true);
		start();
	}

	public void run() {
		output = EgUtilities.createInstance().getExecOutputLines(cmd);
	}

	public boolean isDone() {
		// A command that yields null output is done only when the limit passes.
		return output != null || System.currentTimeMillis() - startTime >= timeOut;
	}

	public ArrayList getOutput() {
		return output;
	}
}
