/*
 * Hosts VerificareFragment on its own screen. It adds the fragment only on first creation, because
 * after a restore the fragment manager already holds it. The action-bar Up button behaves like
 * Back.
 */
package ro.belranix.apv.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import ro.belranix.apv.R;
import ro.belranix.apv.fragment.VerificareFragment;

public class VerificareActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verificare);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new VerificareFragment()).commit();
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.verificare, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		final int id = item.getItemId();
		switch( id ){
			// Up is handled as a plain back press and reported as consumed; other items go to the
			// superclass.
			case android.R.id.home:
				super.onBackPressed();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		
		return result;
	}

	
}
