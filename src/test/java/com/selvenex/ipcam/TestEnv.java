package com.selvenex.ipcam;

import com.selvenex.platform.PlatformServer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * A fresh stand-in platform server with the sample data for each test, and the sample pictures.
 */
public class TestEnv {
	private static PlatformServer server;

	public static PlatformServer start() throws Exception {
		// The server is static, so the previous test's one is stopped before a fresh one loads the
		// sample data.
		if (server != null) {
			server.stop();
		}
		server = PlatformServer.start(new File("stubs/data/platform.json"));
		// Every start resets this property, so a test that needs another folder must set it after
		// calling start().
		System.setProperty("avd.dev.dir", new File("stubs/data").getAbsolutePath());
		return server;
	}

	/**
	 * Runs the main looper until the condition holds, 10 s at most.
	 */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			// Handlers on the main looper run only when the test idles it, so each 20 ms turn runs
			// them before checking.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
		}
		return false;
	}
}
