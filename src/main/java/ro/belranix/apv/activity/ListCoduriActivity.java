package ro.belranix.apv.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import ro.belranix.apv.R;
import ro.belranix.apv.fragment.ListCoduriFragment;

public class ListCoduriActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_coduri);
		
		String strTitle=getResources().getString(R.string.str_lista_coduri);
		setTitle(strTitle+" (codOnline-codOffline)");
		
		if(savedInstanceState==null){
			getSupportFragmentManager().beginTransaction()
			.add(R.id.container, new ListCoduriFragment())
			.commit();
		}
		
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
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
