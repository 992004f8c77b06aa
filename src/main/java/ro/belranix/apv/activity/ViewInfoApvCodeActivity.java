/*
 * Shows the details of one transport passed in the "apvTransport" extra. It builds the window
 * title from the transport's codes and flags, then adds ViewInfoApvCodeFragment, which can read
 * the same object through getApvTransportInfo.
 */
package ro.belranix.apv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import ro.belranix.apv.R;
import ro.belranix.apv.fragment.ViewInfoApvCodeFragment;
import ro.belranix.apv.model.APVTransport;

public class ViewInfoApvCodeActivity extends ActionBarActivity {

	private APVTransport apvTransportInfo = null;
	
	public APVTransport getApvTransportInfo(){ return apvTransportInfo; } 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_info_apv_code);
		
		Intent intent = getIntent();
		
		// Requires the extra: if the activity is started without one, getExtras() returns null and
		// this line throws.
		apvTransportInfo = (APVTransport) intent.getExtras().getSerializable("apvTransport");
		
		// Examples: online "A1" with offline "B2" gives "A1 - B2"; no online code, marked invalid,
		// with offline "B2" gives "Invalid - B2"; no online code, not invalid and no offline code
		// gives "? - ".
		String title = (apvTransportInfo.getsCodOnline().length() > 0 ? apvTransportInfo.getsCodOnline() : (apvTransportInfo.isbEroareInvalid() ? "Invalid - " : "? - ")) + 
					(apvTransportInfo.isbCodOffline() ? (apvTransportInfo.getsCodOnline().length() > 0 ? " - " : "") + "" + apvTransportInfo.getsCodOffline() : "");
		  
		setTitle(title);
		
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new ViewInfoApvCodeFragment()).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.view_info_apv_code, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
}
