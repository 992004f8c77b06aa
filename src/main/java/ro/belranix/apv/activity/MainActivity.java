/*
 * Hosts the main screen: it reads an optional transport from the launching intent, adds
 * MainFragment once, and runs a shared RetryReqTimer only while the activity is in the foreground.
 * onResume creates and schedules the timer and onPause cancels it, so the retry work never runs
 * behind a paused screen. The options menu opens the verification and code-list screens, or logs
 * out by clearing auto-login and returning to LoginActivity. hideSoftKeyboard is a static helper
 * that the fragments also call.
 */
package ro.belranix.apv.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.TimerTask;

import ro.belranix.apv.R;
import ro.belranix.apv.fragment.MainFragment;
import ro.belranix.apv.model.APVTransport;
import ro.belranix.apv.utils.RetryReqTimer;

public class MainActivity extends ActionBarActivity {

	/**
	 * SERVER_PORTS and SERVER_IPS are parallel arrays read at the same index, so they must keep
	 * the same length and order.
	 */
	public final static int[] SERVER_PORTS = {5007, 5007, 5007, 5007, 5007, 5008, 80};
	public final static String[] SERVER_IPS = {"rt1.server.example", "rt1.server.example", "rt1.server.example", "rt1.server.example", "rt1.server.example", "rt2.server.example", "backup.server.example"};
	/**
	 * The current endpoint starts at the first host/port pair.
	 */
	public static int SERVERPORT = SERVER_PORTS[0];
	public static String SERVER_IP = SERVER_IPS[0];
	public final static int nExtraRT1 = 4;
	
	/**
	 * Static, so one timer is shared by every instance; the null check in onResume and the reset
	 * in onPause keep at most one scheduled at a time.
	 */
	private static RetryReqTimer retryReqTimer = null;
	
	// Transport de corectat, primit prin intent
	private APVTransport apvTransportDeCorectat = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		Intent intent = getIntent();
		if( intent.getExtras() != null ){
			// Stays null when the intent carries no extras; a missing "apvTransport" key also
			// yields null.
			apvTransportDeCorectat = (APVTransport) intent.getExtras().getSerializable("apvTransport");
		}
		
		// On recreation the fragment manager restores the existing MainFragment, so adding another
		// here would stack a duplicate.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new MainFragment()).commit();
		}
	}
	
	@Override
	protected void onPause() {
		if( retryReqTimer != null ){
			retryReqTimer.cancel();
			retryReqTimer = null;
		}
		
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		if( retryReqTimer == null ){
			retryReqTimer = new RetryReqTimer(this);
			// The first run is immediate (delay 0), then it repeats every timerPeriodRetry ms on
			// the Timer's background thread.
			retryReqTimer.schedule(new TimerTask() {
	            @Override
	            public void run() {
	            	retryReqTimer.TimerMethod();
	            }

	        }, 0, RetryReqTimer.timerPeriodRetry);
		}

		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		
		// Nume transportator
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Once a transporter name is stored, the verification entry is hidden.
		if( settings.contains(LoginActivity.KEY_TRANSPORTATOR) ){
			MenuItem itemVerificare = menu.findItem(R.id.action_verificare);
			if( itemVerificare != null )
				itemVerificare.setVisible(false);
		}
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// These are separate ifs, not a switch, and every path still falls through to the
		// superclass result.
		if (id == R.id.action_verificare) {
			Intent verificareCod = new Intent(this, VerificareActivity.class);
			startActivity(verificareCod);
		}
		
		if (id == R.id.action_apvlist) {
			Intent listaCoduri = new Intent(this, ListCoduriActivity.class);
			startActivity(listaCoduri);
		}

		if (id == R.id.action_logout) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editPrefs = prefs.edit();
			// commit() writes synchronously, so auto-login is off before this activity finishes
			// and the login screen opens.
			editPrefs.putBoolean(LoginActivity.KEY_AUTOLOGIN, false);
			editPrefs.commit();
			
			this.finish();
			Intent loginNew = new Intent(this, LoginActivity.class);
			startActivity(loginNew);
		}

		return super.onOptionsItemSelected(item);
	}
	
	// Ascunde tastatura
	public static void hideSoftKeyboard(Activity activity) {
	    InputMethodManager inputMethodManager = 
	        (InputMethodManager) activity.getSystemService(
	            Activity.INPUT_METHOD_SERVICE);
	    View focusedView = activity.getCurrentFocus();
	    // With no focused view there is no window token to use, so there is nothing to hide.
	    if( focusedView == null )
	        return;
	    inputMethodManager.hideSoftInputFromWindow(
	        focusedView.getWindowToken(), 0);
	}

	/**
	 * @return the apvTransportDeCorectat
	 */
	public APVTransport getApvTransportDeCorectat() {
		return apvTransportDeCorectat;
	}
	

}
