/*
 * Boots the app in a single Robolectric test. It starts a toolkit server on port 8765, finds the
 * launcher activity's class from the package's launch intent, builds it through setup and prints
 * the class name. The server is stopped in finally, so a failed start does not leave the port
 * bound for the next run.
 */
package com.snail.transhxw;

import android.app.Activity;
import android.content.Intent;

import net.youmi.toolkit.server.ToolkitServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start with Robolectric as its host (the README's start command; surefire's default
 * includes skip it): starts the toolkit server replacement and the launcher activity that the
 * packaged manifest names, and prints which screen is up.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		ToolkitServer server = new ToolkitServer(8765);
		server.start();
		try {
			Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			Class<? extends Activity> screen = Class.forName(launcher.getComponent().getClassName())
					.asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
			System.out.println("Screen up: " + activity.getClass().getName());
		} finally {
			server.stop();
		}
	}
}
