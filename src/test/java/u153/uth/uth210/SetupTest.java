/*
 * Walks the registration screens B11, B121, B21 and B31 against a local WebService and Module from
 * stubs/. The phone's scan results, joined network and connectivity are faked through
 * Robolectric's Wi-Fi and connectivity shadows. The screens share progress through static jsd
 * fields (wf250mac, port and socket), which reset clears, and the tests wait on them with
 * ScreensTest.await. Most tests end by checking the settings the module received, the saved pcsTB
 * row and the return to A01.
 */
package u153.uth.uth210;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static u153.uth.uth210.ScreensTest.*;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import u153.uth.uth210.stubs.Module;
import u153.uth.uth210.stubs.WebService;

// Registering a controller through its WizFi250 module, with the web service and
// the module stand-ins as peers and the phone's Wi-Fi set through Robolectric's shadows.
@RunWith(RobolectricTestRunner.class)
public class SetupTest {
	/**
	 * MODULE is the module's own network name: W_AP_ followed by MODULE_MAC without colons.
	 */
	static final String MODULE = "W_AP_0008DC123456", MODULE_MAC = "00:08:DC:12:34:56";
	WebService web;
	HttpServer server;
	Module module;
	ActivityController<?> screen;
	/**
	 * Captured when the test object is built, so close can restore the JVM-wide default that the
	 * Japanese-locale test changes.
	 */
	Locale locale = Locale.getDefault();

	@Before
	public void reset() {
		// port 0 means no port has been looked up yet, and the tests wait for it to turn non-zero.
		jsd.socket = null;
		jsd.port = 0;
		// Two module networks, a 2.4 GHz router at 2437 MHz and a 5 GHz one at 5180 MHz. The
		// module search lists only the two W_AP_ entries, as pickModule asserts.
		sees(ap(MODULE, "00:08:dc:12:34:56", 2412), ap("HomeNet", "11:22:33:44:55:66", 2437),
				ap("W_AP_0008DCABCDEF", "00:08:dc:ab:cd:ef", 2462), ap("FastNet", "11:22:33:44:55:77", 5180));
	}

	@After
	public void close() throws Exception {
		Locale.setDefault(locale);
		if (screen != null) screen.pause();
		if (web != null) web.close();
		if (server != null) server.stop(0);
		if (module != null) module.close();
	}

	static WifiManager wifi() {
		return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
	}

	static ScanResult ap(String ssid, String bssid, int mhz) {
		ScanResult r = new ScanResult();
		r.SSID = ssid;
		r.BSSID = bssid;
		r.frequency = mhz;
		return r;
	}

	static void sees(ScanResult... aps) {
		shadowOf(wifi()).setScanResults(Arrays.asList(aps));
	}

	static void joins(String ssid) {
		// Sets what the phone reports as joined: the SSID of the current connection, plus a
		// connected Wi-Fi network in the connectivity manager.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(wifi()).setConnectionInfo(info);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	static AlertDialog awaitTitled(int string) throws InterruptedException {
		String title = RuntimeEnvironment.getApplication().getString(string);
		// Matches on the title, unlike awaitDialog. The module picker is found this way.
		await(() -> dialog() != null && title.equals(String.valueOf(shadowOf(dialog()).getTitle())));
		return dialog();
	}

	// Whether a progress dialog still shows.
	static boolean busy() {
		// True while any ProgressDialog that was shown is still showing.
		return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
	}

	static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	static void type(PopupWindow popup, int id, String text) {
		((TextView) popup.getContentView().findViewById(id)).setText(text);
	}

	// A01 with no saved device opens B11; three scan rounds list the module, which is picked.
	B11 pickModule() throws Exception {
		A01 a = Robolectric.buildActivity(A01.class).setup().get();
		// A01 with no saved device starts B11, and that same intent is passed to B11.
		B11 b = Robolectric.buildActivity(B11.class, shadowOf(a).getNextStartedActivity()).setup().get();
		b.btnScan.performClick();
		AlertDialog modules = awaitTitled(R.string.SelModule);
		assertEquals(2, modules.getListView().getAdapter().getCount());
		shadowOf(modules).clickOnItem(0);
		// Picking the first module fills txtMac with its MAC digits, without colons.
		assertEquals("0008DC123456", B11.txtMac.getText().toString());
		return b;
	}

	<T extends android.app.Activity> T open(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		screen = c;
		return c.get();
	}

