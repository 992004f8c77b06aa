/*
 * Hosts the code-list screen. onCreate sets the layout and title and adds a ListCoduriFragment
 * into R.id.container. onResume and onPause bracket a RetryReqTimer whose TimerMethod runs at once
 * and then every RetryReqTimer.timerPeriodRetry milliseconds, until the activity pauses.
 */
package ro.belranix.apv.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import java.util.TimerTask;

import ro.belranix.apv.R;
import ro.belranix.apv.fragment.ListCoduriFragment;
import ro.belranix.apv.utils.RetryReqTimer;

public class ListCoduriActivity extends ActionBarActivity {

	// Retrimite cererile offline cat timp lista e deschisa si o reincarca
	private RetryReqTimer retryReqTimer = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_coduri);
		
		String strTitle=getResources().getString(R.string.str_lista_coduri);
		setTitle(strTitle+" (codOnline-codOffline)");
		
		// The fragment is added only on a fresh start, because after recreation the fragment
		// manager restores the existing one and adding again would stack a second copy.
		if(savedInstanceState==null){
			getSupportFragmentManager().beginTransaction()
			.add(R.id.container, new ListCoduriFragment())
			.commit();
		}
		
	}

	@Override
	protected void onPause() {
		// This stops the instance created in the last onResume, which always runs before onPause,
		// so the field is set by then.
		retryReqTimer.cancel();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		// A new instance is made on every resume to pair with the cancel in onPause, and the final
		// local lets the anonymous task call TimerMethod on that same instance.
		final RetryReqTimer timer = retryReqTimer = new RetryReqTimer(this);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.TimerMethod();
			}
		}, 0, RetryReqTimer.timerPeriodRetry);
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.list_coduri, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Home/Up button goes back; other items are handled by the base class.
		int id = item.getItemId();
		boolean retVal=true;
		switch(id){
		case android.R.id.home: 
			super.onBackPressed();
			break;
		default:
			retVal = super.onOptionsItemSelected(item);				
		}
		return retVal;
	}
}
