package com.selvenex.ipcam;

/**
 * The platform server's address: host, port and application path; callers build ip:port + app.
 */
public class ServerConfig {
	private String ip;
	private int port;
	private String app;

	/**
	 * app is appended directly after the port, so it must begin with '/', as "/ipcam" does.
	 */
	public ServerConfig(String ip, int port, String app) {
		this.ip = ip;
		this.port = port;
		this.app = app;
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	public String getApp() {
		return app;
	}
}
