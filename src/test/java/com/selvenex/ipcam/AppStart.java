/*
 * Runs the login screen on the JVM under Robolectric with native graphics. The platform server
 * must be started before the activity is launched. The decor view is then laid out at a fixed
 * phone size, so the printed tree and the PNG show the same layout.
 */
package com.selvenex.ipcam;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvenex.ipcam.act.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start: the app in its host here, Robolectric, against the stand-in platform server
 * and camera. Launches LoginActivity, prints its views and draws the screen to target/login.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// Starts the server before the activity; the port is printed for use by hand.
		System.out.println("platform server on 127.0.0.1:" + TestEnv.start().getPort());
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		View root = activity.getWindow().getDecorView();
		// Measured and laid out exactly at 480 by 800, so the drawing matches the bitmap size
		// below.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		print(root, "");
		Bitmap bmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		// The target folder must already exist relative to the working directory, otherwise the
		// FileOutputStream constructor throws.
		FileOutputStream out = new FileOutputStream("target/login.png");
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen drawn to target/login.png");
	}

	private static void print(View v, String indent) {
		// A view without an id prints "-", and any other view prints its resource entry name.
		String id = v.getId() == View.NO_ID ? "-" : v.getResources().getResourceEntryName(v.getId());
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		System.out.println(indent + id + " " + v.getClass().getSimpleName() + text
				+ (v.isShown() ? " shown" : " hidden"));
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
			}
		}
	}
}