	@Test
	public void moduleSearchAndPortLookupOpenRouterSetup() throws Exception {
		web = new WebService("1");
		B11 b = pickModule();
		assertEquals(b.getString(R.string.Connection), b.btnScan.getText().toString());
		// Five characters are refused with a toast and nothing starts. Further down, all 12 digits
		// in lower case are accepted.
		B11.txtMac.setText("0008D");
		b.btnScan.performClick();
		assertEquals(b.getString(R.string.PleaseEnterNo), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(b).getNextStartedActivity());

		B11.txtMac.setText("0008dc123456");
		b.btnScan.performClick();
		assertEquals(B121.class.getName(), started(b));
		// jsd.wf250mac holds the module's network name. The port lookup runs on its own thread, so
		// the port is awaited.
		assertEquals(MODULE, jsd.wf250mac);
		await(() -> jsd.port != 0);
		// web.relay maps the MAC to the relay port the service handed out, and the app must keep
		// that same port.
		assertEquals(web.relay.get(MODULE_MAC).port(), jsd.port);
	}

	@Test
	public void routerSetupThroughTheModuleSavesTheDevice() throws Exception {
		web = new WebService("1");
		module = new Module(new String[] {"HomeNet", "11:22:33:44:55:66"});
		B11 b = pickModule();
		b.btnScan.performClick();
		Intent next = shadowOf(b).getNextStartedActivity();
		await(() -> jsd.port != 0);
		B121 r = open(B121.class, next);
		// The module was found: joining it follows 8 s later and the router scan 9 s after that,
		// while the main thread goes on.
		assertFalse(r.connWifi);
		// 8 s plus 9 s gives 17 s of looper time, after which the module is joined and the router
		// scan can start.
		ShadowLooper.idleMainLooper(17, TimeUnit.SECONDS);
		assertTrue(r.connWifi);
		assertEquals(r.getString(R.string.Scanning), r.btnScanStart.getText().toString());
		// The phone is made to report the module's network before the router scan is started.
		joins(MODULE);
		r.btnScanStart.performClick();
		ListView routers = r.findViewById(R.id.listWifi);
		await(() -> routers.getAdapter() != null);
		// Only the router the Module reports is listed.
		assertEquals(1, routers.getAdapter().getCount());
		assertEquals("HomeNet", routers.getAdapter().getItem(0));
		// populateItems lays out the row views so that performItemClick can reach one.
		shadowOf(routers).populateItems();
		shadowOf(routers).performItemClick(0);
		// Clicking a router opens the connection to the module (jsd.socket) and the password
		// popup.
		await(() -> jsd.socket != null);
		type(popup(), R.id.p12txt01, "secret1");
		type(popup(), R.id.p12txt02, "Hall");
		popup().getContentView().findViewById(R.id.p12btn01).performClick();

		AlertDialog done = awaitDialog(R.string.SetupComplete);
		// WSEC carries the typed password, and SCON carries the server address with the port from
		// the lookup.
		assertEquals("0,,secret1", module.settings.get("WSEC"));
		assertEquals("S,TCN,203.0.113.10," + jsd.port + ",0,1", module.settings.get("SCON"));
		// The row keeps the relay port in int01 and 2 in int02, which is the kind of row A02 lists
		// in mode 0.
		assertEquals(1, count("select count(*) from pcsTB where mac = '" + MODULE_MAC + "' and nm = 'Hall' and int01 = " + jsd.port + " and int02 = 2"));
		// The app closes its module socket once setup is done.
		assertNull(jsd.socket);
		click(done, AlertDialog.BUTTON_POSITIVE);
		assertEquals(A01.class.getName(), started(r));
	}

	// The web service answers the port lookup with a page of another kind.
	@Test
	public void routerSetupWithoutPortAsksToCheckTheInternet() throws Exception {
		// No handler is registered, so the server answers the port lookup with an error page and
		// no port is found.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 9081), 0);
		server.start();
		B11 b = pickModule();
		b.btnScan.performClick();
		Intent next = shadowOf(b).getNextStartedActivity();
		// Joins the lookup thread so its result is final before B121 opens.
		b.serverRequest_port.join(10000);
		ShadowLooper.idleMainLooper();
		assertEquals(0, jsd.port);
		B121 r = open(B121.class, next);
		click(awaitDialog(R.string.CheckInternet), AlertDialog.BUTTON_POSITIVE);
		assertTrue(r.isFinishing());
	}

