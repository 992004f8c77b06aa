/*
 * Gets a one-off device location and passes it to the fragment's SendAPVToServer. onPreExecute
 * shows a spinner and registers this listener with the GPS and network providers. doInBackground
 * then polls until a fix arrives, the task is cancelled or the timeout passes. The volatile
 * coordinates are shared state: onLocationChanged writes them on the main thread and the loop
 * reads them. Both onPostExecute and onCancelled remove the updates first and then hand over
 * whatever values were last stored, which are zeros if no fix came.
 */
package ro.belranix.apv.task;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import java.util.Date;

import ro.belranix.apv.R;
import ro.belranix.apv.fragment.MainFragment;

public class GPSLocationTask extends AsyncTask<Void, Void, Void> implements LocationListener {

    /**
     * Receiver of the result; its SendAPVToServer is called once, from onPostExecute or
     * onCancelled.
     */
    private final MainFragment mainActivityFragment;
    private final Context mContext;
    private ProgressDialog progressDialog;
    // set by the location callback on the main thread, read by the background loop
    volatile double longitude;
    volatile double latitude;
    volatile long time;
    private long lStartTime;
    /**
     * Milliseconds, measured from lStartTime. For example, with lStartTime at 1,000,000, the loop
     * stops once the clock passes 1,600,000.
     */
    private static final long lLocationTaskTimeout = 600000;  // 10 minutes

    // flag for GPS status
    boolean isGPSEnabled = false;
    /**
     * Set once a provider has been registered, so that doInBackground never registers the same
     * provider a second time.
     */
    boolean hasLocationUpdatesGPS = false;
    // flag for network status
    boolean isNetworkEnabled = false;
    boolean hasLocationUpdatesNetwork = false;
    // flag for location availability
    boolean canGetLocation = false;

    Location location; // location

    // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0;
    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 0;
    // Declaring a Location Manager
    protected LocationManager locationManager;

    /**
     * Zeros are the starting values because the background loop treats any zero coordinate or time
     * as "no fix yet".
     */
    public GPSLocationTask(Context context, MainFragment fragment) {
        this.mContext = context;
        this.mainActivityFragment = fragment;
        locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        longitude = 0;
        latitude = 0;
        time = 0;
    }

    /**
     * Refreshes both enabled flags as a side effect and returns true if either provider is on; any
     * exception from the manager yields false.
     */
    public boolean canGetLocation() {
        boolean bRet = false;
        try {
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (isGPSEnabled || isNetworkEnabled) {
                bRet = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bRet;
    }

    /**
     * Stop using GPS listener
     * Calling this function will stop using GPS in your app
     * */
    public void stopUsingGPS(){
        if(locationManager != null){
            locationManager.removeUpdates(this);
        }
    }

    /**
     * Builds an alert whose positive button opens the system location-source settings screen
     * through mContext.
     */
    public void showSettingsAlert(final boolean bForceSendRequestOnIgnore) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);

        // Setting Dialog Title
        alertDialog.setTitle(mContext.getResources().getString(R.string.str_locationSettings));

        // Setting Dialog Message
        String alertMsg = mContext.getResources().getString(R.string.str_location_off) + "\n" +
                mContext.getResources().getString(R.string.str_activateLocation);
        alertDialog.setMessage(alertMsg);

        // On pressing Settings button
        alertDialog.setPositiveButton("Setari", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                mContext.startActivity(intent);
            }
        });

        alertDialog.show();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The cancel listener closes the dialog and cancels the task with interruption, which the
        // background loop sees through isCancelled().
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                progressDialog.cancel();
                cancel(true);
            }
        });
        // Must be set here, before doInBackground starts, because the timeout check subtracts it
        // from the current time.
        lStartTime = System.currentTimeMillis();
        String strGettingLocation =
                mContext.getResources().getString(R.string.str_getting_location);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(strGettingLocation);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgress(1);
        progressDialog.show();
        if (locationManager == null)
            locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // A provider is used only if the device has it and it is enabled. With zero minimum time
        // and distance, every fix it produces is delivered.
        if ((locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) &&
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    MIN_TIME_BW_UPDATES,
                    MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
            hasLocationUpdatesGPS = true;
        }
        if ((locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) &&
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    MIN_TIME_BW_UPDATES,
                    MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
            hasLocationUpdatesNetwork = true;
        }
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Void result) {
        // The dialog is closed only if it is still showing. Updates are removed before the handoff
        // so that no later callback can change the values after they are sent.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
        stopUsingGPS();
        mainActivityFragment.SendAPVToServer(latitude, longitude, time);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        stopUsingGPS();
        // Cancellation takes the same handoff path, so the fragment still gets a call, possibly
        // with zeros.
        mainActivityFragment.SendAPVToServer(latitude, longitude, time);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The loop ends on the pass after cancellation, after the timeout, or once all three
        // values are nonzero; until then it keeps checking for providers that have just been
        // enabled.
        boolean isDataSubmitted = false;
        while (!isDataSubmitted) {
            if (isCancelled())
                isDataSubmitted = true;
            if (System.currentTimeMillis() - lStartTime > lLocationTaskTimeout) {
                isDataSubmitted = true;
            }
            // register for providers that became available after the task started; this thread has no
            // Looper, so their updates come on the main thread, as the ones registered in onPreExecute
            if ((!hasLocationUpdatesGPS) && (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES, this, Looper.getMainLooper());
                hasLocationUpdatesGPS = true;
            }
            if ((!hasLocationUpdatesNetwork) && (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES, this, Looper.getMainLooper());
                hasLocationUpdatesNetwork = true;
            }
            // A fix lying exactly on the equator or on the prime meridian has one coordinate equal
            // to 0, so it does not end the loop; only the timeout does.
            if ( (longitude != 0) && (latitude != 0) && (time != 0) )
                isDataSubmitted = true;
        }
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        time = location.getTime();
        Date date = new Date(time);//your time in milliseconds
        String Text = "Locatia curenta: \nLat = "
                + location.getLatitude() + "\nLong = " + location.getLongitude() + "\nData = " + date.toString();
        Toast.makeText(mContext.getApplicationContext(), Text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
