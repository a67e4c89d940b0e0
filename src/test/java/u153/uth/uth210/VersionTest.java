/*
 * Robolectric tests of A01's version check against the stubbed web service. Each test sets what
 * the service answers, launches A01, waits for the request, then checks the dialog it shows, the
 * intent it starts or the rows in noticeTB.
 */
package u153.uth.uth210;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static u153.uth.uth210.ScreensTest.*;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import u153.uth.uth210.stubs.WebService;

// A01's version check against the web service stand-in.
@RunWith(RobolectricTestRunner.class)
public class VersionTest {
	/**
	 * Started per test. The After method stops it so port 9081 is free again. It stays null when
	 * the test needs no server.
	 */
	WebService web;

	@After
	public void close() throws Exception {
		if (web != null) web.close();
	}

	// Version codes compare as numbers: 10 is newer than the installed 9.
	@Test
	public void newerVersionOpensUpdateDialogAndMarket() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The installed version code is 9, so the served "10" counts as newer.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 9;
		web = new WebService("10");
		A01 a = Robolectric.buildActivity(A01.class).setup().get();
		started(a);
		await(() -> dialog() != null);
		assertEquals(a.getString(R.string.AppUp), shadowOf(dialog()).getTitle().toString());
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		Intent market = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=u153.uth.uth210", market.getData().toString());
	}

	@Test
	public void noticeIsCountedAndStopsAfterSixShowings() throws Exception {
		web = new WebService("1");
		web.notice = "202612170609";
		AlertDialog last = null;
		for (int n = 1; n <= 7; n++) {
			A01 a = Robolectric.buildActivity(A01.class).setup().get();
			final int showings = n;
			// Each launch must raise the stored showing count to n before the dialog is checked.
			await(() -> count("select coalesce(max(t1st), 0) from noticeTB where nt = '202612170609'") == showings);
			if (n <= 6) {
				assertNotSame(last, dialog());
				assertEquals(a.getString(R.string.AppNoTice01), shadowOf(dialog()).getTitle().toString());
				assertTrue(shadowOf(dialog()).getMessage().toString().contains("2026/12/17 AM 06 ~ AM 09"));
			} else {
				// On the seventh launch no new dialog appears, so dialog() still returns the sixth
				// one.
				assertSame(last, dialog());
			}
			last = dialog();
		}
	}

	@Test
	public void failedRequestChangesNothing() throws Exception {
		// No web service is listening, so the version request fails.
		A01 a = Robolectric.buildActivity(A01.class).setup().get();
		// Joining the request thread and then idling the main looper lets any posted result run
		// before the assertions.
		a.serverRequest_version.join(10000);
		ShadowLooper.idleMainLooper();
		assertNull(dialog());
		assertEquals(0, count("select count(*) from noticeTB"));
	}
}
