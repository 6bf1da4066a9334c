package com.selvenex.ipcam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.shadows.ShadowSurfaceView;

import java.util.List;

/**
 * A SurfaceView whose holder gives a canvas on a bitmap and counts the pictures posted.
 */
public class CanvasSurface extends SurfaceView {
	public final Bitmap bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
	public volatile int posted = 0;
	/** When set, a copy of each picture posted is added to it. */
	public volatile List<Bitmap> kept;
	private final SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
		@Override
		public Canvas lockCanvas() {
			// Each lock draws on the same 160 x 120 bitmap, so each picture covers the last.
			return new Canvas(bitmap);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			if (kept != null) {
				// A copy is kept because the next frame draws over the shared bitmap.
				kept.add(bitmap.copy(Bitmap.Config.ARGB_8888, false));
			}
			// The increment is not atomic even on a volatile field, so posts must come from one
			// thread for the count to be right.
			posted++;
		}
	};

	public CanvasSurface(Context context) {
		super(context);
	}

	@Override
	public SurfaceHolder getHolder() {
		// Overridden so that MediaHandle's getHolder() call reaches the canvas above.
		return holder;
	}
}
