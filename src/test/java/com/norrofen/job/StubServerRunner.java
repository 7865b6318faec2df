/*
 * Starts the server script with node before any test class runs, on a port just found free. It
 * waits for the script's first output line to begin with "listening", then points the app's URL
 * settings at it. The static block runs once when the class loads, and the process is destroyed at
 * JVM exit.
 */
package com.norrofen.job;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric runner that first starts the API stand-in (stubs/server.js) on a free loopback port,
 * once per JVM, and points the app's job.base_url / job.sync_url settings at it.
 */
public class StubServerRunner extends RobolectricTestRunner {

	static {
		try {
			int port;
			try (ServerSocket socket = new ServerSocket(0)) {
				// Binding port 0 picks a free port, and closing the socket frees it again for the
				// server.
				port = socket.getLocalPort();
			}
			final Process server = new ProcessBuilder("node", new File("stubs/server.js").getAbsolutePath(),
					String.valueOf(port)).redirectErrorStream(true).start();
			BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
			// readLine blocks until the server prints or exits; a null line means it exited first.
			String line = out.readLine();
			if (line == null || !line.startsWith("listening")) {
				throw new IllegalStateException("stub server did not start: " + line);
			}
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			String host = "http://127.0.0.1:" + port;
			System.setProperty("job.base_url", host + "/open/");
			System.setProperty("job.sync_url", host + "/project/data/");
		} catch (Exception e) {
			// Rethrowing here makes loading the runner fail, so no test runs against a missing
			// server.
			throw new ExceptionInInitializerError(e);
		}
	}

	public StubServerRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}
}
