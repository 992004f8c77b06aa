/*
 * Checks how the app starts. The launcher resolves to LoginActivity showing an empty sign-in form.
 * Credentials already stored in the default shared preferences make LoginActivity sign in by
 * itself and start MainActivity.
 */
package ro.belranix.apv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import ro.belranix.apv.activity.LoginActivity;
import ro.belranix.apv.activity.MainActivity;

public class StartTest extends SumalTestBase {

	@Test
	public void launcherOpensTheLoginForm() throws Exception {
		Intent launch = StartApp.launcherIntent(ctx);
		// asSubclass throws if the manifest's launcher is not a LoginActivity, so the cast is
		// itself part of the check.
		LoginActivity login = (LoginActivity) Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(LoginActivity.class), launch).setup().get();
		assertEquals("Autentificare", login.getTitle().toString());
		assertEquals(View.VISIBLE, login.findViewById(R.id.email).getVisibility());
		assertEquals(View.VISIBLE, login.findViewById(R.id.password).getVisibility());
		assertTrue(login.findViewById(R.id.sign_in_button).isShown());
	}

	@Test
	public void storedCredentialsSignInByThemselves() {
		// commit writes both values synchronously before the activity is set up.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putString(LoginActivity.KEY_USERNAME, "agent1").putString(LoginActivity.KEY_PASSWORD, "parola1").commit();
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		waitFor(login::isFinishing);
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}
}
