/*
 * Lets the user check a code typed into one field. A code without 'Y' is decoded on the device as
 * remaining offline time and shown as HH:mm:ss. A code with 'Y' has its prefix before the 'Y'
 * checked as hex, then is sent with the stored username and password as an encrypted XML request
 * through TaskVerificareCod. Results are shown through ShowApvInfo or ShowError, which switch
 * between the info scroll view and the error panel.
 */
package ro.belranix.apv.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

import ro.belranix.apv.R;
import ro.belranix.apv.activity.LoginActivity;
import ro.belranix.apv.activity.MainActivity;
import ro.belranix.apv.model.APVInfo;
import ro.belranix.apv.task.TaskVerificareCod;
import ro.belranix.apv.utils.ApvCryptDecrypt;

public class VerificareFragment extends Fragment {

	private Button buttonVerifica;
	private EditText editCodOnline;
	private TextView avInfoAgentView;
	
	public VerificareFragment() {
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_verificare,
				container, false);
		

        buttonVerifica = (Button) rootView.findViewById(R.id.buttonVerificaCod);
        editCodOnline = (EditText) rootView.findViewById(R.id.editCodOnline);
        
        avInfoAgentView = (TextView) rootView.findViewById(R.id.tvAgent);
        
        // Nume agent
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Defaults to "", so the agent label is hidden when no name is stored.
		String sNumeAgent = prefs.getString(LoginActivity.KEY_AGENT_NAME, "");
		if( sNumeAgent != null && sNumeAgent.length() > 0 ){
			avInfoAgentView.setVisibility(View.VISIBLE);
			avInfoAgentView.setText(sNumeAgent);
		}
		else
			avInfoAgentView.setVisibility(View.GONE);

