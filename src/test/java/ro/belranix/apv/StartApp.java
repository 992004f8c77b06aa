package ro.belranix.apv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

import ro.belranix.apv.activity.MainActivity;
import sumal.SumalServer;

/**
 * Starts the app as Android does, in Robolectric, its host: the SUMAL stand-in, then the launcher
 * activity that the manifest names; prints what its screen shows. Not a test: run it with
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/**
	 * Asks the package manager for activities of this package that answer MAIN with the LAUNCHER
	 * category and takes the first one, which throws if the manifest declares none. setClassName
	 * then makes the intent explicit, so buildActivity can instantiate that class from it.
	 */
	static Intent launcherIntent(Context ctx) {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
		ResolveInfo launcher = ctx.getPackageManager().queryIntentActivities(main, 0).get(0);
		return main.setClassName(ctx, launcher.activityInfo.name);
	}

	@Test
	public void start() throws Exception {
		SumalServer server = SumalServer.start(MainActivity.SERVERPORT, Paths.get("stubs/users.txt"));
		Intent launch = launcherIntent(RuntimeEnvironment.getApplication());
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		// Runs the work that setup posted to the main thread, so the printed screen shows what
		// that work changed.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== " + launch.getComponent().getClassName() + ": " + activity.getTitle());
		print(activity.getWindow().getDecorView());
		server.close();
	}

	/**
	 * Walks the tree depth first. A view that is not shown stops the walk for its whole subtree,
	 * since its children are not shown either. Buttons and EditTexts are TextViews too, so they
	 * print as well, with any hint in parentheses.
	 */
	private static void print(View view) {
		if (!view.isShown())
			return;
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			System.out.println(String.format("[%s] %s%s", view.getClass().getSimpleName(), tv.getText(),
					tv.getHint() != null ? "(" + tv.getHint() + ")" : ""));
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
