/*
 * The shared platform server address read by login and alarm setting.
 */
package com.selvenex.ipcam.act.util;

import com.selvenex.ipcam.ServerConfig;
import com.selvenex.ipcam.Util;

public class CC {
	// 平台服务器地址
	public static ServerConfig config = new ServerConfig(Util.selvenex_cn, 80, "/ipcam");
}
