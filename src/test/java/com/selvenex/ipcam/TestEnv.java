package com.selvenex.ipcam;

import com.selvenex.platform.PlatformServer;

import java.io.File;

/**
 * A fresh stand-in platform server with the sample data for each test, and the sample pictures.
 */
public class TestEnv {
	private static PlatformServer server;

	public static PlatformServer start() throws Exception {
		if (server != null) {
			server.stop();
		}
		server = PlatformServer.start(new File("stubs/data/platform.json"));
		System.setProperty("avd.dev.dir", new File("stubs/data").getAbsolutePath());
		return server;
	}
}
