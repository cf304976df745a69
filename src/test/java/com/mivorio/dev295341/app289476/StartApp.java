/*
 * Launches the app the way a launcher would and records what its first screen shows. start brings
 * up the three local stations, asks the package manager for this package's MAIN/LAUNCHER activity,
 * builds that activity with the launch intent and lets AppHost settle. It then prints every shown
 * non-empty text and saves the window's decor view as a PNG named after the activity class. The
 * finally block stops the stations even when a step throws.
 */
package com.mivorio.dev295341.app289476;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivorio.dev295341.app289476.stubs.StationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;


/**
 * Starts the app in its host, Robolectric (AppHost does the host's part): the launcher of the manifest,
 * with the station servers on localhost. Prints what the screen shows and writes target/screenshots/<Screen>.png.
 * Run: mvn -q -B -o test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		StationServer[] stations = StationServer.startAll();
		try {
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
			// The first match is taken. With no launcher activity in the manifest, get(0) throws
			// and the test fails there.
			String name = found.get(0).activityInfo.name;
			launch.setClassName(RuntimeEnvironment.getApplication(), name);
			AppHost host = new AppHost();
			// asSubclass throws ClassCastException if the resolved class is not an Activity.
			Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launch).setup().get();
			host.settle();

			System.out.println("Screen: " + activity.getClass().getSimpleName() + ", title: " + activity.getTitle());
			View root = activity.getWindow().getDecorView();
			printTexts(root);

			// The bitmap takes the decor view's laid-out size, which follows the screen set in
			// @Config: 360 by 640 dp at xhdpi, which is 720 by 1280 pixels.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File file = new File("target/screenshots/" + activity.getClass().getSimpleName() + ".png");
			// mkdirs creates target/screenshots on the first run, and the file is overwritten on
			// later runs.
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: " + file.getAbsolutePath());
		} finally {
			for (StationServer station : stations) {
				station.stop();
			}
		}
	}

	/** Prints the shown texts (buttons are TextViews too); rows of lists are marked. */
	private static void printTexts(View view) {
		// isShown is false when the view or any of its ancestors is hidden, so the whole hidden
		// subtree is skipped.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			// Only a TextView whose direct parent is the RecyclerView gets the row marker. Texts
			// nested inside a row's own layout print unmarked.
			String row = view.getParent() instanceof RecyclerView ? "row: " : "";
			System.out.println("  " + row + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
