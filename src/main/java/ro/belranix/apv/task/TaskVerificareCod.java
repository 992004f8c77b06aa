/*
 * Sends a request string over a plain TCP socket on a background thread and decodes the reply with
 * ApvCryptDecrypt.Decrypt. If the first attempt fails, it retries once against a verification
 * server chosen by the first digit of the code. Before connecting it calls
 * LoginActivity.TestValidareUser with the stored credentials and the app version. It reads the
 * server settings from MainActivity static fields (SERVER_IP, SERVER_IPS, SERVER_PORTS,
 * nExtraRT1). onPostExecute then either shows an error in the VerificareFragment or parses the
 * SUMAL XML element into an APVInfo and shows it.
 */
package ro.belranix.apv.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ro.belranix.apv.R;
import ro.belranix.apv.activity.LoginActivity;
import ro.belranix.apv.activity.MainActivity;
import ro.belranix.apv.activity.VerificareActivity;
import ro.belranix.apv.fragment.VerificareFragment;
import ro.belranix.apv.model.APVInfo;
import ro.belranix.apv.utils.ApvCryptDecrypt;
import ro.belranix.apv.utils.XMLParser;

public class TaskVerificareCod extends AsyncTask<String, String, String>
{
	/**
	 * Used for preferences and package info; results reach the screen only when this is a
	 * VerificareActivity.
	 */
	private Context mContext;
	/**
	 * Its first character, '1', '2' or '3', picks the retry server, so it must be non-empty
	 * whenever the retry condition is reached.
	 */
	private String sCodVerificare;
	/**
	 * XML tag names read from the decrypted reply: the root SUMAL and its child values.
	 */
	private static final String KEY_SUMAL= "SUMAL";
    private static final String KEY_AVS = "AVS";
    private static final String KEY_AVN = "AVN";
    private static final String KEY_DATA= "DATA";
    private static final String KEY_VTOTAL= "VT";
    
	public TaskVerificareCod(Context context, String sCodVerificareCod) {
		super();
		this.mContext=context;
		this.sCodVerificare= sCodVerificareCod;
	}

