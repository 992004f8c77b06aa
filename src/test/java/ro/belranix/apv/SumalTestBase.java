package ro.belranix.apv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;


import java.io.ObjectInputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import ro.belranix.apv.activity.LoginActivity;
import ro.belranix.apv.activity.MainActivity;
import ro.belranix.apv.model.APVTransport;
import sumal.SumalServer;

/** Starts the SUMAL stand-in on the app's port for each test; signs in through LoginActivity. */
@RunWith(RobolectricTestRunner.class)
public abstract class SumalTestBase {

	/**
	 * Application context shared by all helpers for preferences, system services and private
	 * files.
	 */
	protected final Context ctx = RuntimeEnvironment.getApplication();
	protected SumalServer server;
	// activities left resumed keep their resend timers; they are paused after each test
	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	@Before
	public void startServer() throws Exception {
		// Resets the static fields on every test, so each test starts from the first address and
		// port whatever an earlier test assigned.
		MainActivity.SERVER_IP = MainActivity.SERVER_IPS[0];
		MainActivity.SERVERPORT = MainActivity.SERVER_PORTS[0];
		// Binds the same port the app will connect to; start throws if the port is taken.
		server = SumalServer.start(MainActivity.SERVERPORT, Paths.get("stubs/users.txt"));
	}

	@After
	public void stopServer() {
		for (ActivityController<?> controller : controllers)
			try {
				controller.pause();
			} catch (RuntimeException e) {
				// already paused
			}
		server.close();
	}

	/**
	 * Registers a controller for pausing in stopServer and returns it unchanged, so it can wrap a
	 * buildActivity chain.
	 */
	protected <T extends Activity> ActivityController<T> track(ActivityController<T> controller) {
		controllers.add(controller);
		return controller;
	}

	/** Types the credentials into the login form, presses sign in and waits for the next screen. */
	protected static Intent signIn(LoginActivity login, String user, String password) {
		((EditText) login.findViewById(R.id.email)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(password);
		((Button) login.findViewById(R.id.sign_in_button)).performClick();
		// Stops on either outcome: the activity finishing, or an error set on one of the two
		// fields. A failed sign-in starts nothing, so the intent returned may then be null.
		waitFor(() -> login.isFinishing() || ((EditText) login.findViewById(R.id.email)).getError() != null
				|| ((EditText) login.findViewById(R.id.password)).getError() != null);
		return shadowOf(login).getNextStartedActivity();
	}

	/** Signs in as the app does and starts the MainActivity that the login opens. */
	protected ActivityController<MainActivity> startMain(String user, String password) {
		// KEY_AUTOLOGIN is set to false before the login activity is created, so the form below is
		// what gets submitted.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(LoginActivity.KEY_AUTOLOGIN, false).commit();
		Intent next = signIn(Robolectric.setupActivity(LoginActivity.class), user, password);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// MainActivity is built from the exact intent the login started, so whatever that intent
		// carries reaches it.
		return track(Robolectric.buildActivity(MainActivity.class, next).setup());
	}

	protected <T extends Activity> T started(Activity from, Class<T> cls) {
		// getNextStartedActivity consumes the intent, so a second call sees the one started after
		// it.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return track(Robolectric.buildActivity(cls, next).setup()).get();
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** A complete notice of the harvest flow, with one species row of 12.5 m3. */
	protected static void fillNotice(Activity main) {
		type(main, R.id.editAvSerie, "BV");
		type(main, R.id.editAVNr, "1001");
		type(main, R.id.editNrApv, "APV-77");
		type(main, R.id.editNrVehicul, "BV-01-ABC");
		type(main, R.id.editPctDescarcare, "Depozit Brasov");
		type(main, R.id.editCantitate, "12.5");
		// The row is added only after all six fields are typed.
		main.findViewById(R.id.buttonAdauga).performClick();
	}

	/** Ticks the confirmation, presses send, gives the device a location, waits for the answer. */
	protected String send(Activity main) {
		((CheckBox) main.findViewById(R.id.checkValidInfo)).setChecked(true);
		// The location is simulated after the click, so any listener the click registered receives
		// it.
		main.findViewById(R.id.buttonSend).performClick();
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(45.65);
		location.setLongitude(25.61);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		return answer();
	}

	/** Waits for the "Wood Tracking" dialog that ends a send or a resend, closes it, returns its message. */
	protected static String answer() {
		// Only a dialog titled "Wood Tracking" ends the wait; other dialogs are ignored.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Wood Tracking".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// reset clears the latest dialog. Without it, the next answer() would return this message
		// again at once instead of waiting for a new dialog.
		ShadowAlertDialog.reset();
		return message;
	}

	protected APVTransport record(String code) throws Exception {
		// Notices are kept as a serialized APVTransport in the private file "apv" + code + ".obj".
		// For example, code C is read from apvC.obj. A missing file throws.
		try (ObjectInputStream in = new ObjectInputStream(ctx.openFileInput("apv" + code + ".obj"))) {
			return (APVTransport) in.readObject();
		}
	}

	/** Runs the main looper until the condition holds (background tasks run on their own threads). */
	protected static void waitFor(Callable<Boolean> condition) {
		// Thirty-second deadline, measured from the first call.
		long end = System.currentTimeMillis() + 30000;
		try {
			// The condition is checked before any idling, so a condition that already holds
			// returns at once.
			while (!condition.call()) {
				if (System.currentTimeMillis() > end)
					fail("timed out");
				// idle delivers the callbacks that background threads posted. The sleep gives
				// those threads time to run.
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
		} catch (Exception e) {
			// Only Exceptions are wrapped here. The AssertionError that fail throws is an Error,
			// so it passes through unchanged.
			throw new AssertionError(e);
		}
	}
}
