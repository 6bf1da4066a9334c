/*
 * Sends HTTP GET requests to a camera web service and to DDNS servers, and parses their JSON
 * replies into booleans, lists of maps and VideoInfo objects. Every request goes through httpGet,
 * which returns the body as text or an empty string on failure, so each caller handles an
 * unreachable server the same way as an unparseable reply. getVideoList makes two requests in a
 * row: it fetches the camera list from the web service, then sends one batched status query to the
 * DDNS server, and sorts the merged list. Other helpers check connectivity, save a downloaded file
 * into the DCIM folder and decode bitmap resources at reduced colour depth.
 */
package com.selvenex.ipcam;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {
	public final static int MaxFileSize=200;
	public static String filepath="";
	/**
	 * Milliseconds in one day: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	public final static int dayTimeMSCount = 86400000;
	public final static String ddns_server = "/ddns/Device!toGetDevice.action?oper=1&bean.ddns=";
	public final static String selvenex_cn = "selvenex.cn";
	/**
	 * Used by getP2pServerInfo, which appends the device's DDNS name.
	 */
	public final static String p2p_ddns_server = "/ddns/Device!toGetServer.action?ddns=";
	/**
	 * getVideoList appends a comma-terminated list of DDNS names, such as "a,b,".
	 */
	public final static String ddns_server_status="/ddns/Device!toGetStatus.action?ids=";
	
	static {
		// These are JVM-wide defaults of 3000 ms, set once when the class loads; httpGet also sets
		// the same 3 s on each connection it opens.
		System.setProperty("sun.net.client.defaultConnectTimeout", "3000");
		System.setProperty("sun.net.client.defaultReadTimeout", "3000");
	}

	/**
	 * Reads the whole response as UTF-8, one line at a time, and appends "\n" after each line, so
	 * a one-line reply comes back with a trailing newline. A malformed URL or any IOException,
	 * including a timeout or an HTTP error status that makes getInputStream throw, gives "" and is
	 * only logged under DEBUG_TAG; the method never returns null.
	 */
	public static String httpGet(String httpUrl, String DEBUG_TAG) {
		// the query may carry credentials, so only the address part is logged
		Log.d("url", httpUrl.split("\\?")[0]);
		String resultData = "";
		URL url = null;
		try {
			url = new URL(httpUrl);
		} catch (Exception e) {
			Log.e(DEBUG_TAG, "URLException");
		}
		if (url != null) {
			HttpURLConnection urlConn = null;
			try {
				urlConn = (HttpURLConnection) url
						.openConnection();
				urlConn.setConnectTimeout(3 * 1000);// 设置连接超时3秒
				urlConn.setReadTimeout(3 * 1000);// 响应超时3秒
				InputStreamReader in = new InputStreamReader(
						urlConn.getInputStream(), "UTF-8");
				BufferedReader buffer = new BufferedReader(in);
				String inputLine = null;
				while ((inputLine = buffer.readLine()) != null) {
					resultData += inputLine + "\n";
				}
				in.close();
			} catch (IOException e) {
				Log.e(DEBUG_TAG, "IOException");
			} finally {
				if (urlConn != null) {
					// Runs in finally, so the connection is released after both success and
					// failure.
					urlConn.disconnect();
				}
			}
		} else {
			Log.e(DEBUG_TAG, "Url NULL");
		}
		return resultData;
	}

	/**
	 * 登陆
	 */
	public static boolean login(String ip_port, String serial) {
		// Returns true only when the reply parses and its status is 1. A failed request returns an
		// empty body, which fails JSON parsing and gives false.
		String url = "http://" + ip_port + "/UserLoginServlet?serial="
				+ serial;
		String result = httpGet(url, "login");
		try {
			JSONObject objMap = new JSONObject(result);
			int status = objMap.getInt("status");
			if (status != 1) {
				return false;
			}
		} catch (JSONException e) {
			Log.e("loginJSONException", e.toString());
			return false;
		}
		return true;
	}

	/**
	 * Returns the session serial when status is 1. Returns null for a refused login, a network
	 * failure (empty body) or a reply without "serial". The credentials are encoded with the
	 * one-argument URLEncoder.encode, which uses the platform default charset.
	 */
	public static String login(String ip_port, String user, String pwd) {
		String url = "http://" + ip_port
				+ "/UserLoginSerialServlet?userName=" + URLEncoder.encode(user) + "&pwd=" + URLEncoder.encode(pwd);
		String result = httpGet(url, "login");
		try {
			JSONObject objMap = new JSONObject(result);
			int status = objMap.getInt("status");
			if (status != 1) {
				return null;
			}
			return objMap.getString("serial");
		} catch (JSONException e) {
			Log.e("loginJSONException", e.toString());
			return null;
		}
	}

	/**
	 * 设置报警参数
	 */
	public static boolean setAlarmConfig(String ip_port,String serial, String domain, AlarmConfig config){
		// domain, serial and the schedule string are appended without encoding, so they must
		// already be URL-safe.
		String url = "http://" + ip_port + "/WarnUpdateServlet?domain="
				+ domain + "&serial=" + serial + "&status="
				+ config.getStatus() + "&content=" + config.getScheduleStr();
		String result = httpGet(url, "set alarm config");
		try {
			JSONObject objMap = new JSONObject(result);
			int status = objMap.getInt("status");
			if (status != 1) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 获取报警参数
	 */
	public static AlarmConfig getAlarmConfig(String ip_port, String serial, String domain) {
		// Any failure, whether from the network or a missing "status" or "content" key, becomes an
		// AlarmConfig with status -1 and empty content, so callers never receive null.
		try {
			String url = "http://" + ip_port + "/WarnQueryServlet?domain="
					+ domain + "&serial=" + serial;
			String result = httpGet(url, "get alarm config");
			JSONObject objMap = new JSONObject(result);
			// Unlike the setters, this passes the server's status through as it is instead of
			// testing it against 1.
			int status = objMap.getInt("status");
			String str = objMap.getString("content");
			return new AlarmConfig(status,str);
		} catch (Exception e) {
			e.printStackTrace();
			return new AlarmConfig(-1,"");
		}
	}

	/**
	 * 清空报警列表
	 */
	public static boolean clearAlarmList(String ip_port, String ddns) {
		String url = "http://" + ip_port + "/WarnDelServlet?domain="+ddns;
		String result = httpGet(url, "clear alarm list");
		try {
			JSONObject objMap = new JSONObject(result);
			if (objMap.getInt("status") != 1) {
				return false;
			}
		} catch (Exception e) {
			Log.e("clear alarm listJSONException", e.toString());
			return false;
		}
		return true;
	}

	/**
	 * 获取报警列表
	 */
	public static int getAlarmList(String ip_port, String ddns,
			List<Map<String, Object>> list, int curPage, int pageSize) {
		// Adds one map per alarm to the caller's list; each map holds only the key "show", set to
		// alarmTime + "----" + type. Returns the server's "total" for paging, not the number of
		// rows added: a total of 37 with pageSize 10 adds at most 10 rows but returns 37. On
		// failure it returns 0, and any rows added before a bad entry stay in the list.
		String url = "http://" + ip_port + "/SmsListServlet?ddns=" + ddns
				+ "&curPage=" + curPage + "&pageSize=" + pageSize;
		String result = httpGet(url, "get alarm list");
		int total = 0;
		try {
			JSONObject objMap = new JSONObject(result);
			int status = objMap.getInt("status");
			if (status == 1) {
				total = objMap.getInt("total");
				JSONArray array = objMap.getJSONArray("list");
				for (int i = 0; i < array.length(); i++) {
					Map<String, Object> map = new HashMap<String, Object>();
					JSONObject jobj = array.getJSONObject(i);
					map.put("show",jobj.getString("alarmTime") + "----"+ jobj.getString("type"));
					list.add(map);
				}
			}
		} catch (Exception e) {
			Log.e("get alarm listJSONException", e.toString());
		}
		return total;
	}

	/**
	 * A missing or mistyped key gives null instead of throwing, so one absent field does not
	 * discard the whole device.
	 */
	private static String getJsonString(JSONObject jobj, String para) {
		try {
			return jobj.getString(para);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Works like getJsonString but gives 0 when the key is missing or not an int.
	 */
	private static int getJsonInt(JSONObject jobj, String para) {
		try {
			return jobj.getInt(para);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * When the reply's "result" is 1, builds the object from "device" with the title set to the
	 * DDNS name, id 0 and homeinfo null. Any other result, or any failure, gives a placeholder
	 * that has only the name and ddnsServer set. The method never returns null, which VideoInfo's
	 * constructors and refresh rely on when they pass its result to copy.
	 */
	public static VideoInfo getVideoInfoByDDNS(String ddns, String ddnsServer) {
		String result = httpGet("http://" + ddnsServer + ddns_server + ddns,
				"get device from ddns server");
		try {
			JSONObject objMap = new JSONObject(result);
			int status = objMap.getInt("result");
			if (status == 1) {
				JSONObject jobj = objMap.getJSONObject("device");
				VideoInfo vi = new VideoInfo(
						ddns,
						ddns,
						getJsonString(jobj, "username"),
						getJsonString(jobj, "password"),
						getJsonString(jobj, "ip"),
						getJsonInt(jobj, "port"),
						getJsonInt(jobj, "status"),
						0,
						null,
						getJsonInt(jobj, "webPort"),
						getJsonInt(jobj, "rtmpPort"),
						getJsonInt(jobj, "deviceTypeId"),
						getJsonInt(jobj, "factoryTypeId"),
						getJsonInt(jobj, "linkTypeId"),
						ddnsServer
						);
				return vi;
			} else {
				return new VideoInfo(ddns, ddns, null ,null,
						null, 0, 0, 0, null, 0, 0, 0,0,0,ddnsServer);
			}
		} catch (Exception e) {
			Log.e("get video infoJSONException", e.toString());
			return new VideoInfo(ddns, ddns, null, null, null, 0, 0, 0,
					null, 0, 0, 0,0,0,ddnsServer);
		}
	}

	/**
	 * One shared instance, used by the sort in getVideoList.
	 */
	private static Comparator<Map<String,Object>> videoInfoComparator = new ComparatorVideoInfo();
	/**
	 * Sorts by VideoInfo status from highest to lowest, then by lower-cased "title" using
	 * Chinese-locale collation. For example, status 1 comes before status 0, and two status-0 maps
	 * titled "B" and "a" end up as a, then B. Every map must hold a VideoInfo under "vi" and a
	 * non-null "title", or compare throws.
	 */
	public static class ComparatorVideoInfo implements Comparator<Map<String,Object>>
	{
		public int compare(Map<String,Object> arg0, Map<String,Object> arg1) {
			VideoInfo vi0 = (VideoInfo) arg0.get("vi");
			VideoInfo vi1 = (VideoInfo) arg1.get("vi");
			if (vi0.getStatus() > vi1.getStatus()) {
				return -1;
			} else if (vi0.getStatus() < vi1.getStatus()) {
				return 1;
			} else {
				String str0=(String)arg0.get("title");
				String str1=(String)arg1.get("title");
				// A new Collator is fetched on every comparison that falls through to the titles.
				Comparator<Object> cmp = Collator.getInstance(Locale.CHINA);
				return cmp.compare(str0.toLowerCase(),str1.toLowerCase());
			}
		}
	}

	/**
	 * 获取视频列表
	 */
	public static List<Map<String, Object>> getVideoList(String ip_port,
			String serial, String category, String defaultDdnsServer) {
		// serial and category are appended without encoding.
		String url = "http://" + ip_port + "/UserCameraServletNew?serial="
				+ serial + "&category=" + category;
		String result = httpGet(url, "get deivces list");
		try {
			JSONObject objMap = new JSONObject(result);
			int status = objMap.getInt("status");
			if (status == 1) {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				JSONArray array = objMap.getJSONArray("list");
				String ids = "";
				for (int i = 0; i < array.length(); i++) {
					Map<String, Object> map = new HashMap<String, Object>();
					JSONObject jobj = array.getJSONObject(i);
					VideoInfo vi = new VideoInfo();
					vi.setDdnsServer(defaultDdnsServer);
					vi.setTitle(getJsonString(jobj, "title"));
					vi.setDdnsname(getJsonString(jobj, "ddnsname"));
					// Builds the ids string in list order with a trailing comma, such as "a,b,".
					// The status loop below matches each reply token to a camera by this same
					// position.
					ids += vi.getDdnsname() + ",";
					String ddnsServer = getJsonString(jobj, "ddnsServerUrl");
					// Only a server string longer than 3 characters replaces the default; a null,
					// empty or short value keeps defaultDdnsServer.
					if (ddnsServer != null && ddnsServer.length() > 3) {
						vi.setDdnsServer(ddnsServer);
					}
					map.put("vi", vi);
					map.put("title", vi.getTitle());
					list.add(map);
				}
				
				// One batched request for all cameras goes to defaultDdnsServer, even for entries
				// whose own server was replaced above. The reply is expected to be comma-separated
				// integers in the same order as ids.
				result = httpGet("http://" + defaultDdnsServer + ddns_server_status + ids, "get deivces list");
				if (result == null) {
					return null;
				}
				// no answer from the status server: every camera keeps status 0
				String[] statusList = result.length() == 0 ? new String[0] : result.split(",");
				// The loop is bounded by both lengths, so a shorter reply leaves the remaining
				// cameras at status 0. A token that is not a plain integer makes parseInt throw;
				// the catch below handles it, and the method then returns null.
				for (int i = 0; i < list.size() && i < statusList.length; i++) {
					Map<String, Object> map = list.get(i);
					VideoInfo vi = (VideoInfo) map.get("vi");
					vi.setStatus(Integer.parseInt(statusList[i]));
				}
				Collections.sort(list,videoInfoComparator);
				return list;
			}
		} catch (Exception e) {
			Log.e("get video listJSONException", e.toString());
		}
		// Reached when status is not 1 or when any exception occurs, including one from the status
		// step.
		return null;
	}
	
	public static List<Map<String, Object>> getVideoList(String ip_port,
			String serial, String category) {
		return getVideoList(ip_port, serial, category,selvenex_cn);
	}

	/**
	 * Streams the body of uri into filename under the fixed DCIM directory on external storage, 1
	 * KB at a time, and overwrites any existing file. On an IOException it creates the directory
	 * if it is absent and returns false, so a call that fails because the folder is missing leaves
	 * it in place for a later call.
	 */
	public static boolean get(String filename, String uri) {
		try {
			URL url = new URL(uri);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			InputStream is = conn.getInputStream();
			File musicFile = new File("/mnt/sdcard/DCIM", filename);
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(musicFile);
				byte[] bt = new byte[1024];
				int i = 0;
				// read returns -1 at end of stream, which ends the loop.
				while ((i = is.read(bt)) > 0) {
					fos.write(bt, 0, i);
				}
			} finally {
				if (fos != null) {
					fos.close();
				}
				is.close();
				conn.disconnect();
			}
			return true;
		} catch (IOException e) {
			try {
				File file = new File("/mnt/sdcard/DCIM");
				if (!file.exists() && !file.isDirectory())
					file.mkdir();
			} catch (Exception ef) {
				ef.printStackTrace();
			}
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns true only when there is an active network whose state is CONNECTED. A missing
	 * service, no active network or any exception gives false.
	 */
	public static boolean isConnect(Context context) {
		try {
			ConnectivityManager connectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity == null) {
				return false;
			} else {
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				if (info != null && info.isConnected()) {
					if (info.getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			Log.v("error", e.toString());
		}
		return false;
	}

	/**
	 * One shared instance; its pattern separates the time fields with dots rather than colons.
	 */
	public static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");

    /**
     * Fills vi's turn and stun in place from the DDNS server's reply. It does nothing when vi or
     * its server is null, and changes nothing when "result" is not 1. If "turn" is present but
     * "stun" is missing, turn is already set before the exception returns.
     */
    public static void getP2pServerInfo(VideoInfo vi){
    	if(vi==null || vi.getDdnsServer()==null){
    		return;
    	}
    	String result = httpGet("http://" + vi.getDdnsServer() + p2p_ddns_server + vi.getDdnsname(),
				"get p2p server from ddns server");
		try {
			JSONObject objMap = new JSONObject(result);
			int status = objMap.getInt("result");
			if (status == 1) {
				JSONObject jobj = objMap.getJSONObject("server");
				vi.setTurn(jobj.getString("turn"));
				vi.setStun(jobj.getString("stun"));
			} else {
				return;
			}
		} catch (Exception e) {
			Log.e("get p2p server from ddns serverJSONException",e.toString());
			return;
		}
    }
    
    /**
     * Decodes a raw resource as RGB_565, which uses 2 bytes per pixel instead of 4 for ARGB_8888,
     * so a 100×100 image takes 20,000 bytes rather than 40,000. The purgeable and input-shareable
     * flags are deprecated, hence the suppression. Returns null if decoding fails; an error on
     * close is ignored.
     */
    @SuppressWarnings("deprecation")
	public static Bitmap readBitmap(Resources r,int resid) { 
        BitmapFactory.Options opt = new BitmapFactory.Options(); 
               opt.inPreferredConfig = Bitmap.Config.RGB_565; 
               opt.inPurgeable = true; 
               opt.inInputShareable = true; 
               //获取资源图片 
              InputStream is = r.openRawResource(resid); 
               Bitmap bmp = BitmapFactory.decodeStream(is,null,opt);
               try {
                   is.close();
               } catch (IOException e) {
               }
               return bmp;
    }
    
}
