/*
 * Drives A03 end to end against the stubs' Controller on a local port. Each test saves a device
 * row, taps it in A02, and lets the app open whichever screen the saved mode picks. Session state
 * lives in static fields of jsd and A03 (the socket, the temperatures and the pending-send
 * counters), so reset clears it before each test and close tears down the screen and the
 * controller afterwards. Checks wait on those fields with ScreensTest.await, because the app's
 * network threads post their results to the main looper.
 */
package u153.uth.uth210;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static u153.uth.uth210.ScreensTest.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import u153.uth.uth210.stubs.Controller;

// A03, the remote control through the relay server, with the controller stand-in behind it.
@RunWith(RobolectricTestRunner.class)
public class RemoteTest {
	Controller controller;
	ActivityController<? extends A03> screen;

	@Before
	public void reset() {
		// These statics otherwise keep values from an earlier test in the same JVM, and a leftover
		// counter would be read as a pending change.
		jsd.sck = null;
		A03.mSend10 = A03.mSend11 = A03.mSend12 = 0;
		A03.bPreSend = false;
	}

	@After
	public void close() throws Exception {
		if (screen != null) screen.pause().stop().destroy();
		if (controller != null) controller.close();
	}

	// A01 creates the tables, the device is saved as B121 (or B21) saves it, and A02's tap opens
	// the screen in the saved mode.
	A03 connect(int mode, String mac, int int01, int int02, int port) throws Exception {
		// In mode 0 the controller listens on the port saved in the row's int01 (9300 in these
		// tests). In mode 1 it listens on A031's fixed 50003.
		controller = new Controller(port);
		// Building A01 creates the tables. started() takes away the launch A01 makes on its own,
		// so the intent read after the tap is the tap's.
		started(Robolectric.buildActivity(A01.class).setup().get());
		jsd.wifi = mode;
		// Columns in the order the app's rows use: mac, name, int01, int02 and two empty texts.
		db().execSQL("insert into pcsTB values(?, 'Hall', ?, ?, '', '')", new Object[] {mac, int01, int02});
		A02 list = Robolectric.buildActivity(A02.class).setup().get();
		list.mListView.getAdapter().getView(0, null, list.mListView).findViewById(R.id.mText).performClick();
		if (mode == 1) {
			// A031 starts 9 s after the module's network was added; the tap does not block meanwhile.
			assertNull(shadowOf(list).getNextStartedActivity());
			ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
		}
		Intent next = shadowOf(list).getNextStartedActivity();
		// The class is taken from the started intent, so the same helper opens either A03 or A031.
		screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(A03.class), next).setup();
		A03 a = screen.get();
		// bConWF is the flag every test waits for before it touches the screen.
		await(() -> a.bConWF);
		return a;
	}

	static String text(A03 a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Waits for A03 to count one pending setpoint change between the touch-down and the release,
	 * so the release always finds a change to send.
	 */
	static void press(View button) throws Exception {
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		await(() -> A03.mSend10 == 1);
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	@Test
	public void remoteControlShowsAndChangesTheController() throws Exception {
		A03 a = connect(0, "AA:BB:CC:DD:EE:01", 9300, 2, 9300);
		assertEquals(View.VISIBLE, a.a03layout01.getVisibility());
		assertEquals(View.GONE, a.a03layoutWait.getVisibility());
		// These are the controller's starting values as the screen shows them: 20 current and 22
		// set.
		assertEquals("20 \u00b0c", text(a, R.id.txtCT));
		assertEquals("22 \u00b0c", text(a, R.id.txtST));

		press(a.a03btn02);
		// One press moves the setpoint by one. The controller holding 23 and mSend10 back at 0
		// together mark a finished round trip.
		await(() -> controller.setpoint == 23 && A03.mSend10 == 0);
		assertEquals("23 \u00b0c", text(a, R.id.txtST));
		press(a.a03btn01);
		await(() -> controller.setpoint == 22 && A03.mSend10 == 0);
		assertEquals("22 \u00b0c", text(a, R.id.txtST));
		// A cancelled touch ends the auto-repeat as a release does, so the change is sent.
		a.a03btn02.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		await(() -> A03.mSend10 == 1);
		a.a03btn02.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
		await(() -> A03.mSend10 == 0);
		// After the cancel, the app's setpoint and the controller's agree.
		assertEquals(controller.setpoint, jsd.sth);

		a.a03btn03.performClick();
		// A click on the lock button is confirmed the same way through mSend11, and power through
		// mSend12.
		await(() -> controller.lock == 1 && A03.mSend11 == 0);
		assertEquals(R.drawable.a03btn03c, shadowOf(a.a03btn03.getBackground()).getCreatedFromResId());
		a.a03btn04.performClick();
		await(() -> controller.power == 0 && A03.mSend12 == 0);
		assertEquals(a.getString(R.string.OFF), text(a, R.id.txtST));
		assertEquals(R.drawable.a03btn04b, shadowOf(a.a03btn04.getBackground()).getCreatedFromResId());
	}

	// In Wi-Fi mode A02 joins the module's own network and opens A031, which reaches the
	// controller the module serves on port 50003.
	@Test
	public void wifiModeControlsThroughTheModulesNetwork() throws Exception {
		A03 a = connect(1, "00:08:DC:12:34:56", 1, 0, 50003);
		assertTrue(a instanceof A031);
		assertEquals(1, SetupTest.wifi().getConfiguredNetworks().size());
		assertEquals("\"W_AP_0008DC123456\"", SetupTest.wifi().getConfiguredNetworks().get(0).SSID);
		assertEquals("22 \u00b0c", text(a, R.id.txtST));
		a.a03btn04.performClick();
		await(() -> controller.power == 0 && A03.mSend12 == 0);
		assertEquals(a.getString(R.string.OFF), text(a, R.id.txtST));
	}

	@Test
	public void noReplyIn10sRollsTheChangeBack() throws Exception {
		A03 a = connect(0, "AA:BB:CC:DD:EE:01", 9300, 2, 9300);
		// With mute on, the controller stops answering, so the change is never confirmed.
		controller.mute = true;
		press(a.a03btn02);
		// The screen shows the new value at once, before any reply arrives.
		assertEquals("23 \u00b0c", text(a, R.id.txtST));
		// Confirming the failure dialog leaves both jsd.sth and the text back at 22.
		click(awaitDialog(R.string.SetupFail), AlertDialog.BUTTON_POSITIVE);
		assertEquals(22, jsd.sth);
		assertEquals("22 \u00b0c", text(a, R.id.txtST));
	}

	// Leaving the screen with changes pending: they still reach the controller, and the reply
	// wait ends with the screen.
	@Test
	public void leavingTheScreenSendsPendingChanges() throws Exception {
		A03 a = connect(0, "AA:BB:CC:DD:EE:01", 9300, 2, 9300);
		controller.mute = true;
		a.a03btn03.performClick();
		press(a.a03btn02);
		// The screen is destroyed with a lock change and a setpoint change still pending. screen
		// is set to null so close does not destroy it a second time.
		screen.pause().stop().destroy();
		screen = null;
		await(() -> controller.setpoint == 23);
		// Sleeping past 10 s and then idling lets any reply timer still left fire. The latest
		// dialog must then not be the failure dialog.
		Thread.sleep(10500);
		ShadowLooper.idleMainLooper();
		assertFalse(String.valueOf(shadowOf(dialog()).getMessage()).contains(a.getString(R.string.SetupFail)));
	}

	@Test
	public void disconnectFramesEndTheSession() throws Exception {
		A03 a = connect(0, "AA:BB:CC:DD:EE:01", 9300, 2, 9300);
		// The first frame brings up the ConnTerm dialog. The second makes the app drop its socket,
		// which shows as jsd.sck turning null.
		controller.send(187, 171, 1);
		AlertDialog ended = awaitDialog(R.string.ConnTerm);
		controller.send(239, 171);
		await(() -> jsd.sck == null);
		click(ended, AlertDialog.BUTTON_POSITIVE);
		// Confirming the dialog returns to A02.
		assertEquals(A02.class.getName(), started(a));
	}

	// The status frame's checksum and flag bits, as A03.showUpdate reads them.
	@Test
	public void statusFrameRules() throws Exception {
		A03 a = connect(0, "AA:BB:CC:DD:EE:01", 9300, 2, 9300);
		// This is a valid status frame with byte 4 overwritten, so its checksum no longer matches.
		// It must be ignored, which leaves sth at 22 after 300 ms.
		byte[] bad = controller.status();
		bad[4] = 30;
		controller.send(bytes(bad));
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		assertEquals(22, jsd.sth);
		// errors = 2 sets jsd.ERR and the ES text. The next frame, with errors = 4, clears ERR
		// again.
		controller.errors = 2;
		controller.send(bytes(controller.status()));
		await(() -> jsd.ERR == 1);
		assertEquals(a.getString(R.string.ES), text(a, R.id.txtST));

		controller.errors = 4;
		controller.modeType = 1;
		// A setpoint byte of 250 is read back as -6 (250 - 256).
		controller.setpoint = 250;
		controller.send(bytes(controller.status()));
		await(() -> jsd.modeType == 1);
		assertEquals(0, jsd.ERR);
		assertEquals(-6, jsd.sth);
	}

	/**
	 * Widens signed bytes to 0..255 for Controller.send, so (byte) -6 becomes 250.
	 */
	static int[] bytes(byte[] b) {
		int[] i = new int[b.length];
		for (int k = 0; k < b.length; k++) i[k] = b[k] & 0xFF;
		return i;
	}

	// The frames A03.sendData writes: login and data, with their flag bits and checksum.
	@Test
	public void sentFrameRules() throws Exception {
		// Port 0 lets the system pick a free port. The test itself plays the server and reads the
		// raw bytes sendData writes to jsd.sck.
		try (ServerSocket server = new ServerSocket(0)) {
			jsd.sck = new Socket("127.0.0.1", server.getLocalPort());
			InputStream in = server.accept().getInputStream();
			jsd.mac = "AA:BB:CC:DD:EE:01";
			// sendData(0) writes the 40-byte login frame: 171 first, 12 at index 1, the MAC text
			// in bytes 2 to 18, and 255 last.
			A03.sendData(0);
			byte[] login = in.readNBytes(40);
			assertEquals(171, login[0] & 0xFF);
			assertEquals(12, login[1]);
			assertEquals("AA:BB:CC:DD:EE:01", new String(login, 2, 17));
			assertEquals(255, login[39] & 0xFF);

			jsd.pwT = 1;
			jsd.modeType = 1;
			jsd.lk = 1;
			jsd.sth = -6;
			jsd.RES = -2;
			// Power, mode, lock and all three counters are on, so byte 3 is expected to have every
			// bit set except the 8 bit: 247.
			A03.mSend10 = A03.mSend11 = A03.mSend12 = 1;
			A03.sendData(10);
			byte[] data = in.readNBytes(13);
			assertEquals(175, data[0] & 0xFF);
			assertEquals(128 + 64 + 32 + 16 + 4 + 2 + 1, data[3] & 0xFF);
			// sth -6 goes out as 250, and RES -2 goes out as 254 at index 11.
			assertEquals(250, data[4] & 0xFF);
			assertEquals(254, data[11] & 0xFF);
			// The last byte must equal the low 8 bits of the sum of the first 12 bytes.
			int sum = 0;
			for (int i = 0; i < 12; i++) sum += data[i] & 0xFF;
			assertEquals(sum & 0xFF, data[12] & 0xFF);
		} finally {
			jsd.sck.close();
		}
	}

	@Test
	public void minusBytesRoundTrip() {
		A03 a = new A03();
		// CheckMinus keeps 225 and maps 226 to -30 (226 - 256). MakeMinus maps -30 back to 226 and
		// leaves 5 unchanged.
		assertEquals(225, a.CheckMinus(225));
		assertEquals(-30, a.CheckMinus(226));
		assertEquals(226, A03.MakeMinus(-30));
		assertEquals(5, A03.MakeMinus(5));
	}
}
