/*
 * Signs a user in by checking username and password against one or more servers over a raw socket,
 * falling back to the last credentials a server accepted. onCreate fills the form from shared
 * preferences and starts attemptLogin at once when autologin is on, a network is available and
 * both fields are filled. attemptLogin validates the fields and runs UserLoginTask, which calls
 * TestValidareUser in the background. onPostExecute either saves credentials and opens
 * MainActivity, or flags a field. TestValidareUser also moves MainActivity.SERVER_IP and
 * SERVERPORT to the server that accepted the user and stores the role name in preferences.
 */
package ro.belranix.apv.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import org.xmlpull.v1.XmlSerializer;

import ro.belranix.apv.R;
import ro.belranix.apv.utils.ApvCryptDecrypt;
import ro.belranix.apv.utils.NetworkStatus;

/**
 * A login screen that offers login via username/password.
 */
public class LoginActivity extends Activity  {

	// Values for username and password at the time of the login attempt.
	private String mUsername;
	private String mPassword;
	
	/**
	 * Holds one "user:password" entry, built in onCreate from the last server-accepted login,
	 * which doInBackground compares against when no server gave a conclusive answer.
	 */
	private String[] HISTORY_CREDENTIALS;
	
	// UI references.
	private EditText mUsernameView;
	private EditText mPasswordView;
	private View mLoginFormView;
	private View mLoginStatusView;
	private TextView mLoginStatusMessageView;

	public static final String EXTRA_USERNAME = "ro.belranix.apv.extra.USERNAME";

	/**
	 * KEY_USERNAME and KEY_PASSWORD prefill the form only while KEY_AUTOLOGIN is true, whereas the
	 * _LOGGED pair always feeds HISTORY_CREDENTIALS; onPostExecute writes all five after a server
	 * success.
	 */
	public static final String KEY_AUTOLOGIN = "ro.belranix.apv.autologin";
	public static final String KEY_USERNAME = "ro.belranix.apv.username";
	public static final String KEY_PASSWORD = "ro.belranix.apv.password";
	public static final String KEY_TRANSPORTATOR = "ro.belranix.apv.transportator";
	public static final String KEY_AGENT_NAME = "ro.belranix.apv.agent";
	public static final String KEY_USERNAME_LOGGED = "ro.belranix.apv.username_logged";
	public static final String KEY_PASSWORD_LOGGED = "ro.belranix.apv.password_logged";
	
	// TestValidareUser's result when no server gave a conclusive answer
	public static final int NO_ANSWER = -3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String strTitleLogin=getResources().getString(R.string.title_activity_login);	
		setTitle(strTitleLogin);
		    
		setContentView(R.layout.activity_login);

		// Set up the login form.
		mUsername = getIntent().getStringExtra(EXTRA_USERNAME);
		mUsernameView = (EditText) findViewById(R.id.email);
		mUsernameView.setText(mUsername);

