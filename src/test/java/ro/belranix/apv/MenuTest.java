/*
 * Robolectric tests of MainActivity's options menu. The verification item shows for agents and not
 * for transporters. Logout finishes main, turns off automatic sign-in, and opens a login screen
 * that waits, with an empty password field, instead of moving on.
 */
package ro.belranix.apv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.Menu;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

import ro.belranix.apv.activity.LoginActivity;
import ro.belranix.apv.activity.MainActivity;

public class MenuTest extends SumalTestBase {

	private static boolean verificationShown(MainActivity main) {
		// A RoboMenu lets the activity build its menu without a real action bar. The visibility is
		// read straight after onCreateOptionsMenu runs.
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		return menu.findItem(R.id.action_verificare).isVisible();
	}

	@Test
	public void verificationIsForAgentsOnly() {
		assertTrue(verificationShown(startMain("agent1", "parola1").get()));
		assertFalse(verificationShown(startMain("transp1", "parola2").get()));
	}

	@Test
	public void logoutReturnsToALoginThatWaits() {
		MainActivity main = startMain("agent1", "parola1").get();
		shadowOf(main).clickMenuItem(R.id.action_logout);
		assertTrue(main.isFinishing());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(LoginActivity.KEY_AUTOLOGIN, true));

		LoginActivity login = started(main, LoginActivity.class);
		// Lets the new login screen's start-up work run before the check that it opened nothing.
		waitFor(() -> true);
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals("", ((android.widget.EditText) login.findViewById(R.id.password)).getText().toString());
	}
}
