package com.elnovik;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Starts the FT9xx board stand-in (stubs/ft9xx-board.sh) once for all tests and keeps what it
 * prints. It links its pty at /dev, so the tests run as root.
 */
public final class BoardStandIn {

	public static final String PORT = "/dev/ttyUSB98";
	private static final StringBuffer frames = new StringBuffer();
	private static Process process;

	public static synchronized String start() throws Exception {
		if (process == null) {
			process = new ProcessBuilder("stubs/ft9xx-board.sh", PORT)
					.redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
			final BufferedReader err = new BufferedReader(new InputStreamReader(process.getErrorStream()));
			Thread reader = new Thread(() -> {
				try {
					for (String line = err.readLine(); line != null; line = err.readLine()) {
						System.err.println("[board] " + line);
						frames.append(line).append('\n');
					}
				} catch (IOException e) {
					// Closed when the stand-in is stopped.
				}
			});
			reader.setDaemon(true);
			reader.start();
			Runtime.getRuntime().addShutdownHook(new Thread(() -> process.destroy()));
			Gui.waitFor("the stand-in's port " + PORT, () -> new File(PORT).exists());
		}
		return PORT;
	}

	/** Every line the stand-in printed so far, one frame a line. */
	public static String frames() {
		return frames.toString();
	}
}
