/*
 * Builds the session for a camera. It first refreshes vi from the server, then switches on its
 * factory id and, for families 2 and 3, on whether the link type is 2. The RayComm P2P paths first
 * have Util fill vi with the P2P server info.
 */
package com.selvenex.ipcam;

import android.os.Handler;
import android.view.SurfaceView;

import com.selvenex.ipcam.imp.huiyan.MediaFetchHY;
import com.selvenex.ipcam.imp.huiyan.MediaFetchRayComm;
import com.selvenex.ipcam.imp.p2p.MediaFetchRayCommP2P;
import com.selvenex.ipcam.imp.tykd.MediaFetchSHDY;
import com.selvenex.ipcam.imp.vstar.MediaFetchVSTAR;
import com.selvenex.ipcam.imp.vstarp2p.MediaFetchVSTARP2P;

/**
 * Picks the device family by factoryTypeId (1 HY, 2 RayComm, 3 VSTAR, 4 TYKD) and linkTypeId (2
 * P2P); null for any other family.
 */
public class MediaFetchFactory {

	/**
	 * Network calls: run it off the UI thread.
	 */
	public static MediaFetch makeMeidaFetch(Handler handler, SurfaceView sv, VideoInfo vi) {
		// The two ids read next come from this refresh, so it must run before the switch.
		vi.refresh();
		boolean p2p = vi.getLinkTypeId() == 2;
		switch (vi.getFactoryTypeId()) {
		case 1:
			return new MediaFetchHY(handler, sv, vi);
		case 2:
			// For example, factory 2 with link 2 goes through makeP2PMeidaFetch, while factory 2
			// with link 1 gets MediaFetchRayComm directly.
			return p2p ? makeP2PMeidaFetch(handler, sv, vi) : new MediaFetchRayComm(handler, sv, vi);
		case 3:
			return p2p ? new MediaFetchVSTARP2P(handler, sv, vi) : new MediaFetchVSTAR(handler, sv, vi);
		case 4:
			return new MediaFetchSHDY(handler, sv, vi);
		default:
			return null;
		}
	}

	public static MediaFetch makeP2PMeidaFetch(Handler handler, SurfaceView sv, VideoInfo vi) {
		Util.getP2pServerInfo(vi);
		return new MediaFetchRayCommP2P(handler, sv, vi);
	}

	public static MediaFetch makeP2PDistributeMeidaFetch(Handler handler, SurfaceView sv, VideoInfo vi) {
		Util.getP2pServerInfo(vi);
		// This differs from makeP2PMeidaFetch only in marking vi for the distribute type before
		// the session is built.
		vi.SetDistributeType(true);
		return new MediaFetchRayCommP2P(handler, sv, vi);
	}
}
