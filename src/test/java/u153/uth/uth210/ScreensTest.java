/*
 * Checks how A01, A02, B01, B11 and B31 hand over to one another and use the SQLite tables they
 * share. It also holds the helpers that RemoteTest and SetupTest import statically. Tests reach
 * the app only through its views, its pcsDB.db database and the static fields of jsd, which reset
 * puts back to mode 0 before each test. The helpers idle Robolectric's paused main looper by hand,
 * because the app posts work from its own threads and delays some of it with handlers, and nothing
 * posted runs until the looper is idled.
 */
package u153.uth.uth210;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Collections;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

// The main screen, its menu, the device list, the mode selection and the com.kt.wificm notice,
// as the program joins them.
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Before
	public void reset() {
		// jsd is static, so a mode of 1 left by another test would change what A02 lists and what
		// a tap opens.
		jsd.wifi = 0;
		jsd.wSet = 0;
	}

	static String started(android.app.Activity a) {
		// Takes the next started intent off the queue, so a second call sees the start after it.
		// If nothing was started, this throws on the null intent.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	// Lets the main looper run what the app's threads and timers post, and what it delays, until
	// cond holds.
	static void await(BooleanSupplier cond) throws InterruptedException {
		// Each round advances the looper clock 20 ms and also sleeps 20 ms, so delayed posts and
		// the app's own threads move forward together. A 10 s delay in the app takes about 500
		// rounds, well within the 40 s cap.
		long end = System.currentTimeMillis() + 40000;
		while (!cond.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
	}

	static AlertDialog dialog() {
		// The latest AlertDialog created, which may already be dismissed. It is null if none was
		// created.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	// Waits for the dialog that shows the string, and returns it.
	static AlertDialog awaitDialog(int string) throws InterruptedException {
		String text = RuntimeEnvironment.getApplication().getString(string);
		// Matches on the message, not the title. A dialog without a message is passed over rather
		// than failing the test.
		await(() -> dialog() != null && shadowOf(dialog()).getMessage() != null && shadowOf(dialog()).getMessage().toString().contains(text));
		return dialog();
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idles so that work the button's listener posts runs before the caller checks the result.
		ShadowLooper.idleMainLooper();
	}

	static SQLiteDatabase db() {
		// Opens the app's own database file by the same name the app uses, so the test reads and
		// writes the same tables.
		return RuntimeEnvironment.getApplication().openOrCreateDatabase("pcsDB.db", Context.MODE_PRIVATE, null);
	}

	static int count(String sql) {
		// Meant for count(*) queries, which always return one row. getInt would throw on an empty
		// result.
		Cursor c = db().rawQuery(sql, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	@Test
	public void startWithoutDeviceCreatesTablesAndOpensRegistration() {
		ActivityController<A01> c = Robolectric.buildActivity(A01.class).setup();
		A01 a = c.get();
		// A single start of A01 creates all four tables.
		assertEquals(4, count("select count(*) from sqlite_master where type='table' and name in ('pcsTB','setupTB','chkBoxTB','noticeTB')"));
		assertEquals(View.GONE, a.A011btn01.getVisibility());
		assertEquals(B11.class.getName(), started(a));
		// back from registration with a device saved, the button shows
		db().execSQL("insert into pcsTB values('AA:BB:CC:DD:EE:01', 'Hall', 9300, 2, '', '')");
		// Pausing and resuming makes A01 read pcsTB again and show the button.
		c.pause().resume();
		assertEquals(View.VISIBLE, a.A011btn01.getVisibility());
	}

	@Test
	public void startWithSavedDeviceOpensDeviceList() {
		started(Robolectric.buildActivity(A01.class).setup().get());
		db().execSQL("insert into pcsTB values('AA:BB:CC:DD:EE:01', 'Hall', 9300, 2, '', '')");
		// wType in setupTB is the saved mode. A01 loads it into jsd.wifi and picks the button
		// image from it.
		db().execSQL("update setupTB set wType = 1");
		A01 a = Robolectric.buildActivity(A01.class).setup().get();
		// With a device saved, A01 starts nothing on its own.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(1, jsd.wifi);
		assertEquals(R.drawable.a01btn02, shadowOf(a.A011btn01.getBackground()).getCreatedFromResId());
		a.A011btn01.performClick();
		assertEquals(A02.class.getName(), started(a));
	}

	@Test
	public void optionsMenuAddsByLocaleAndCloses() {
		A01 a = Robolectric.buildActivity(A01.class).setup().get();
		shadowOf(a).getNextStartedActivity();
		// Menu item 1 opens B11 under the default locale and B31 under Japanese. Item 2 finishes
		// A01.
		shadowOf(a).clickMenuItem(1);
		assertEquals(B11.class.getName(), started(a));
		Locale before = Locale.getDefault();
		try {
			Locale.setDefault(Locale.JAPAN);
			shadowOf(a).clickMenuItem(1);
			assertEquals(B31.class.getName(), started(a));
		} finally {
			// The default locale is JVM-wide, so it is restored even if an assertion fails.
			Locale.setDefault(before);
		}
		shadowOf(a).clickMenuItem(2);
		assertTrue(a.isFinishing());
	}

	@Test
	public void deviceListShowsModeRowsEditsAndDeletes() {
		Robolectric.buildActivity(A01.class).setup();
		db().execSQL("insert into pcsTB values('AA:BB:CC:DD:EE:01', 'Hall', 9300, 2, '', '')");
		db().execSQL("insert into pcsTB values('00:08:DC:00:00:02', 'Cabin', 1, 0, '', '')");
		A02 a = Robolectric.buildActivity(A02.class).setup().get();
		TextView title = a.findViewById(R.id.a02txtTitle);
		assertEquals(a.getString(R.string.SelectEquip), title.getText().toString());
		// Only one row shows: mode 0 keeps "Hall" (int01 9300, int02 2) and leaves out "Cabin"
		// (int01 1, int02 0).
		assertEquals(1, a.mListView.getAdapter().getCount());
		View row = a.mListView.getAdapter().getView(0, null, a.mListView);
		TextView text = row.findViewById(R.id.mText);
		assertEquals("Hall", text.getText().toString());

		text.performLongClick();
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The neutral button of the long-click dialog opens the rename popup, and the positive
		// button deletes the row.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		TextView name = popup.getContentView().findViewById(R.id.p14txt01);
		assertEquals("Hall", name.getText().toString());
		name.setText("Kitchen");
		popup.getContentView().findViewById(R.id.p14btn01).performClick();
		assertEquals(1, count("select count(*) from pcsTB where nm = 'Kitchen' and mac = 'AA:BB:CC:DD:EE:01'"));

		// The row view is fetched again so that it reflects the renamed data.
		text = a.mListView.getAdapter().getView(0, null, a.mListView).findViewById(R.id.mText);
		assertEquals("Kitchen", text.getText().toString());
		text.performLongClick();
		ShadowLooper.idleMainLooper();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Deleting the only listed row switches the title to AddEquip. Cabin, from the other mode,
		// stays in the table, so the count is 1.
		assertEquals(0, a.mListView.getAdapter().getCount());
		assertEquals(a.getString(R.string.AddEquip), title.getText().toString());
		assertEquals(1, count("select count(*) from pcsTB"));
	}

	// With Wi-Fi off and no way to switch it on, the screens that wait for it go on after a while.
	@Test
	public void screensGoOnWhenWifiCannotBeEnabled() {
		Robolectric.buildActivity(A01.class).setup();
		db().execSQL("insert into pcsTB values('00:08:DC:00:00:02', 'Cabin', 1, 0, '', '')");
		Robolectric.buildActivity(B11.class).setup();
		// Mode 1, so A02 lists the Cabin row, and tapping it goes through joining the module's
		// network.
		jsd.wifi = 1;
		A02 list = Robolectric.buildActivity(A02.class).setup().get();
		View row = list.mListView.getAdapter().getView(0, null, list.mListView).findViewById(R.id.mText);
		wifiStaysOff(() -> Robolectric.buildActivity(B01.class).setup());
		wifiStaysOff(() -> Robolectric.buildActivity(B121.class).setup());
		wifiStaysOff(() -> Robolectric.buildActivity(B21.class).setup());
		wifiStaysOff(row::performClick);
	}

	// Runs open while Wi-Fi is off and can't be switched on; it comes on by itself only after 10 s,
	// so a wait without end takes that long.
	static void wifiStaysOff(Runnable open) {
		// Wi-Fi is switched off and made unmodifiable, so the app's enable call changes nothing. A
		// daemon timer turns it on after 10 s only as a way out. The 8 s bound then tells screens
		// that give up by themselves apart from ones that waited for the timer.
		WifiManager wifi = SetupTest.wifi();
		wifi.setWifiEnabled(false);
		shadowOf(wifi).setWifiModifiable(false);
		Timer on = new Timer(true);
		on.schedule(new TimerTask() {
			public void run() {
				shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_ENABLED);
			}
		}, 10000);
		long start = System.currentTimeMillis();
		open.run();
		// The timer is cancelled before the assertion so it cannot fire into the next call's
		// screen.
		on.cancel();
		assertTrue(System.currentTimeMillis() - start < 8000);
	}

	@Test
	public void modeSelectionIsSavedAndOpensRegistration() {
		Robolectric.buildActivity(A01.class).setup();
		B01 b = Robolectric.buildActivity(B01.class).setup().get();
		// The second radio button stands for mode 1. Saving writes wType 1 and goes on to B11.
		b.B00rdo02.setChecked(true);
		b.btnB00set.performClick();
		assertEquals(1, count("select wType from setupTB"));
		assertEquals(B11.class.getName(), started(b));
	}

	@Test
	public void runningWifiManagerAppIsOfferedToOpen() {
		ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo();
		p.processName = "com.kt.wificm";
		Context app = RuntimeEnvironment.getApplication();
		// Robolectric is made to report com.kt.wificm as running and to resolve a launcher
		// activity for it, so that B01 shows its notice.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(p));
		ComponentName main = new ComponentName("com.kt.wificm", "com.kt.wificm.Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);

		B01 b = Robolectric.buildActivity(B01.class).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains(b.getString(R.string.KTconn01)));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The positive button opens that package's launcher activity.
		assertEquals("com.kt.wificm", shadowOf(b).getNextStartedActivity().getComponent().getPackageName());
	}
}