		mPasswordView = (EditText) findViewById(R.id.password);
		mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int id,
							KeyEvent keyEvent) {
						if (id == R.id.login || id == EditorInfo.IME_NULL) {
							attemptLogin();
							return true;
						}
						return false;
					}
				});

		mLoginFormView = findViewById(R.id.login_form);
		mLoginStatusView = findViewById(R.id.login_status);
		mLoginStatusMessageView = (TextView) findViewById(R.id.login_status_message);

		findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						attemptLogin();
					}
				});
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// A missing key counts as enabled, so the stored username and password are prefilled
		// unless autologin was explicitly turned off.
		boolean bAutoLogin = sharedPrefs.getBoolean(KEY_AUTOLOGIN, true);
		
		String username="";
		String password="";
		
		if (bAutoLogin) {
			username = sharedPrefs.getString(KEY_USERNAME, "");
			password = sharedPrefs.getString(KEY_PASSWORD, "");
		}
		
		String username_logged = sharedPrefs.getString(KEY_USERNAME_LOGGED, "");
		String password_logged = sharedPrefs.getString(KEY_PASSWORD_LOGGED, "");
		
		// With nothing stored the entry is ":", which split(":") turns into an empty array, so the
		// local fallback in doInBackground never matches.
		HISTORY_CREDENTIALS = new String[] {username_logged+":"+password_logged};
		
		if(username.length()>0){
			mUsernameView.setText(username);
		}
		
		if(password.length()>0){
			mPasswordView.setText(password);
		}
		
		NetworkStatus networkStatus =NetworkStatus.getInstance(LoginActivity.this);
		
		// Without a network only the settings prompt is shown and no autologin is attempted; the
		// user must sign in by hand later.
		if(!networkStatus.isNetworkAvailable())
			networkStatus.showSettingsAlert();
		else if(username.length()>0&&password.length()>0){
			attemptLogin();
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}

	/**
	 * Attempts to sign in the account specified by the login form.
	 * If there are form errors (missing fields, short password), the
	 * errors are presented and no actual login attempt is made.
	 */
	public void attemptLogin() {
		// A non-null task means a login is already in flight, so repeated taps or IME actions are
		// ignored until onPostExecute or onCancelled clears mAuthTask.
		if (mAuthTask != null) {
			return;
		}

		// Reset errors.
		mUsernameView.setError(null);
		mPasswordView.setError(null);

		// Store values at the time of the login attempt.
		mUsername = mUsernameView.getText().toString();
		mPassword = mPasswordView.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// Check for a valid password.
		if (TextUtils.isEmpty(mPassword)) {
			mPasswordView.setError(getString(R.string.error_field_required));
			focusView = mPasswordView;
			cancel = true;
		} else if (mPassword.length() < 3) {
			mPasswordView.setError(getString(R.string.error_invalid_password));
			focusView = mPasswordView;
			cancel = true;
		}

		// Check for a valid username.
		if (TextUtils.isEmpty(mUsername)) {
			mUsernameView.setError(getString(R.string.error_field_required));
			focusView = mUsernameView;
			cancel = true;
		}
		

		if (cancel) {
			// There was an error; don't attempt login and focus the first form
			// field with an error.
			focusView.requestFocus();
		} else {
			// Show a progress spinner, and kick off a background task to
			// perform the user login attempt.
			mLoginStatusMessageView.setText(R.string.login_progress_signing_in);
			showProgress(true);
			mAuthTask = new UserLoginTask(this);
			mAuthTask.execute((Void) null);
		}
	}
	
	/**
	 * Returns the server's verdict: the positive user id on success, 0 for a wrong password or a
	 * non-positive id, -1 for an unknown user, -2 for no rights. It returns NO_ANSWER when the XML
	 * cannot be built or no server answered in a recognised way. When bWriteToPreferences is true,
	 * a success also stores the transport company or agent name.
	 */
	public static int TestValidareUser(String strVersionName,String strUsername, String strPassword, Context ctx, boolean bWriteToPreferences) {
		int retVal = NO_ANSWER;
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		
		try {		    
			serializer.setOutput(writer);
			
			serializer.startTag("", "SUMAL");
			serializer.startTag("", "VALIDARE_USER"); 
			
			serializer.startTag("", "USER");
			serializer.text(strUsername);
			serializer.endTag("", "USER");

			serializer.startTag("", "PSW");
			serializer.text(strPassword);
			serializer.endTag("", "PSW");

			serializer.startTag("", "TIPAPP");
			serializer.text("1");
			serializer.endTag("", "TIPAPP");
			
			serializer.startTag("", "OS");
			serializer.text("Android");
			serializer.endTag("", "OS");
			
			serializer.startTag("", "VERSAPP");
			serializer.text(strVersionName);
			serializer.endTag("", "VERSAPP");

			serializer.endTag("", "VALIDARE_USER");		
			serializer.endTag("", "SUMAL");
			serializer.endDocument();
		}catch(Exception e){
			return retVal;
		}
		
		// The same encrypted text, ended by two CRLF pairs, is sent to every server tried below,
		// so it is built only once.
		String txtcrypt=ApvCryptDecrypt.Encrypt(writer.toString())+"\r\n\r\n";
		
		// Try the current server first if it is the default one; a conclusive answer ends the check.
		if(MainActivity.SERVER_IPS[0].compareToIgnoreCase(MainActivity.SERVER_IP)==0&&
			MainActivity.SERVER_PORTS[0]==MainActivity.SERVERPORT) {
			
			try{
				final int timeout = 30000;
				final int connection_timeout = 10000;
				
				byte[] buffercmd = new byte[8192];
				Socket socket = new Socket();
				
				SocketAddress sockaddr = new InetSocketAddress(MainActivity.SERVER_IP, MainActivity.SERVERPORT);
				socket.connect(sockaddr,connection_timeout);
				
				socket.setSoTimeout(timeout);
				OutputStream os = socket.getOutputStream();
				InputStream is = socket.getInputStream();
				
				os.write(txtcrypt.getBytes());
				os.flush();
				// the answer may come in several pieces: read until the server ends it
				int nRead = 0, nCount;
				while(nRead<buffercmd.length&&(nCount=is.read(buffercmd, nRead, buffercmd.length-nRead))!=-1)
					nRead += nCount;

				os.close();
				socket.close();
				
				String txtresponse="";
				// Bytes become chars one by one up to the first zero byte. The buffer starts
				// zeroed, so this stops where the received data ends, and an answer filling all
				// 8192 bytes is used whole.
				for(int ind=0;ind<buffercmd.length;ind++){
					if(buffercmd[ind]==0)
						break;
					txtresponse +=(char)buffercmd[ind];
				}

				txtresponse=ApvCryptDecrypt.Decrypt(txtresponse);
				Log.i("LoginResponse", String.format("Server %s:%d : %s",MainActivity.SERVER_IP,MainActivity.SERVERPORT,txtresponse));
				
				// An IDUSER element decides the outcome: a positive id is success, and any other
				// number, e.g. <IDUSER>0</IDUSER>, returns 0 like a wrong password. A non-numeric
				// value throws in parseInt, is caught below, and leads on to the server loop.
				if(txtresponse.indexOf("<IDUSER>")!=-1&&txtresponse.indexOf("</IDUSER>")!=-1){
						retVal = Integer.parseInt(txtresponse.substring(txtresponse.indexOf("<IDUSER>")+"<IDUSER>".length(), txtresponse.indexOf("</IDUSER>")));
						if(retVal>0){
							// Autentificare cu succes!!!
							if(txtresponse.indexOf("<TRANSPNUME>")!=-1&&txtresponse.indexOf("</TRANSPNUME>")!=-1){
								// e transportator
								if(bWriteToPreferences){
									SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
									String strFirmaTransportator = txtresponse.substring(txtresponse.indexOf("<TRANSPNUME>")+"<TRANSPNUME>".length(), txtresponse.indexOf("</TRANSPNUME>"));
									strFirmaTransportator = strFirmaTransportator.replace("&amp;", "&");
									SharedPreferences.Editor prefseditor = sharedPrefs.edit();
									prefseditor.putString(KEY_TRANSPORTATOR, strFirmaTransportator);
									prefseditor.remove(KEY_AGENT_NAME);
									prefseditor.commit();
								}
							}else if(txtresponse.indexOf("<AGENTNUME>")!=-1&&txtresponse.indexOf("</AGENTNUME>")!=-1){
								if(bWriteToPreferences) {
								//	e agent
									SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
									
									String strAgentName = txtresponse.substring(txtresponse.indexOf("<AGENTNUME>")+"<AGENTNUME>".length(), txtresponse.indexOf("</AGENTNUME>"));
									strAgentName = strAgentName.replace("&amp;","&");
									
									
									SharedPreferences.Editor prefseditor = sharedPrefs.edit();
									prefseditor.putString(KEY_AGENT_NAME, strAgentName);
									prefseditor.remove(KEY_TRANSPORTATOR);
									prefseditor.commit();
								}
							}
							return retVal;
						}
						return 0;
				}
				else if(txtresponse.indexOf("UTILIZATOR INEXISTENT !")!=-1) return -1;
				else if(txtresponse.indexOf("PAROLA INCORECTA !")!=-1) return 0;
				else if(txtresponse.indexOf("NU AVETI DREPTURI !")!=-1) return -2;
		
			}catch(Exception e){
				// Any failure here, such as connect, timeout, decrypt or parse, is only logged,
				// and then every entry of SERVER_IPS is tried, index 0 included.
				e.printStackTrace();
				Log.e("TestSrv Autentificare esuata", String.format("Server %s:%d: %s",MainActivity.SERVER_IP,MainActivity.SERVERPORT,e.getMessage()));
			}
		}
		
		// Reached when the current server is not the default one or gave no conclusive answer.
		// Servers are tried in array order and the first recognised answer breaks the loop; an
		// unrecognised reply or an exception leaves retVal unchanged and moves on to the next
		// server.
		for(int indSrv=0;indSrv<MainActivity.SERVER_IPS.length;indSrv++){
			try{
				final int timeout = 30000;
				final int connection_timeout = 10000;
				
				byte[] buffercmd = new byte[8192];
				Socket socket = new Socket();
				
				SocketAddress sockaddr = new InetSocketAddress(MainActivity.SERVER_IPS[indSrv], MainActivity.SERVER_PORTS[indSrv]);
				socket.connect(sockaddr,connection_timeout);
				
				socket.setSoTimeout(timeout);
				OutputStream os = socket.getOutputStream();
				InputStream is = socket.getInputStream();
				
				os.write(txtcrypt.getBytes());
				os.flush();
				// the answer may come in several pieces: read until the server ends it
				int nRead = 0, nCount;
				while(nRead<buffercmd.length&&(nCount=is.read(buffercmd, nRead, buffercmd.length-nRead))!=-1)
					nRead += nCount;

				os.close();
				socket.close();
				
				String txtresponse="";
				for(int ind=0;ind<buffercmd.length;ind++){
					if(buffercmd[ind]==0)
						break;
					txtresponse +=(char)buffercmd[ind];
				}

				txtresponse=ApvCryptDecrypt.Decrypt(txtresponse);
				Log.i("LoginResponse", String.format("Server %s:%d : %s",MainActivity.SERVER_IPS[indSrv],MainActivity.SERVER_PORTS[indSrv],txtresponse));
				
				if(txtresponse.indexOf("<IDUSER>")!=-1&&txtresponse.indexOf("</IDUSER>")!=-1){
						retVal = Integer.parseInt(txtresponse.substring(txtresponse.indexOf("<IDUSER>")+"<IDUSER>".length(), txtresponse.indexOf("</IDUSER>")));
						if(retVal>0){
							// Only a success moves the shared current server. For example, success
							// at index 1 sets SERVER_IP and SERVERPORT to SERVER_IPS[1] and
							// SERVER_PORTS[1], which the first-server check above reads on the
							// next call.
							MainActivity.SERVER_IP = MainActivity.SERVER_IPS[indSrv];
							MainActivity.SERVERPORT = MainActivity.SERVER_PORTS[indSrv];
							// Autentificare cu succes!!!
							if(txtresponse.indexOf("<TRANSPNUME>")!=-1&&txtresponse.indexOf("</TRANSPNUME>")!=-1){
								// e transportator
								if(bWriteToPreferences){
									SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
									String strFirmaTransportator = txtresponse.substring(txtresponse.indexOf("<TRANSPNUME>")+"<TRANSPNUME>".length(), txtresponse.indexOf("</TRANSPNUME>"));
									strFirmaTransportator = strFirmaTransportator.replace("&amp;", "&");
									SharedPreferences.Editor prefseditor = sharedPrefs.edit();
									prefseditor.putString(KEY_TRANSPORTATOR, strFirmaTransportator);
									prefseditor.remove(KEY_AGENT_NAME);
									prefseditor.commit();
								}
							}else if(txtresponse.indexOf("<AGENTNUME>")!=-1&&txtresponse.indexOf("</AGENTNUME>")!=-1){
								if(bWriteToPreferences) {
								//	e agent
									SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
									
									String strAgentName = txtresponse.substring(txtresponse.indexOf("<AGENTNUME>")+"<AGENTNUME>".length(), txtresponse.indexOf("</AGENTNUME>"));
									strAgentName = strAgentName.replace("&amp;","&");
									
									
									SharedPreferences.Editor prefseditor = sharedPrefs.edit();
									prefseditor.putString(KEY_AGENT_NAME, strAgentName);
									prefseditor.remove(KEY_TRANSPORTATOR);
									prefseditor.commit();
								}
							}
							break;
						}
						// An IDUSER of zero or below counts as a wrong password, and no further
						// servers are asked.
						retVal=0;
						break;
				}
				else if(txtresponse.indexOf("UTILIZATOR INEXISTENT !")!=-1) { retVal=-1; break;}
				else if(txtresponse.indexOf("PAROLA INCORECTA !")!=-1) { retVal=0; break;}
				else if(txtresponse.indexOf("NU AVETI DREPTURI !")!=-1) { retVal=-2; break;}
		
			}catch(Exception e){
				e.printStackTrace();
				Log.e("TestSrv Autentificare esuata", String.format("Server %s:%d : %s",MainActivity.SERVER_IPS[indSrv],MainActivity.SERVER_PORTS[indSrv],e.getMessage()));
			}
		}
		// Still NO_ANSWER when every server failed or none gave a recognised reply.
		return retVal;
	}
	
	
	
	/**
	 * Represents an asynchronous login task used to authenticate
	 * the user.
	 */
	
	private UserLoginTask mAuthTask = null;
	
	/**
	 * Runs TestValidareUser off the UI thread and turns its code into UI changes; attemptLogin
	 * ensures only one instance runs at a time through mAuthTask.
	 */
	public class UserLoginTask extends AsyncTask<Void, Void, Integer> {
		
		/**
		 * The activity passed by attemptLogin, used for preferences and to start MainActivity.
		 */
		private Context context;
		
		public UserLoginTask(Context ctx){
			context=ctx;
		}
	
		@Override
		protected Integer doInBackground(Void... params) {
			// Stays 0 unless a server answers, so the local fallback reports a wrong password when
			// the name matches but the password does not.
			int retValue=0;
			try {
				NetworkStatus networkStatus =NetworkStatus.getInstance(LoginActivity.this);
				// When offline, the task only waits two seconds and then goes straight to the
				// local credential check, without contacting any server.
				if(!networkStatus.isNetworkAvailable()) 
					Thread.sleep(2000);
				else{
					try{
						PackageInfo pinfo = getPackageManager().getPackageInfo( getPackageName(), 0);
						
						String versionName = pinfo.versionName;
						retValue=TestValidareUser(versionName,mUsername, mPassword,context,true);
						// a server's answer, refusal included, is not overridden by the local credentials
						if(retValue!=NO_ANSWER) return retValue;
						// NO_ANSWER (-3) is reset to 0 because onPostExecute has no branch for -3;
						// a non-matching local check then shows the wrong-password error instead
						// of nothing.
						retValue=0;
					}catch(Exception e){
						e.printStackTrace();
						Log.e("Autentificare:", e.getMessage());
					}	
				}
				
			
				// Local fallback: a stored name that matches returns 1 on an equal password and
				// otherwise keeps retValue. For example, with history "u1:pw1", input u1/pw1 gives
				// 1, u1/x gives 0, and u2/pw1 falls through to the final return with 0.
				for (String credential : HISTORY_CREDENTIALS) {
					String[] pieces = credential.split(":");
					if (pieces.length > 1) {
						if (pieces[0].equals(mUsername)) {
							// Account known locally, return 1 if the password matches.
							return pieces[1].equals(mPassword) ? 1 : retValue;
						}
					}
				}
			} catch (InterruptedException e) {
				// An interrupted offline wait counts as a wrong password.
				return 0;
			}
	
			return retValue;
		}
	
		@Override
		protected void onPostExecute(final Integer success) {
			// This is cleared first so that a later attemptLogin is accepted once this result has
			// been handled.
			mAuthTask = null;
			showProgress(false);
	
			// 1 is the value the local fallback returns, so only other positive values store the
			// credentials and turn autologin back on.
			if (success>0) {
				if(success!=1){ // succes de la server, nu din cache
					SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor prefseditor = sharedPrefs.edit();
					prefseditor.putString(LoginActivity.KEY_USERNAME, mUsername);
					prefseditor.putString(LoginActivity.KEY_PASSWORD, mPassword);
					prefseditor.putString(LoginActivity.KEY_USERNAME_LOGGED, mUsername);
					prefseditor.putString(LoginActivity.KEY_PASSWORD_LOGGED, mPassword);
					prefseditor.putBoolean(LoginActivity.KEY_AUTOLOGIN, true);
					
					prefseditor.commit();
				}
				
				// The login screen is finished before MainActivity starts, so Back from
				// MainActivity does not return here.
				finish();
				Intent myIntent = new Intent(context, MainActivity.class);
				context.startActivity(myIntent);
			} else {
				// Each failure code selects the field to flag: 0 marks the password, while -1 and
				// -2 mark the username with different messages.
				if(success==0) {
					mPasswordView.setError(getString(R.string.error_incorrect_password));
					mPasswordView.requestFocus();
				}
				else if(success==-1) {
					mUsernameView.setError(getString(R.string.error_invalid_email));
					mUsernameView.requestFocus();
				}
				else if(success==-2) {
					mUsernameView.setError(getString(R.string.error_user_no_rights));
					mUsernameView.requestFocus();
				}
			}
		}	
		@Override
		protected void onCancelled() {
			// Cancellation resets the same state as completion, but shows no error.
			mAuthTask = null;
			showProgress(false);
		}
	}

	/**
	 * Shows the progress UI and hides the login form.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		// Above Honeycomb MR2 the ViewPropertyAnimator APIs are used to
		// fade-in the progress spinner.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			// Both views are made visible before fading so the one being shown can animate in.
			// Each end listener then sets GONE on the view that faded out, so it no longer takes
			// space or input.
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

			mLoginStatusView.setVisibility(View.VISIBLE);
			mLoginStatusView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0)
					.setListener(new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(Animator animation) {
									mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
								}
							});

			mLoginFormView.setVisibility(View.VISIBLE);
			mLoginFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1)
					.setListener(new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(Animator animation) {
									mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
								}
							});
		} else {
			// Otherwise simply show and hide the relevant UI components.
			mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
			mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}
	
}
