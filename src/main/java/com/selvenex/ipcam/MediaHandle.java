package com.selvenex.ipcam;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Draws a session's pictures onto its MediaFetch's current SurfaceView, scaled to the surface.
 */
public class MediaHandle {
	private MediaFetch mediaFetch;

	public MediaHandle(MediaFetch mediaFetch) {
		this.mediaFetch = mediaFetch;
	}

	/**
	 * Decodes one JPEG frame and draws it; a frame that does not decode is skipped.
	 */
	public void showJPEG(byte[] data, int offset, int length) {
		Bitmap bmp = BitmapFactory.decodeByteArray(data, offset, length);
		if (bmp != null) {
			show(bmp);
			// The bitmap is recycled right after drawing, so show() must not keep a reference to
			// it.
			bmp.recycle();
		}
	}

	/**
	 * A surface that gives no canvas (not created yet, or gone) is skipped.
	 */
	public void show(Bitmap bmp) {
		// The surface is read anew for each frame, because it can be swapped or set to null while
		// the session runs.
		SurfaceView sv = mediaFetch.surfaceView;
		if (sv == null) {
			return;
		}
		SurfaceHolder holder = sv.getHolder();
		Canvas canvas = holder.lockCanvas();
		if (canvas == null) {
			return;
		}
		// A null source rect stretches the whole bitmap over the whole canvas, so the aspect ratio
		// is not kept.
		canvas.drawBitmap(bmp, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
		holder.unlockCanvasAndPost(canvas);
	}
}