	// Leaving B121 while its module search still runs ends the search.
	@Test
	public void leavingTheModuleSearchEndsIt() {
		// With no scan results, B121's module search keeps waiting, so destroying the screen must
		// unregister its scan receiver.
		sees();
		Robolectric.buildActivity(B11.class).setup();
		Robolectric.buildActivity(B121.class).setup().pause().stop().destroy();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)).isEmpty());
	}

	@Test
	public void directWifiSetupSavesTheDeviceForWifiMode() throws Exception {
		module = new Module();
		A01 a = Robolectric.buildActivity(A01.class).setup().get();
		Robolectric.buildActivity(B11.class, shadowOf(a).getNextStartedActivity()).setup();
		// B21 takes the module's digits from B11's static txtMac field.
		B11.txtMac.setText("123456");
		B21 d = open(B21.class, new Intent(RuntimeEnvironment.getApplication(), B21.class));
		// B21 adds the module's network as a configured network right away.
		assertTrue(d.connAP);
		assertEquals(1, wifi().getConfiguredNetworks().size());
		// The 9 s wait for the join does not hold the main thread.
		assertEquals(d.getString(R.string.Connection), d.b21btn01.getText().toString());
		ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
		assertEquals(d.getString(R.string.Setup), d.b21btn01.getText().toString());
		joins(MODULE);
		d.b21btn01.performClick();
		await(() -> jsd.socket != null);
		type(popup(), R.id.p14txt01, "Cabin");
		popup().getContentView().findViewById(R.id.p14btn01).performClick();

		AlertDialog done = awaitDialog(R.string.SetupComplete);
		// the completion comes with the end of the wait, and no failure follows it
		await(() -> !busy());
		assertSame(done, dialog());
		assertNull(jsd.socket);
		// WSET as the module received it names the module's own network.
		assertEquals("1," + MODULE + ",,3", module.settings.get("WSET"));
		// int01 = 1 marks the row as a Wi-Fi-mode device.
		assertEquals(1, count("select count(*) from pcsTB where mac = '" + MODULE_MAC + "' and nm = 'Cabin' and int01 = 1"));
		// Waits until the Module has started its controller after setup.
		await(() -> module.controller != null);
		click(done, AlertDialog.BUTTON_POSITIVE);
		assertEquals(A01.class.getName(), started(d));
	}

	@Test
	public void registrationUnderJapaneseLocale() throws Exception {
		Locale.setDefault(Locale.JAPAN);
		web = new WebService("1");
		A01 a = Robolectric.buildActivity(A01.class).setup().get();
		started(a);
		shadowOf(a).clickMenuItem(1);
		B31 j = open(B31.class, shadowOf(a).getNextStartedActivity());
		// B31 asks for fine location permission first.
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(j).getLastRequestedPermission().requestedPermissions[0]);

		j.btnScan.performClick();
		shadowOf(awaitTitled(R.string.SelModule)).clickOnItem(0);
		assertEquals(MODULE, jsd.wf250mac);
		await(() -> jsd.port != 0);
		// A second tap, while the phone is not on the module's network, sends the user to the
		// Wi-Fi settings.
		j.btnScan.performClick();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(j).getNextStartedActivity().getAction());
		joins(MODULE);
		// back from the settings the module does not answer yet; the scan goes out once it does
		screen.pause().resume();
		// Half a second passes before the Module starts, so the app's attempts on resume find no
		// module.
		Thread.sleep(500);
		module = new Module(new String[] {"HomeNet", "11:22:33:44:55:66"}, new String[] {"Attic", "11:22:33:44:55:77"});
		j.btnScan.performClick();
		ListView routers = j.findViewById(R.id.listWifi);
		await(() -> routers.getAdapter() != null);
		assertEquals(2, routers.getAdapter().getCount());
		// a later, shorter list is read on its own
		module.routers = new String[][] {{"HomeNet", "11:22:33:44:55:66"}};
		// Comparing adapter identity tells the second scan's list apart from the first.
		Object first = routers.getAdapter();
		j.btnScan.performClick();
		await(() -> routers.getAdapter() != first);
		assertEquals(1, routers.getAdapter().getCount());
		assertEquals("HomeNet", routers.getAdapter().getItem(0));
		shadowOf(routers).populateItems();
		shadowOf(routers).performItemClick(0);
		type(popup(), R.id.p12txt01, "secret1");
		type(popup(), R.id.p12txt02, "Study");
		popup().getContentView().findViewById(R.id.p12btn01).performClick();

		AlertDialog done = awaitDialog(R.string.SetupComplete);
		// Here WSET carries the chosen router's name instead of the module's own network.
		assertEquals("0,HomeNet,", module.settings.get("WSET"));
		assertEquals(1, count("select count(*) from pcsTB where mac = '" + MODULE_MAC + "' and nm = 'Study' and int01 = " + jsd.port + " and int02 = 2"));
		assertNull(jsd.socket);
		click(done, AlertDialog.BUTTON_POSITIVE);
		assertEquals(A01.class.getName(), started(j));
	}
}