        buttonVerifica.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            	// Doar daca s-a introdus un cod
            	if( editCodOnline.getText().length() != 0 ){
	            	// Codes without 'Y' are offline codes and are decoded here with no network
	            	// request.
	            	if( !editCodOnline.getText().toString().contains("Y") ){
	            		// Calculam timpul ramas al codului in format HH:mm:ss
	            		String sTimpRamasCodOffline = "";
	            		int nTimpRamas = 0;
						try {
							sTimpRamasCodOffline = editCodOnline.getText().toString();
							// With fewer than 3 characters, the substring below would have an end
							// index before its start; 3 characters give an empty string, which
							// parseInt rejects.
							if( sTimpRamasCodOffline.length() < 3 )
								throw new NumberFormatException();
							// Drops the first character and the last two. Trace: "0145A900" gives
							// "145A9", which is 83369; reversed this is "96338", and 99999 - 96338
							// = 3661 seconds, shown as 01:01:01.
							String hexSecDec = sTimpRamasCodOffline.substring(1, sTimpRamasCodOffline.length() - 2 );
							

							// Conversie hex to decimal number
							int decimal = Integer.parseInt(hexSecDec, 16);

							//Inversare hex string si conversie secunde ramase 
							nTimpRamas = (99999 - Integer.parseInt(new StringBuffer(Integer.toString(decimal)).reverse().toString()));
							
							// Calculam numarul de ore, numar de minute si numar de secunde.
							final int nOre = nTimpRamas/3600;
							final int nMinute = (nTimpRamas - 3600*nOre) / 60;
							final int nSecunde = (nTimpRamas - 3600*nOre - 60*nMinute);
							
							// Rejects results outside 0 to 23:59:59; a reversed value above 99999
							// makes the time negative. Reversing also drops trailing zeros, so 100
							// reverses to 1.
							if( nTimpRamas < 0 || nOre > 23 || nMinute > 59 || nSecunde > 59 )
								throw new NumberFormatException();
							
							sTimpRamasCodOffline = String.format("%02d:%02d:%02d", nOre,nMinute,nSecunde);
							// A valid offline result reuses the error panel, with the time on the
							// info line.
							ShowError("Cod offline.", sTimpRamasCodOffline);
						} catch (NumberFormatException e) {
							ShowError("Codul offline introdus invalid", "");
						}
	            		
						MainActivity.hideSoftKeyboard(getActivity());

	            	}else{
	            	
		            	// Verificare cod valid
		        		try {
		        			String hexStr = editCodOnline.getText().toString();
		        			// Only validates: the hex prefix before the first 'Y' must parse as an
		        			// int. An empty prefix, a non-hex character or a value beyond int
		        			// range counts as invalid. The parsed value is discarded.
		        			Integer.parseInt(hexStr.substring(0,hexStr.indexOf('Y')), 16);
		        		} catch (NumberFormatException e) {
		        			ShowError("Codul introdus este invalid","");
		        			MainActivity.hideSoftKeyboard(getActivity());
		        			return;
		        		}
			        			
		            	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		        		// Missing credentials are sent as empty strings.
		        		String sUsername = settings.getString(LoginActivity.KEY_USERNAME, "");
		        		String sPassword = settings.getString(LoginActivity.KEY_PASSWORD, "");
		        		
		        		// Builds <SUMALAGENTVERIFICARE> with the code and a VALIDARE_USER block
		        		// (USER, PSW, TIPAPP=1).
		        		XmlSerializer serializer = Xml.newSerializer();
		        		StringWriter writer = new StringWriter();
		        		try {
		        			serializer.setOutput(writer);
		        			serializer.startTag("","SUMALAGENTVERIFICARE");
		        				serializer.startTag("", "COD" );
		        					serializer.text(editCodOnline.getText().toString());
		        				serializer.endTag("", "COD" );
		        				serializer.startTag("", "VALIDARE_USER" );
		        					serializer.startTag("", "USER" );
		        						serializer.text(sUsername);
		        					serializer.endTag("", "USER" );
		        					serializer.startTag("", "PSW" );
		        						serializer.text(sPassword);
		        					serializer.endTag("", "PSW" );
		        					serializer.startTag("", "TIPAPP" );
		        						serializer.text("1");
		        					serializer.endTag("", "TIPAPP" );
		        				serializer.endTag("", "VALIDARE_USER" );
		        			serializer.endTag("","SUMALAGENTVERIFICARE");
		        			serializer.endDocument();
		        		} catch (Exception e) {
		        			// A serializer failure is rethrown unchecked, so it escapes the click
		        			// handler.
		        			throw new RuntimeException(e);
		        		}
		

		    			// Ascundere tastatura
		    			MainActivity.hideSoftKeyboard(getActivity());
		    			
		            	TaskVerificareCod task = new TaskVerificareCod(getActivity(), editCodOnline.getText().toString());
		    			// The task receives the raw typed code, and the encrypted XML is its
		    			// execute argument.
		    			task.execute(ApvCryptDecrypt.Encrypt(writer.toString()));
	            	}
            	}
            }
        });

		return rootView;
	}
	
	/**
	 * Requires the fragment's view to exist, since every lookup goes through getView(). It shows
	 * the info panel and hides the error panel.
	 */
	public void ShowApvInfo(APVInfo apvInfo){
		ScrollView svApvInfo = (ScrollView) getView().findViewById(R.id.scrollViewInfo);
		LinearLayout lnError = (LinearLayout) getView().findViewById(R.id.lnError);
		TextView tvSerieAviz = (TextView) getView().findViewById(R.id.tv_serieAviz_APV);
		TextView tvNrAviz = (TextView) getView().findViewById(R.id.tv_nrAviz_APV);
		TextView tvDataCod = (TextView) getView().findViewById(R.id.tv_dataCod_APV);
		TextView tvVolTotal = (TextView) getView().findViewById(R.id.tv_volTotal_APV);

		svApvInfo.setVisibility(View.VISIBLE);
		lnError.setVisibility(View.GONE);
		tvSerieAviz.setText(apvInfo.getsSerie());
		tvNrAviz.setText(apvInfo.getsNr());
		tvDataCod.setText(apvInfo.getsData());
		tvVolTotal.setText(apvInfo.getsVolTotal());
	}
	
	public void ShowError(String strErr, String strInfo){
		ScrollView svApvInfo = (ScrollView) getView().findViewById(R.id.scrollViewInfo);
		LinearLayout lnError = (LinearLayout) getView().findViewById(R.id.lnError);
		svApvInfo.setVisibility(View.GONE);
		lnError.setVisibility(View.VISIBLE);
		TextView tvError = (TextView) getView().findViewById(R.id.tvError);
		tvError.setText(strErr);
		TextView tvInfo = (TextView) getView().findViewById(R.id.tvInfo);
		// The info line is shown only when strInfo is non-empty; a null strInfo would throw here.
		tvInfo.setVisibility(strInfo.length() > 0 ? View.VISIBLE : View.GONE);
		tvInfo.setText(strInfo);
	}

}
