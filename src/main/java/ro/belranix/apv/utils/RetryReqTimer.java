/*
 * Resends queued offline requests, stored as ".req" files in the app's files directory, oldest
 * first, whenever NetworkStatus reports a network. For each file it reads the content, shows a
 * toast with the code and runs SendDataToServerTask, blocking until that task ends, so requests go
 * out one at a time. After a one-second pause, if anything was sent, it reloads the
 * ListCoduriFragment list. TimerMethod blocks, so it must run off the UI thread, and mContext must
 * be an Activity because of the casts.
 */
package ro.belranix.apv.utils;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Timer;
import java.util.concurrent.ExecutionException;

import ro.belranix.apv.R;
import ro.belranix.apv.activity.ListCoduriActivity;
import ro.belranix.apv.fragment.ListCoduriFragment;
import ro.belranix.apv.task.SendDataToServerTask;

public class RetryReqTimer extends Timer {

	/**
	 * 2 minutes, i.e. 120000 ms.
	 */
	public final static long timerPeriodRetry=60000*2;
	/**
	 * 12 hours, 43200000 ms; maxPeriod below is four times this, 48 hours.
	 */
	public final static long maxPeriodBlock=60000*60*12;
	public final static long maxPeriod=maxPeriodBlock*4;
	protected Context mContext;
	
	public RetryReqTimer(Context m) {
		super();
		mContext = m;
	}
	
	public void TimerMethod() {
		
		NetworkStatus ns = NetworkStatus.getInstance(mContext);
	    if (ns.isNetworkAvailable()) {
	    	
	    	File[] arrFiles = mContext.getFilesDir().listFiles();
			// Sorts by ascending modification time, so older requests are resent first.
			Arrays.sort(arrFiles, new Comparator<File>(){
			    public int compare(File f1, File f2)
			    {
			        return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
			    } 
			});
	    	
			Boolean bReqSend=false;
			for (final File file : arrFiles) {
				if (file.getName().endsWith(".req")) {
			        FileInputStream fis;
			  	    final StringBuffer fileContent = new StringBuffer("");
			  	    
			  	    try {
			            fis = mContext.openFileInput(file.getName());
			            int ch ;
			            try {
			                // Each byte is appended as one char.
			                while( (ch = fis.read()) != -1)
			                	fileContent.append((char)ch);
			                fis.close();
			            } catch (IOException e) {
			                e.printStackTrace();
			            }
			            // The code is the name before ".req"; e.g. "12345.req" gives "12345".
			            final String codOffline= file.getName().substring(0, file.getName().indexOf(".req"));
			            ((Activity) mContext).runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(mContext.getApplicationContext(), "Retrimitere cerere cod: "+codOffline, Toast.LENGTH_LONG).show();						
	                		}				        
						});
			            
			  			SendDataToServerTask sendTask = new SendDataToServerTask(mContext, codOffline);
			  	  	    sendTask.execute(fileContent.toString());
			  	  	    
			  	  	    try {
			  	  	    	// Waits for the background result, so the next file is not sent before
			  	  	    	// this one is answered.
			  	  	    	sendTask.get(); 
						} catch (InterruptedException | ExecutionException e) {
							e.printStackTrace();
						}
						
				  		// Busy-waits until the status reaches FINISHED, which AsyncTask sets only
				  		// after onPostExecute has run on the main thread.
				  		while (sendTask.getStatus() != AsyncTask.Status.FINISHED) {
				  		  
				  		}   
						// Set for every file whose task completed, whatever the server replied.
						bReqSend=true;
					}
					catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
			
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
	
				e.printStackTrace();
			}
			
			if (bReqSend) {
				    
	        	// The refresh is done only when the timer belongs to a ListCoduriActivity.
	        	if (mContext instanceof ListCoduriActivity) {
	        		   ((ListCoduriActivity)mContext).runOnUiThread(new Runnable() {
					        public void run() {
					        	ListCoduriFragment lstCoduriFragment = (ListCoduriFragment)((ListCoduriActivity)mContext).getSupportFragmentManager().findFragmentById(R.id.container);
								if (lstCoduriFragment!=null)
								  lstCoduriFragment.loadListViewCoduriAdapter(true);
	        				}
					   });
				}
	  		}
		}
    }
}
