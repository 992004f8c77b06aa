/*
 * Robolectric tests of LoginActivity against the stub server. A good sign-in stores the username,
 * plus either the agent name or the transporter company, in the default shared preferences, then
 * opens main. Server refusals put an error on the matching field. Local checks refuse empty or
 * short input before any request is sent. When no server answers, the last stored credentials sign
 * in offline, and only those credentials do.
 */
package ro.belranix.apv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import ro.belranix.apv.activity.LoginActivity;
import ro.belranix.apv.activity.MainActivity;

public class LoginTest extends SumalTestBase {

	/**
	 * Reads the same default preferences the activity writes, so the stored keys can be checked
	 * directly.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

	private String errorAfterSignIn(String user, String password, int field) {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		// A refused sign-in must start no activity.
		assertNull(signIn(login, user, password));
		CharSequence error = ((EditText) login.findViewById(field)).getError();
		// Converted to a String so assertEquals compares text. It is null when the field shows no
		// error.
		return error == null ? null : error.toString();
	}

	@Test
	public void goodLoginsStoreTheNameAndOpenMain() {
		startMain("agent1", "parola1");
		assertEquals("Popescu Ion", prefs.getString(LoginActivity.KEY_AGENT_NAME, null));
		assertEquals("agent1", prefs.getString(LoginActivity.KEY_USERNAME_LOGGED, null));
		// Each role keeps only its own name key, so the later transporter sign-in also removes the
		// agent name.
		assertFalse(prefs.contains(LoginActivity.KEY_TRANSPORTATOR));

		startMain("transp1", "parola2");
		assertEquals("Lemn & Transport SRL", prefs.getString(LoginActivity.KEY_TRANSPORTATOR, null));
		assertFalse(prefs.contains(LoginActivity.KEY_AGENT_NAME));
	}

	@Test
	public void serverRefusalsShowTheirErrors() {
		// the server's refusal stands even for the password that last signed in on this device
		prefs.edit().putString(LoginActivity.KEY_USERNAME_LOGGED, "agent1")
				.putString(LoginActivity.KEY_PASSWORD_LOGGED, "gresita").commit();
		assertEquals(ctx.getString(R.string.error_incorrect_password), errorAfterSignIn("agent1", "gresita", R.id.password));
		assertEquals(ctx.getString(R.string.error_invalid_email), errorAfterSignIn("nimeni", "parola1", R.id.email));
		assertEquals(ctx.getString(R.string.error_user_no_rights), errorAfterSignIn("fararol", "parola3", R.id.email));
	}

	@Test
	public void emptyOrShortFieldsAreRefusedBeforeAnyRequest() {
		server.close();
		// The server is already closed, so these errors can come only from the local checks.
		assertEquals(ctx.getString(R.string.error_field_required), errorAfterSignIn("", "parola1", R.id.email));
		assertEquals(ctx.getString(R.string.error_field_required), errorAfterSignIn("agent1", "", R.id.password));
		// A two-character password is refused as too short.
		assertEquals(ctx.getString(R.string.error_invalid_password), errorAfterSignIn("agent1", "ab", R.id.password));
	}

	@Test
	public void withoutNetworkTheLastCredentialsSignInOffline() {
		prefs.edit().putString(LoginActivity.KEY_USERNAME_LOGGED, "agent1")
				.putString(LoginActivity.KEY_PASSWORD_LOGGED, "parola1").commit();
		server.close();
		// a network with no server that answers signs in offline too
		assertEquals(MainActivity.class.getName(),
				signIn(Robolectric.setupActivity(LoginActivity.class), "agent1", "parola1").getComponent().getClassName());
		// With no active network, the login screen shows the network-settings dialog as soon as it
		// starts.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(ctx.getString(R.string.str_networkSettings), shadowOf(alert).getTitle().toString());

		// Offline, a password that differs from the stored one is refused.
		assertEquals(ctx.getString(R.string.error_incorrect_password), errorAfterSignIn("agent1", "alta", R.id.password));
		// The login screen opened while offline still signs in with the stored pair.
		assertEquals(MainActivity.class.getName(), signIn(login, "agent1", "parola1").getComponent().getClassName());
	}
}
