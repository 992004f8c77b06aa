/*
 * Lists the transports saved as ".obj" files in the app's private files directory, newest first,
 * and opens ViewInfoApvCodeActivity when one is tapped. While loading it deletes old entries that
 * are already resolved. Entries older than the edit window are marked finalized and rewritten with
 * their original timestamp kept. loadListViewCoduriAdapter(false) builds the adapter during
 * onCreateView; later reloads pass true to refresh the same adapter in place.
 */
package ro.belranix.apv.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ro.belranix.apv.R;
import ro.belranix.apv.activity.ViewInfoApvCodeActivity;
import ro.belranix.apv.adapter.APVTransportAdapter;
import ro.belranix.apv.model.APVTransport;
import ro.belranix.apv.model.TipStareCod;
import ro.belranix.apv.utils.RetryReqTimer;

public class ListCoduriFragment extends Fragment {

	protected ArrayList<APVTransport> lstApvTransport;
	protected ListView			apvListView;
	protected APVTransportAdapter	apvAdapter;
	
	public ListCoduriFragment() {
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_list_coduri,
				container, false);
		
		// The list must exist before loading, because loadListViewCoduriAdapter clears it and the
		// adapter wraps this same instance.
		lstApvTransport = new ArrayList<APVTransport>();

		apvListView = (ListView) rootView.findViewById(R.id.listViewAPV);

		/* Incarcare fisiere salvate pe hdd */
		loadListViewCoduriAdapter(false);
		
		// Relies on the load above having passed false, which is what creates apvAdapter.
		apvListView.setAdapter(apvAdapter);

		apvListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView,
							View view, int pos, long id) {
						APVTransport apv = (APVTransport) adapterView
								.getItemAtPosition(pos);
						Intent viewInfoAPV = new Intent(getActivity(),
								ViewInfoApvCodeActivity.class);
						// The tapped transport is passed as a Serializable extra, which the
						// details activity reads back under the same key.
						viewInfoAPV.putExtra("apvTransport", apv);
						getActivity().startActivity(viewInfoAPV);
					}
				});
		return rootView;
	}
	
	/*
	 * Incarca fisierele salvate pe hdd
	 */
	public void loadListViewCoduriAdapter( Boolean bNotifyDataSetChanged) {
		
		// Reloading clears the list first, so rereading the files replaces the old entries instead
		// of duplicating them.
		lstApvTransport.clear();
		
		// Doar fisierele .obj; cele vechi si finalizate se sterg
		File[] arrFiles = getActivity().getFilesDir().listFiles();

        for(File file : arrFiles){
            if(file.getName().endsWith(".obj")) {
            	
            	final long currentTime = System.currentTimeMillis();
            	final long lastModifiedTime = file.lastModified();
            	
            	FileInputStream fis = null;
            	try {
            		final long msDiff = currentTime-lastModifiedTime;
            		
            		fis = getActivity().openFileInput(file.getName());
            		ObjectInputStream ois = new ObjectInputStream(fis);
            		
            		APVTransport apv = (APVTransport) ois.readObject();
            		apv.setlLastTimeModified(lastModifiedTime);
            		// A file is deleted only if it is older than RetryReqTimer.maxPeriod and is
            		// either invalid or already has an online code; deleted entries are not
            		// listed.
            		if( msDiff > 0 && msDiff > RetryReqTimer.maxPeriod 
            				&& ( apv.isbEroareInvalid() || apv.getsCodOnline().length() > 0)
            				)
            			file.delete();
            		else{
                        // Past ViewInfoApvCodeFragment.maxModifyTime, the entry is marked
                        // COD_FINALIZAT and saved again.
                        if( msDiff >= ViewInfoApvCodeFragment.maxModifyTime ) {
                            FileOutputStream os = null;
                            try{
                                apv.setnStareCod(TipStareCod.COD_FINALIZAT.getValue());

                                os = getActivity().openFileOutput(file.getName(), Context.MODE_PRIVATE);
                                ObjectOutputStream oos = new ObjectOutputStream(os);

                                oos.writeObject(apv);
                                oos.flush();

                                oos.close();
                                // rescrierea pastreaza vechimea fisierului, din care se aplica regula de 48h
                                file.setLastModified(lastModifiedTime);
                            }catch (Exception ex)
                            {
                                Log.e("Salvare APV esuata.", ex.getMessage());
                                ex.printStackTrace();
                            }finally {
                                try { if( os != null ) os.close(); } catch (IOException e) { e.printStackTrace(); }
                            }
                        }
            			// The entry is listed even if the rewrite failed; the in-memory copy
            			// already carries the finalized state.
            			lstApvTransport.add(apv);
            		}
            		ois.close();
            		fis.close();
            	} catch (IOException e) {
            		e.printStackTrace();
            	} catch (ClassNotFoundException e) {
            		e.printStackTrace();
            	} finally {
            		// A file that fails to read or deserialize is skipped, and the loop goes on
            		// with the next one.
            		try { if( fis != null ) fis.close(); } catch (IOException e) { e.printStackTrace(); }
            	}
            	
            }
        }
        
        Collections.sort(lstApvTransport, new Comparator<APVTransport>() {
			@Override
			public int compare(APVTransport apv1, APVTransport apv2) {				
				// Sorts by getlTime in descending order, so the newest entry comes first; equal
				// times keep their relative order.
				return apv1.getlTime() > apv2.getlTime() ? -1 : apv1.getlTime() < apv2.getlTime() ? 1 : 0;
			}
		});
        
		// true keeps the existing adapter, which already wraps lstApvTransport, so a notify is
		// enough; false must be used on the first call, while apvAdapter is still null.
		if( bNotifyDataSetChanged )
			apvAdapter.notifyDataSetChanged();
		else
			apvAdapter = new APVTransportAdapter(getActivity(), lstApvTransport);
	}

}
