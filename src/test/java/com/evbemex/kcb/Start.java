package com.evbemex.kcb;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

/**
 * Starts the app as a launcher would: Robolectric creates App from the manifest, then the
 * manifest's MAIN/LAUNCHER activity runs, and its screen is saved as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		View screen = Robolectric.buildActivity(cls, launch).setup().get().getWindow().getDecorView();
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			Screens.draw(screen).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
