/*
 * Calls Util's platform lookups directly against the server TestEnv starts before each test: login
 * by serial or by name and password, the camera list, lookups by ddns name and the P2P relay
 * addresses.
 */
package com.selvenex.ipcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Util's calls that the screens above do not make, against the stand-in platform.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {
	/**
	 * Host, port and path of the platform.
	 */
	private static final String IP_PORT = "selvenex.cn:80/ipcam";

	@Before
	public void setUp() throws Exception {
		TestEnv.start();
	}

	@Test
	public void loginBySerial() {
		// The serial form returns true or false; the name-and-password form returns the serial, or
		// null when refused.
		assertTrue(Util.login(IP_PORT, "SN20261112"));
		assertFalse(Util.login(IP_PORT, "unknown"));
		assertNull(Util.login(IP_PORT, "nobody", "x"));
		// user name and password with characters that a query reserves
		assertEquals("SN20261113", Util.login(IP_PORT, "guest+1", "a&b=c d#1"));
	}

	@Test
	public void videoListWithoutTheStatusServerShowsEveryCameraOffline() {
		// The last argument names the status server; with nothing answering on port 1 of
		// localhost, each of the nine cameras reads status 0.
		List<Map<String, Object>> list = Util.getVideoList(IP_PORT, "SN20261112", "", "localhost:1");
		assertEquals(9, list.size());
		for (Map<String, Object> map : list) {
			assertEquals(0, ((VideoInfo) map.get("vi")).getStatus());
		}
	}

	@Test
	public void videoInfoFromTheDdnsServer() {
		// The two-argument constructor fills factory type, link type, address and user from the
		// ddns server.
		VideoInfo vi = new VideoInfo("vsp-0005", "后院");
		assertEquals("后院", vi.getTitle());
		assertEquals(3, vi.getFactoryTypeId());
		assertEquals(2, vi.getLinkTypeId());
		assertEquals("127.0.0.1", vi.getIp());
		assertEquals("vspadmin", vi.getUsername());

		VideoInfo unknown = Util.getVideoInfoByDDNS("none-0000", "selvenex.cn");
		// An unknown name still yields an object, with type 0 and no address.
		assertEquals(0, unknown.getFactoryTypeId());
		assertNull(unknown.getIp());

		VideoInfo listed = new VideoInfo();
		listed.setDdnsname("tk-0006");
		// refresh fills type and status from the ddns name alone.
		listed.refresh();
		assertEquals(4, listed.getFactoryTypeId());
		assertEquals(1, listed.getStatus());
	}

	@Test
	public void p2pServerInfo() {
		VideoInfo vi = new VideoInfo("selvenex.cn", "rcp-0003", "p2padmin", "rcp1234");
		Util.getP2pServerInfo(vi);
		assertEquals("127.0.0.1:3478", vi.getTurn());
		assertEquals("127.0.0.1:3478", vi.getStun());
		VideoInfo unknown = new VideoInfo("selvenex.cn", "none-0000", "a", "b");
		Util.getP2pServerInfo(unknown);
		// An unknown camera leaves turn unset.
		assertNull(unknown.getTurn());
	}
}
