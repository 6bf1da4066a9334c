/*
 * Holds one camera's connection details as a Serializable value: identity, credentials, address,
 * ports, type ids, online status, channel and P2P relay addresses. Several constructors and
 * refresh() call Util.getVideoInfoByDDNS over HTTP and merge its result through copy, so they
 * block and must run off Android's main thread. The other constructors only assign fields. copy
 * overwrites the address, credentials, ports, status, type ids and ddnsServer, but leaves title,
 * ddnsname, id, homeinfo, channelId, stun and turn untouched.
 */
package com.selvenex.ipcam;

import java.io.Serializable;

public class VideoInfo implements Serializable{
	private static final long serialVersionUID = 1L;
	private String title;
	private String username;
	private String password;
	/**
	 * Stays 0 until getVideoList or a DDNS lookup sets it; Util's comparator puts higher values
	 * first.
	 */
	private int status=0;
	private String ddnsname;
	private String homeinfo;
	private String ip;
	private int factoryTypeId;
	private int linkTypeId;
	private int deviceTypeId;
	private int port;
	private int id;
	private String type;
	private int webPort;
	private int rtmpPort;
	/**
	 * Constructors that take no channelId keep this default of 1.
	 */
	private int channelId=1;
	
	/**
	 * stun and turn stay null until Util.getP2pServerInfo fills them.
	 */
	private String stun=null;
	private String turn=null;
	/**
	 * Holds the same value as Util.selvenex_cn and is used wherever no server is given.
	 */
	private String ddnsServer="selvenex.cn";
	private boolean blocalconnect=false;

	private boolean bDistributeType=false;

	
	public VideoInfo() {

	}
	
	/**
	 * Performs a network lookup against the default server.
	 */
	public VideoInfo(String ddns, String title, int channelId) {
		this(ddns, title,"selvenex.cn",channelId);
	}
	
	/**
	 * title and ddnsname are set before copy, and copy does not touch them, so they survive.
	 * ddnsServer comes from the lookup's result, which always carries back the server passed in.
	 * channelId is assigned last.
	 */
	public VideoInfo(String ddns, String title, String ddnsServer,int channelId){
		this.ddnsname=ddns;
		this.title=title;
		copy(Util.getVideoInfoByDDNS(ddns, ddnsServer));
		this.channelId=channelId;
	}
	
	public VideoInfo(String ddns, String title) {
		this(ddns,title,"selvenex.cn",1);
	}
	
	public VideoInfo(String ddns, String title, String ddnsServer) {
		this(ddns,title,ddnsServer,1);
	}
	
	/**
	 * Makes no network call: linkTypeId is fixed at 2, title stays null and status stays 0. The
	 * server comes first in the argument list here, unlike the other constructors.
	 */
	public VideoInfo(String ddnssvr, String ddnsname, String user, String password)
	{
		this.linkTypeId=2;
		this.ddnsServer = ddnssvr;
		this.ddnsname = ddnsname;
		this.username = user;
		this.password=password;
	}
	
	/**
	 * Queries again with the current ddnsname and ddnsServer. A failed lookup still returns a
	 * placeholder, so copy sets the credentials and ip to null and the ports to 0 instead of
	 * keeping the old values.
	 */
	public void refresh() {
		copy(Util.getVideoInfoByDDNS(ddnsname, ddnsServer));
	}
	
	/**
	 * Assigns fields only, with no network call; channelId stays 1, and stun and turn stay null.
	 */
	public VideoInfo(String ddns, String title, String username, String password, String ip, int port, 
			int status, int id, String homeinfo,int webPort,int rtmpPort,int deviceTypeId,int factoryTypeId,int linkTypeId, String ddnsServer) {
		this.ddnsname = ddns;
		this.title = title;
		this.username = username;
		this.password = password;
		this.ip = ip;
		this.port = port;
		this.status = status;
		this.id = id;
		this.homeinfo = homeinfo;
		this.webPort = webPort;
		this.rtmpPort = rtmpPort;
		this.deviceTypeId = deviceTypeId;
		this.factoryTypeId = factoryTypeId;
		this.linkTypeId = linkTypeId;
		this.ddnsServer = ddnsServer;
	}
	
	/**
	 * A null argument is ignored.
	 */
	public void copy(VideoInfo vi) {
		if(vi==null)return;
		this.username = vi.username;
		this.password = vi.password;
		this.ip = vi.ip;
		this.port = vi.port;
		this.status = vi.status;
		this.webPort = vi.webPort;
		this.rtmpPort = vi.rtmpPort;
		this.deviceTypeId = vi.deviceTypeId;
		this.factoryTypeId = vi.factoryTypeId;
		this.linkTypeId = vi.linkTypeId;
		this.ddnsServer = vi.ddnsServer;
	}
	
	/**
	 * Sets no ddnsname, and ddnsServer keeps its field default.
	 */
	public VideoInfo(String title, String username, String password, 
			String ip, int port,int webPort,int rtmpPort,int factoryTypeId,int linkTypeId) {
		this.title = title;
		this.username = username;
		this.password = password;
		this.ip = ip;
		this.port = port;
		this.webPort = webPort;
		this.rtmpPort = rtmpPort;
		this.factoryTypeId = factoryTypeId;
		this.linkTypeId = linkTypeId;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getUsername() {
		return username;
	}
	
	public void setUsername(String username) {
		this.username = username;
	}
	
	public String getPassword() {
		return password;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}

	public int getStatus() {
		return status;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public String getDdnsname() {
		return ddnsname;
	}
	
	public void setDdnsname(String ddnsname) {
		this.ddnsname = ddnsname;
	}

	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public String getHomeinfo() {
		return homeinfo;
	}
	
	public void setHomeinfo(String homeinfo) {
		this.homeinfo = homeinfo;
	}
	
	public int getWebPort() {
		return webPort;
	}

	public void setWebPort(int webPort) {
		this.webPort = webPort;
	}

	public int getRtmpPort() {
		return rtmpPort;
	}

	public void setRtmpPort(int rtmpPort) {
		this.rtmpPort = rtmpPort;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}


	public int getFactoryTypeId() {
		return factoryTypeId;
	}
	public void setFactoryTypeId(int factoryTypeId) {
		this.factoryTypeId = factoryTypeId;
	}

	public int getLinkTypeId() {
		return linkTypeId;
	}
	public void setLinkTypeId(int linkTypeId) {
		this.linkTypeId = linkTypeId;
	}

	public int getDeviceTypeId() {
		return deviceTypeId;
	}

	public void setDeviceTypeId(int deviceTypeId) {
		this.deviceTypeId = deviceTypeId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getStun() {
		return stun;
	}

	public String getTurn() {
		return turn;
	}

	public String getDdnsServer() {
		return ddnsServer;
	}

	public void setStun(String stun) {
		this.stun = stun;
	}

	public void setTurn(String turn) {
		this.turn = turn;
	}

	public int getChannelId() {
		return channelId;
	}

	public void setChannelId(int channelId) {
		this.channelId = channelId;
	}

	/**
	 * Returns the blocalconnect flag; both accessors use the name ConnectMode.
	 */
	public boolean getConnectMode()
	{
		return blocalconnect;
	}

	public void setConnectMode(boolean bFlag)
	{
		blocalconnect = bFlag;
	}

	public void setDdnsServer(String ddnsServer) {
		this.ddnsServer = ddnsServer;
	}
	public boolean GetDistributeType()
	{
		return bDistributeType;
	}
	public void SetDistributeType(boolean bType)
	{
		bDistributeType = bType;
	}

}
