/*
 * Runs the whole app in Robolectric against local peers and records its first screen. The launcher
 * activity is resolved from the manifest instead of being named, so the run follows whichever
 * activity the app declares. The host property has to be set before any activity is built, because
 * A031 reads it in onCreate.
 */
package u153.uth.uth210;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import u153.uth.uth210.stubs.Module;
import u153.uth.uth210.stubs.WebService;

// Starts the app in its host: starts the stand-ins of stubs/ on 127.0.0.1 (the uth210.host
// setting points the app at them), launches the manifest's launcher activity, lets the main looper
// settle, writes target/screen.png and prints the texts the screen shows. mvn -q test -Dtest=Launch
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void launch() throws Exception {
		System.setProperty("uth210.host", "127.0.0.1");
		WebService web = new WebService("1");
		Module module = new Module(new String[] {"HomeNet", "11:22:33:44:55:66"});
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		Class<? extends Activity> cls = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		// setup() drives the activity through create, start and resume, so its first network work
		// is already under way here.
		Activity activity = Robolectric.buildActivity(cls, main).setup().get();
		// Idles once, sleeps a second so the app's threads can reach the peers and post back, then
		// idles again so those posts run before drawing.
		ShadowLooper.idleMainLooper();
		Thread.sleep(1000);
		ShadowLooper.idleMainLooper();

		View decor = activity.getWindow().getDecorView();
		// The size comes from the decor after setup, and createBitmap throws if the width or
		// height is zero.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Started " + cls.getName() + ", target/screen.png written; the screen shows:");
		printTexts(decor);
		// The peers are closed only after the screen is captured, so the app does not lose them
		// while drawing.
		web.close();
		module.close();
	}

	/**
	 * Walks the tree depth-first in child order. A view that is not VISIBLE is skipped together
	 * with its whole subtree, so hidden layouts print nothing, and empty texts are left out.
	 */
	private static void printTexts(View v) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
		}
	}
}