	@Override
	protected String doInBackground(String... message) 
	{
		String messageReceived="";
 
	    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
	    String sUsername=sharedPrefs.getString(LoginActivity.KEY_USERNAME, "");
	    String sPassword=sharedPrefs.getString(LoginActivity.KEY_PASSWORD, "");
	    
	    // Stays empty if the package lookup fails, and the login check is still called.
	    String myVersionName="";
		try {
			myVersionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
	    
	    // Runs synchronously before the request; its return value is not used here.
	    LoginActivity.TestValidareUser(myVersionName, sUsername, sPassword, mContext,false);
		
	    try {
			// Only the first argument passed to execute() is sent.
			String Message = message[0];
			
			// A blank line (CRLF CRLF) is appended to end the request.
			Message += "\r\n\r\n";
			byte[] buffer= new byte[8192];
			Socket socketSrv= new Socket();
			// The connect timeout is 10 s and the read timeout 30 s; a timeout throws and is
			// turned into an "Exception: " string below.
			socketSrv.connect(new InetSocketAddress(MainActivity.SERVER_IP, MainActivity.SERVERPORT), 10000);
			socketSrv.setSoTimeout(30000);
			OutputStream outputStream= socketSrv.getOutputStream();
			InputStream inputStream = socketSrv.getInputStream();
			
			outputStream.write(Message.getBytes());
			outputStream.flush();
			
			// raspunsul poate veni in mai multe bucati: se citeste pana il inchide serverul
			int nRead=0, nCount;
			// Reads until the server closes the stream or 8192 bytes are filled; e.g. a 3000-byte
			// reply followed by close leaves nRead=3000, and any bytes beyond 8192 are not read.
			while (nRead<buffer.length&&(nCount=inputStream.read(buffer, nRead, buffer.length-nRead))!=-1)
				nRead+=nCount;
			
			outputStream.close();
			socketSrv.close();
			
			// Copying stops at the first zero byte, so the zero-initialised unused tail of the
			// buffer is dropped.
			for (int i=0;i<buffer.length;++i) {
				if (buffer[i]==0x00)
					break;
				messageReceived += (char)buffer[i];	
			}  
			
			messageReceived=ApvCryptDecrypt.Decrypt(messageReceived);
			
		} catch (Exception e) {
			// This prefix is what the retry condition and onPostExecute test for.
			messageReceived="Exception: " + e.getMessage();
		}
	  
    //Daca este eroare de tip Exception/Eroarea incepe cu <EROARE> - reincearca cu serverul de verificare 
    if (MainActivity.SERVER_IPS.length==7&&(messageReceived.startsWith("Exception: ")||messageReceived.startsWith("<EROARE>")||messageReceived.indexOf("SUMAL")==-1)) 
    	if (((sCodVerificare.charAt(0)=='1')&&(MainActivity.SERVER_IP.compareTo(MainActivity.SERVER_IPS[4]))!=0)||
    			((sCodVerificare.charAt(0)=='2')&&(MainActivity.SERVER_IP.compareTo(MainActivity.SERVER_IPS[5]))!=0)||
    			((sCodVerificare.charAt(0)=='3')&&(MainActivity.SERVER_IP.compareTo(MainActivity.SERVER_IPS[6]))!=0))  {
			// Reached only when SERVER_IPS has seven entries, the first attempt failed or lacked
			// SUMAL, and SERVER_IP is not already the server for the code's prefix
			// ('1'→SERVER_IPS[4], '2'→[5], '3'→[6]); e.g. prefix '2' gives nServerID=1, and the
			// host becomes SERVER_IPS[1+nExtraRT1].
			int nServerID = Integer.parseInt(sCodVerificare.substring(0,1))-1;
			try {
					//Reincearca cu serverul de verificare
					  messageReceived="";
				  
					  String Message = message[0];
					  
					  Message += "\r\n\r\n";
					  byte[] buffer= new byte[8192];
					  Socket socketSrv= new Socket();
					  // The port comes from SERVER_PORTS at the same index as the host.
					  socketSrv.connect(new InetSocketAddress(MainActivity.SERVER_IPS[nServerID+MainActivity.nExtraRT1], MainActivity.SERVER_PORTS[nServerID+MainActivity.nExtraRT1]), 10000);
					  socketSrv.setSoTimeout(30000);
					  OutputStream outputStream= socketSrv.getOutputStream();
					  InputStream inputStream = socketSrv.getInputStream();
					  
					  outputStream.write(Message.getBytes());
					  outputStream.flush();
					  
					  int nRead=0, nCount;
					  while (nRead<buffer.length&&(nCount=inputStream.read(buffer, nRead, buffer.length-nRead))!=-1)
						  nRead+=nCount;
					  
					  outputStream.close();
					  socketSrv.close();
					  
					  for (int i=0;i<buffer.length;++i) {
						if (buffer[i]==0x00)
							break;
						messageReceived += (char)buffer[i];	
					  }  
					  
				      messageReceived=ApvCryptDecrypt.Decrypt(messageReceived); 	
				      
			} catch (Exception e) {
					// Any retry failure becomes this fixed text, which has no SUMAL and so is
					// shown as an error.
					messageReceived="Nu se poate verifica acest cod.";
			}
	    }
	    return messageReceived;
	}

	protected void onPreExecute() {  
		super.onPreExecute();  
	}

	/**
	 * Runs on the UI thread, so runOnUiThread below executes its Runnable immediately.
	 */
	protected void onPostExecute(final String result) {   
		super.onPostExecute(result);
		
		// This is the same test as the retry condition: any reply without "SUMAL" counts as an
		// error.
		if (result.startsWith("Exception: ")||result.startsWith("<EROARE>")||result.indexOf("SUMAL")==-1) {
			//Daca eroarea este intre <EROARE> si </EROARE> pastreaza doar textul dintre ele
			String strErr = result;
			String strErrMsg;
			
			if (result.startsWith("<EROARE>")&&result.indexOf("</EROARE>")!=-1) {
			    // Keeps only the inner text; e.g. "<EROARE>abc</EROARE>" becomes "abc".
			    strErr = result.substring("<EROARE>".length(), result.indexOf("</EROARE>"));
			}
			  
			// Assigned only once, so the anonymous Runnable can capture it.
			strErrMsg=strErr;

			if (mContext instanceof VerificareActivity) {
				((VerificareActivity)mContext).runOnUiThread(new Runnable() {
					public void run() {
                		VerificareFragment verificareFragment = (VerificareFragment)((VerificareActivity)mContext).getSupportFragmentManager().findFragmentById(R.id.container);
                		if (verificareFragment==null) return;
                        // Network and socket failures are passed with the "TIME" tag;
                        // server-reported errors are passed with an empty tag.
                        if (strErrMsg.startsWith("Exception: ")) verificareFragment.ShowError(strErrMsg,"TIME");
                        else
    					   verificareFragment.ShowError(strErrMsg,"");  				
                	}
                });
			}
		}
		else {
			//decodificare raspuns server pentru cod validat
			String  strSerieAviz="-";
            String  strNrAviz="-";
            String  strDataCod="-";
            String  strVolTotal="-";
            
        	//Parsare XML ...
    		XMLParser parserAPV = new XMLParser();
    		Document doc = parserAPV.getDomElement(result);

    		NodeList nl = doc.getElementsByTagName(KEY_SUMAL);
    			// The four fields are filled only when exactly one SUMAL element exists; otherwise
    			// they keep "-".
    			if (nl.getLength()==1) {
    				 Element rootElem = (Element)nl.item(0);
                    
    				 strSerieAviz= parserAPV.getValue(rootElem, KEY_AVS); 
    				 strNrAviz= parserAPV.getValue(rootElem, KEY_AVN); 
    				 strDataCod= parserAPV.getValue(rootElem, KEY_DATA);
    				 strVolTotal= parserAPV.getValue(rootElem, KEY_VTOTAL);	
    			}
    			
				final APVInfo apvInfo = new APVInfo(strSerieAviz,strNrAviz,strDataCod,strVolTotal);
				
	            if (mContext instanceof VerificareActivity) {
            		   ((VerificareActivity)mContext).runOnUiThread(new Runnable() {
    				        public void run() {
                                  VerificareFragment verificareFragment = (VerificareFragment)((VerificareActivity)mContext).getSupportFragmentManager().findFragmentById(R.id.container);
                                  if (verificareFragment!=null) {
                                      verificareFragment.ShowApvInfo(apvInfo);
                                  }
    				      }
    				   });

            	}
		}     
	        
	 } 
}
