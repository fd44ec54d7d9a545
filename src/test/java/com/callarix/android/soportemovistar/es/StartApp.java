/*
 * Launches the main screen with SIM 21407 and Wi-Fi, plays the pages' part so the loading layers
 * clear, then draws the window's decor view into a bitmap and saves it as a PNG under target. The
 * NATIVE graphics mode is what makes draw() produce real pixels on the host.
 */
package com.callarix.android.soportemovistar.es;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import com.callarix.android.soportemovistar.es.activities.MiTecnicoActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app on its host: Robolectric creates the manifest's Application and launches the
 * launcher activity on a phone with a ready SIM and Wi-Fi, then the screen is written to a PNG.
 * Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Phone.sim("21407");
		Phone.wifi();
		MiTecnicoActivity activity = Robolectric.setupActivity(MiTecnicoActivity.class);
		// The pages report back as they would on a phone: resources preloaded, tab 1 loaded.
		WebView tab1 = (WebView) activity.findViewById(R.id.webview1);
		// Both calls are needed: bkResourcesLoadedOk reports the preloaded resources and
		// Pages.load reports tab 1's page; MainScreenTest shows both loading layers hidden after
		// this pair.
		Pages.bridge(tab1).bkResourcesLoadedOk();
		Pages.load(tab1);

		View screen = activity.getWindow().getDecorView();
		// createBitmap throws IllegalArgumentException when the width or height is 0, so the decor
		// view must already have been measured.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
				Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// Relative to the working directory and made absolute so the printed path can be opened
		// directly; FileOutputStream throws if target does not exist.
		File png = new File("target/screen-main.png").getAbsoluteFile();
		try (OutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Main screen written to " + png);
	}
}
