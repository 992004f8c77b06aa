/*
 * Wraps a Context to report whether a connected network is active, and to offer a dialog that
 * opens the wireless settings. getInstance builds a new wrapper on every call, so callers share no
 * state.
 */
package ro.belranix.apv.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import ro.belranix.apv.R;

public class NetworkStatus {

	private final Context mContext;

	private NetworkStatus(Context context) {
		mContext = context;
	}

	public static NetworkStatus getInstance(Context context) {
		return new NetworkStatus(context);
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network the manager returns null, which counts as offline, just like a
		// network that exists but is not connected.
		return info != null && info.isConnected();
	}

	public void showSettingsAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
		alertDialog.setTitle(mContext.getResources().getString(R.string.str_networkSettings));
		alertDialog.setMessage(mContext.getResources().getString(R.string.str_network_off));
		alertDialog.setPositiveButton("Setari", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// This is the dialog's only button, so dismissing the dialog any other way closes
				// it without opening the settings.
				mContext.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
			}
		});
		alertDialog.show();
	}
}
