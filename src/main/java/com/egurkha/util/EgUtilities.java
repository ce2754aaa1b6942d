package com.egurkha.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs commands for the tests.
 */
public class EgUtilities {
	/** Seconds a command may run before it is ended; 0: no limit. */
	private int timeout;

	public static EgUtilities createInstance() {
		return new EgUtilities();
	}

	/**
	 * Runs cmd without a shell (split at white space) and returns a list of two lists: the stdout
	 * lines and the stderr lines, raw, blank lines kept. A command that cannot start gives an empty
	 * list, the failed run that every caller tests, which prints as its reason for the callers that
	 * log it.
	 */
	public ArrayList getExecOutputLines(String cmd) {
		return getExecOutputLines(cmd.trim().split("\\s+"));
	}

	/** The same, for a command given as its words. */
	public ArrayList getExecOutputLines(String[] cmd) {
		return getExecOutputLines(cmd, (String) null);
	}

	/** The same, the output decoded from encoding. */
	public ArrayList getExecOutputLines(String cmd, String encoding) {
		return getExecOutputLines(cmd.trim().split("\\s+"), encoding);
	}

	private ArrayList getExecOutputLines(String[] cmd, String encoding) {
		try {
			// A null encoding means the platform default charset. An unknown name throws and ends
			// in the catch below, the same as a command that cannot start.
			return getOutput(Runtime.getRuntime().exec(cmd), encoding == null ? Charset.defaultCharset() : Charset.forName(encoding));
		} catch (final Exception e) {
			return new ArrayList() {
				public String toString() {
					return "[" + e + "]";
				}
			};
		}
	}

	/** The same, for a PowerShell command (Windows). */
	public ArrayList getExecOutputLinesForPSCommand(String cmd) {
		return getExecOutputLines("powershell.exe -InputFormat none -ExecutionPolicy ByPass -command " + cmd);
	}

	/** The same, for a command that runs through eGRunAS.exe as another user (Windows). */
	public ArrayList getExecOutputLinesFromeGRunas(String cmd) {
		return getExecOutputLines(cmd);
	}

	/** The same, run through /bin/sh -c. */
	public ArrayList getExecOutputLinesForUnix(String cmd) {
		return getExecOutputLines(new String[] {"/bin/sh", "-c", cmd});
	}

	public ArrayList getCommandOutputLines(String cmd) {
		return getCommandOutputLines(cmd, false);
	}

	/**
	 * Runs cmd through /bin/sh -c and returns its stdout lines, never null (none when the shell
	 * cannot start). The flag changes nothing here.
	 */
	public ArrayList getCommandOutputLines(String cmd, boolean flag) {
		ArrayList out = getExecOutputLinesForUnix(cmd);
		return out.size() < 2 ? new ArrayList() : (ArrayList) out.get(0);
	}

	public void setTimeout(int seconds) {
		timeout = seconds;
	}

	/** Reads both streams of p until it ends: [stdout lines, stderr lines]. */
	private ArrayList getOutput(final Process p, final Charset charset) throws Exception {
		if (timeout > 0) {
			// A daemon timer never keeps the JVM alive. The delay is computed as a long, so a
			// large seconds value does not overflow; 5 gives 5000 ms.
			new Timer(true).schedule(new TimerTask() {
				public void run() {
					p.destroy();
				}
			}, timeout * 1000L);
		}
		final ArrayList errors = new ArrayList();
		final InputStream err = p.getErrorStream();
		// stderr is drained on its own thread while this thread reads stdout, so a command that
		// fills one pipe does not stall with the other pipe unread.
		Thread errReader = new Thread() {
			public void run() {
				readLines(err, errors, charset);
			}
		};
		errReader.start();
		ArrayList lines = new ArrayList();
		readLines(p.getInputStream(), lines, charset);
		// The join comes before the result is built, so the stderr list is complete when the
		// caller gets it.
		errReader.join();
		p.waitFor();
		ArrayList result = new ArrayList();
		result.add(lines);
		result.add(errors);
		return result;
	}

	private static void readLines(InputStream stream, ArrayList lines, Charset charset) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(stream, charset));
			String line;
			while ((line = in.readLine()) != null) {
				lines.add(line);
			}
			in.close();
		} catch (Exception e) {
			// A read error becomes one more line in the same list, so callers see it among the
			// output.
			lines.add(e.toString());
		}
	}
}
