/*
 * Robolectric tests of the settings activity Option. They cover launching it through the packaged
 * manifest's launcher intent, its back button, and uploading feedback to a toolkit server on
 * loopback port 8765. They also cover the other dialog's OK button and both dialogs' cancel
 * buttons. Dialogs are fetched as ShadowAlertDialog's latest dialog and toasts are read through
 * ShadowToast. Work posted from background threads runs only when the test idles the main looper's
 * shadow. Each test builds its own activity; only the tests that need a server start one, and it
 * is stopped after every test.
 */
package com.snail.transhxw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.util.Map;

import net.youmi.toolkit.server.ToolkitServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OptionTest {

	private ToolkitServer server;

	@After
	public void stopServer() {
		// Null in tests that never start a server, such as the server-down feedback test.
		if (server != null) {
			server.stop();
		}
	}

	/** Starts the activity that the packaged manifest names as the launcher. */
	private Option launch() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.snail.transhxw");
		// A manifest that names another launcher fails here, before the wrong screen is built.
		assertEquals(Option.class.getName(), launcher.getComponent().getClassName());
		return Robolectric.buildActivity(Option.class, launcher).setup().get();
	}

	private AlertDialog open(Option option, int button) {
		option.findViewById(button).performClick();
		// The latest dialog is whichever was shown last, so this must follow the click directly.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private String sendFeedback(String text) throws Exception {
		AlertDialog dialog = open(launch(), R.id.ivOpB1);
		assertEquals("意见反馈", shadowOf(dialog).getTitle().toString());
		((EditText) dialog.findViewById(R.id.user_edit)).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Polls up to 400 times at 25 ms, about 10 seconds, until two toasts have shown: the
		// progress toast and the result toast. Each idle runs callbacks posted from the background
		// request.
		for (int i = 0; i < 400 && ShadowToast.shownToastCount() < 2; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(ShadowToast.showedToast("正在上传..."));
		// The latest toast is the one the upload's result produced.
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void startShowsTheSettingsScreen() throws Exception {
		Option option = launch();
		assertEquals("返回", ((android.widget.TextView) option.findViewById(R.id.tvOpBack)).getText().toString());
		assertTrue(option.findViewById(R.id.ivOpB1).isShown());
		assertTrue(option.findViewById(R.id.ivOpB2).isShown());
	}

	@Test
	public void backFinishesTheScreen() throws Exception {
		Option option = launch();
		option.findViewById(R.id.tvOpBack).performClick();
		assertTrue(option.isFinishing());
	}

	@Test
	public void feedbackIsUploadedUnderItsTime() throws Exception {
		server = new ToolkitServer(8765);
		server.start();
		assertEquals("上传成功!", sendFeedback("好用"));
		// Option's upload lands under the db name default.
		Map<String, Object> stored = server.data.get("default");
		boolean found = false;
		for (Map.Entry<String, Object> e : stored.entrySet()) {
			// The key is the upload time as digits shaped yyyy-MM-dd-HH:mm:ss, and the value is
			// the typed text.
			found |= e.getKey().matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d:\\d\\d:\\d\\d")
					&& "好用".equals(e.getValue());
		}
		assertTrue(stored.toString(), found);
	}

	@Test
	public void feedbackWithTheServerDownFails() throws Exception {
		// No server is started, so the connection to port 8765 fails and the failure toast is
		// last.
		assertEquals("上传失败!请检查网络!", sendFeedback("好用"));
	}

	@Test
	public void offersOkOpensTheOffersWall() throws Exception {
		AlertDialog dialog = open(launch(), R.id.ivOpB2);
		assertEquals("积分除广告", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The offers call is seen through the toast its showOffers shows.
		assertEquals("Offers wall (stand-in)", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancelChangesNothingAndReopeningKeepsTheText() throws Exception {
		Option option = launch();
		AlertDialog dialog = open(option, R.id.ivOpB1);
		((EditText) dialog.findViewById(R.id.user_edit)).setText("draft");
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		// Null means no toast at all since this test's launch, so cancel neither uploaded nor
		// reported anything.
		assertNull(ShadowToast.getTextOfLatestToast());
		AlertDialog again = open(option, R.id.ivOpB1);
		// The draft survives cancel, so opening the dialog again does not clear its text field.
		assertEquals("draft", ((EditText) again.findViewById(R.id.user_edit)).getText().toString());

		dialog = open(option, R.id.ivOpB2);
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
