/*
 * Renders each stored transport as one list row with a label and a status icon. The label shows
 * the online code, or "Invalid"/"Netrimis" when there is none, followed by the offline code if
 * present. The icon and text colour depend on the same status checks.
 */
package ro.belranix.apv.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ro.belranix.apv.R;
import ro.belranix.apv.model.APVTransport;

public class APVTransportAdapter extends ArrayAdapter<APVTransport> {
	
		private final Context context;
		/**
		 * Holds the same list the superclass was given, so getView indexes the adapter's own
		 * backing data.
		 */
		private final ArrayList<APVTransport> apvRecords;

		public APVTransportAdapter(Context context, ArrayList<APVTransport> objects) {
			super(context, R.layout.rowlayoutapv, objects);
			this.context = context;
			this.apvRecords = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call and convertView is never reused.
			View rowView = inflater.inflate(R.layout.rowlayoutapv, parent, false);
			TextView textView = (TextView) rowView.findViewById(R.id.label);
			ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
			
			// Example: no online code, not invalid, offline "B2" gives "Netrimis - B2".
			textView.setText( (apvRecords.get(position).getsCodOnline().length() > 0 ? apvRecords.get(position).getsCodOnline() : (apvRecords.get(position).isbEroareInvalid() ? "Invalid" : "Netrimis")) + 
					(apvRecords.get(position).isbCodOffline() ? " - " + apvRecords.get(position).getsCodOffline() : "") );
			
			
			// Checks run in priority order: online code, then invalid, then offline. A row
			// matching none keeps the layout's default icon and colour.
			if( apvRecords.get(position).getsCodOnline().length() > 0 ){
				imageView.setImageResource(R.drawable.ic_action_done);
				textView.setTextColor(Color.BLACK);
			}
			else if( apvRecords.get(position).isbEroareInvalid() ){
				imageView.setImageResource(R.drawable.ic_action_error);
				textView.setTextColor(Color.RED);
			}else if( apvRecords.get(position).isbCodOffline() ){
				imageView.setImageResource(R.drawable.ic_action_warn);
				textView.setTextColor(Color.BLUE);
			}
			

			return rowView;
		}
		
}
