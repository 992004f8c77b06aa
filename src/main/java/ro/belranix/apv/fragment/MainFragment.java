/*
 * Drives the form for entering one timber transport: the transport type, documents, vehicle,
 * unloading point, and a list of species and assortment quantities, which it then packages and
 * hands to SendDataToServerTask. onCreateView binds the views, loads two asset XML lists into
 * spinners, chooses agent or carrier mode from stored preferences, and wires the listeners. When
 * the activity supplies a transport to correct, the form is pre-filled and a countdown limits how
 * long the correction can be sent. Sending is gated twice by ValidateInput, first when the
 * confirmation checkbox is ticked and again on the send button. SendAPVToServer is public and
 * receives GPS coordinates and a time, and GPSLocationTask is built with a reference to this
 * fragment.
 */
package ro.belranix.apv.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ro.belranix.apv.R;
import ro.belranix.apv.activity.LoginActivity;
import ro.belranix.apv.activity.MainActivity;
import ro.belranix.apv.model.APVTransport;
import ro.belranix.apv.model.FluxDate;
import ro.belranix.apv.model.ObjIdNume;
import ro.belranix.apv.model.SpecSortCant;
import ro.belranix.apv.model.TipStareCod;
import ro.belranix.apv.model.TipStareCodOffline;
import ro.belranix.apv.task.GPSLocationTask;
import ro.belranix.apv.task.SendDataToServerTask;
import ro.belranix.apv.utils.DecimalFormatter;
import ro.belranix.apv.utils.NetworkStatus;
import ro.belranix.apv.utils.RetryReqTimer;
import ro.belranix.apv.utils.XMLParser;
import ro.belranix.apv.widget.ClearableEditText;

/**
 * Holds its state in view references plus a few fields. The in-memory quantity list and the
 * correction fields are shared by the listeners, ResetFields and SendAPVToServer, so every path
 * that edits the list also redraws the summary text and the total.
 */
public class MainFragment extends Fragment {

    private RadioGroup tipTransportRadio;

    private Button sendButton;
    private Button cancelButton;
    private Button addButton;
    private Button removeButton;
    /**
     * Created only in correction mode and cancelled on send, on cancel and in onDestroyView, so
     * its onFinish cannot touch the views after they are gone.
     */
    private CountDownTimer timerCorectura;

    private ClearableEditText avSerieEdit;
    private ClearableEditText avNrEdit;
    private ClearableEditText avNrApvEdit;

    private ClearableEditText avMLSerieEdit;
    private ClearableEditText avNrPaginaEdit;
    private ClearableEditText avPozitieEdit;
    private ClearableEditText avLocatieEdit;
    private ClearableEditText avDenumireFrontieraEdit;
    private ClearableEditText avSerieFLEGTEdit;
    private ClearableEditText avSerieDVIEdit;
    private ClearableEditText avDenumireATEdit;
    private ClearableEditText avSerieATEdit;
    private ClearableEditText avNumarATEdit;
    private ClearableEditText avDenumireConfiscareEdit;
    private ClearableEditText avSerieConfiscareEdit;
    private ClearableEditText avObservatieEdit;

    private ClearableEditText avNrVehiculEdit;
    private ClearableEditText avPctIncarcareEdit;
    private ClearableEditText avPctDescarcareEdit;
    private ClearableEditText avValTotalEdit;

    private Spinner avSpinnerSortimente;
    private Spinner avSpinnerSpecii;
    private ClearableEditText avCantitateEdit;

    private TextView avInfoTextView;
    private TextView avInfoTipStareCodView;
    private TextView avInfoAgentView;
    private TextView avInfoFlux;
    private CheckBox avCheckValidInfo;
    private CheckBox avCheckVolumMare;
    private TextView avVersiune;

    private LinearLayout lnValidareAgent;
    private EditText avUsernameAgent;
    private EditText avPasswordAgent;

    /**
     * Holds at most one entry per specie–sortiment pair, matched by ID. The add handler replaces
     * an existing pair instead of appending, and every handler that changes the list rebuilds
     * avInfoTextView and avValTotalEdit from it.
     */
    private ArrayList<SpecSortCant> arrSpecSortCant = new ArrayList<SpecSortCant>();

    /**
     * Set from the activity when the form opens in correction mode. It is cleared by ResetFields
     * and at the end of SendAPVToServer, and its offline code is used there to pick the local
     * files to delete.
     */
    private APVTransport apvTransportDeCorectat = null;
    /**
     * Always equals apvTransportDeCorectat != null. The two are set and cleared together so the
     * send path and the reset path agree.
     */
    private boolean bIsApvCorectura = false;
    /**
     * True only when the preferences hold the carrier key and not the agent key. In that case an
     * agent's username and password must be typed into the form for each send.
     */
    private boolean bTransportator = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The view lookups below must all run before any Update* helper is called, because those
        // helpers write straight into these fields.
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        sendButton = (Button) rootView.findViewById(R.id.buttonSend);
        cancelButton = (Button) rootView.findViewById(R.id.buttonRenunta);
        addButton = (Button) rootView.findViewById(R.id.buttonAdauga);
        removeButton = (Button) rootView.findViewById(R.id.buttonSterge);
        lnValidareAgent = (LinearLayout) rootView.findViewById(R.id.lnAgentValidare);
        avUsernameAgent = (EditText) rootView.findViewById(R.id.editUsernameAgent);
        avPasswordAgent = (EditText) rootView.findViewById(R.id.editParolaAgent);

        avSerieEdit = (ClearableEditText) rootView.findViewById(R.id.editAvSerie);
        avNrEdit = (ClearableEditText) rootView.findViewById(R.id.editAVNr);
        tipTransportRadio = (RadioGroup) rootView.findViewById(R.id.radioTipTransport);
        avNrApvEdit = (ClearableEditText) rootView.findViewById(R.id.editNrApv);

        avMLSerieEdit = (ClearableEditText) rootView.findViewById(R.id.editSerieML);
        avNrPaginaEdit = (ClearableEditText) rootView.findViewById(R.id.editNrPagina);
        avPozitieEdit = (ClearableEditText) rootView.findViewById(R.id.editPozitie);
        avLocatieEdit = (ClearableEditText) rootView.findViewById(R.id.editLocatie);
        avDenumireFrontieraEdit = (ClearableEditText) rootView.findViewById(R.id.editDenumireF);
        avSerieFLEGTEdit = (ClearableEditText) rootView.findViewById(R.id.editSerieFLEGT);
        avSerieDVIEdit = (ClearableEditText) rootView.findViewById(R.id.editSerieDVI);
        avDenumireATEdit = (ClearableEditText) rootView.findViewById(R.id.editDenumireAT);
        avSerieATEdit = (ClearableEditText) rootView.findViewById(R.id.editSerieAT);
        avNumarATEdit = (ClearableEditText) rootView.findViewById(R.id.editNumarAT);
        avDenumireConfiscareEdit = (ClearableEditText) rootView.findViewById(R.id.editDenumireConfiscare);
        avSerieConfiscareEdit = (ClearableEditText) rootView.findViewById(R.id.editSeriePV);
        avObservatieEdit = (ClearableEditText) rootView.findViewById(R.id.editObservatii);

        avNrVehiculEdit = (ClearableEditText) rootView.findViewById(R.id.editNrVehicul);
        avPctIncarcareEdit = (ClearableEditText) rootView.findViewById(R.id.editPctIncarcare);
        avPctDescarcareEdit = (ClearableEditText) rootView.findViewById(R.id.editPctDescarcare);
        avValTotalEdit = (ClearableEditText) rootView.findViewById(R.id.editVTotal);

        avSpinnerSortimente = (Spinner) rootView.findViewById(R.id.spinnerSortiment);
        avSpinnerSpecii = (Spinner) rootView.findViewById(R.id.spinnerSpecie);
        avCantitateEdit = (ClearableEditText) rootView.findViewById(R.id.editCantitate);

        avInfoTextView = (TextView) rootView.findViewById(R.id.textViewInfo);
        avInfoAgentView = (TextView) rootView.findViewById(R.id.tvNumeAgent);
        avInfoTipStareCodView = (TextView) rootView.findViewById(R.id.tvStareCod);
        avInfoFlux = (TextView) rootView.findViewById(R.id.tvFluxInfo);
        avCheckValidInfo = (CheckBox) rootView.findViewById(R.id.checkValidInfo);
        avCheckVolumMare = (CheckBox) rootView.findViewById(R.id.checkVolumMare);
        avVersiune = (TextView) rootView.findViewById(R.id.tvVersiune);

        final TextView tvCountDown = (TextView) rootView.findViewById(R.id.tvCountDown);

        //verific daca s-a dat click pe butonul de corectura
        apvTransportDeCorectat = ((MainActivity) getActivity()).getApvTransportDeCorectat();
        // The correction data has to be read before UpdateFluxWTFields runs, because pre-filling
        // checks a radio button, and the field visibility depends on that checked button.
        bIsApvCorectura = apvTransportDeCorectat != null;

        if(bIsApvCorectura)
        {
            // Runs before the radio listener is attached further down, so check() inside it does
            // not fire UpdateFluxWTFields. That is why UpdateFluxWTFields is also called
            // explicitly after this block.
            UpdateCorecturaTransportFields();
            cancelButton.setVisibility(View.VISIBLE);
            tvCountDown.setVisibility(View.VISIBLE);

            // The remaining time is the allowed window minus the time since the transport was last
            // modified, counted in one-second ticks. For example, if 125000 ms remain, the first
            // tick shows 02:05, since 125000/60000 = 2 and 125000/1000 % 60 = 5.
            timerCorectura = new CountDownTimer(ViewInfoApvCodeFragment.maxModifyTime - (System.currentTimeMillis() - apvTransportDeCorectat.getlLastTimeModified()), 1000) {
                public void onTick(long millisUntilFinished) {
                    // The minutes part is not taken modulo 60, so a window longer than an hour
                    // would show a minute count above 59.
                    tvCountDown.setText(String.format("%02d:%02d", millisUntilFinished / 60000, millisUntilFinished / 1000 % 60));
                }

                // When time runs out, correction is closed off by unticking and disabling the
                // checkbox. Because the send button is also disabled, it can only be enabled again
                // through the cancel button, which re-enables the checkbox.
                public void onFinish() {
                    tvCountDown.setText("00:00");
                    //daca nu s-a generat codul din primele 10 minute
                    avCheckValidInfo.setChecked(false);
                    sendButton.setEnabled(false);
                    avCheckValidInfo.setEnabled(false);
                    //ascunde optiunea de a renunta la corectura
                    cancelButton.setVisibility(View.GONE);
                }
            }.start();
        }else
        {
            cancelButton.setVisibility(View.GONE);
        }

        // Sets field visibility, hints and the flow label for whichever radio is checked at this
        // point, either from the layout default or from the correction pre-fill.
        UpdateFluxWTFields();

        // The send button starts disabled and is enabled only if the checkbox is already ticked at
        // this point. From then on the checkbox listener keeps the two in step.
        sendButton.setEnabled(false);
        if(avCheckValidInfo.isChecked()) {
            sendButton.setEnabled(true);
        }

        AssetManager assetManager = getActivity().getApplicationContext().getAssets();

        try {
            List<ObjIdNume> lstObjSortimente = new ArrayList<ObjIdNume>();
            List<ObjIdNume> lstObjSpecii = new ArrayList<ObjIdNume>();
            // Both assets are opened and read fully before either is parsed. An IOException on
            // either file skips the whole block, and both spinners are then left without adapters.
            InputStream inStreamSortimente = assetManager.open("Sortimente.xml");
            InputStream inStreamSpecii = assetManager.open("Specii.xml");

            BufferedReader readerSortimente = new BufferedReader(new InputStreamReader(inStreamSortimente));
            BufferedReader readerSpecii = new BufferedReader(new InputStreamReader(inStreamSpecii));

            StringBuilder strBuilderSortimente = new StringBuilder();
            StringBuilder strBuilderSpecii = new StringBuilder();

            String line;

            // readLine drops line breaks, so each asset becomes one continuous string before it
            // goes to the XML parser. Text content that spans lines is joined with no separator.
            while((line = readerSortimente.readLine()) != null) {
                strBuilderSortimente.append(line);
            }

            while((line = readerSpecii.readLine()) != null) {
                strBuilderSpecii.append(line);
            }

            readerSortimente.close();
            readerSpecii.close();

            XMLParser parserSortimente = new XMLParser();
            String xmlStr = strBuilderSortimente.toString();

            Document docSortimente = parserSortimente.getDomElement(xmlStr);

            NodeList nl;
            // Each SORTIMENT element supplies an integer ID and a display name. Only IOException
            // is caught around this parsing.
            nl = docSortimente.getElementsByTagName("SORTIMENT");
            for(int i=0; i<nl.getLength(); i++)
            {
                Element e = (Element) nl.item(i);
                String sID = parserSortimente.getValue(e, "ID");
                String sNume = parserSortimente.getValue(e, "NUME");

                // The ID becomes the key for matching entries in arrSpecSortCant, because species
                // and assortments are compared by getID() and not by name.
                int id = Integer.parseInt(sID);

                ObjIdNume objIdNume = new ObjIdNume(id, sNume);
                lstObjSortimente.add(objIdNume);
            }

            XMLParser parserSpecii = new XMLParser();
            xmlStr = strBuilderSpecii.toString();

            Document docSpecii = parserSpecii.getDomElement(xmlStr);

            // Same extraction as for assortments, applied to the SPECIE elements in the species
            // asset.
            nl = docSpecii.getElementsByTagName("SPECIE");
            for(int i=0; i<nl.getLength(); i++)
            {
                Element e = (Element) nl.item(i);
                String sID = parserSpecii.getValue(e, "ID");
                String sNume = parserSpecii.getValue(e, "NUME");

                int id = Integer.parseInt(sID);

                ObjIdNume objIdNume = new ObjIdNume(id, sNume);
                lstObjSpecii.add(objIdNume);
            }

            ArrayAdapter<ObjIdNume> sortimenteAdapter = new ArrayAdapter<ObjIdNume>(getActivity(), R.layout.support_simple_spinner_dropdown_item, lstObjSortimente);
            ArrayAdapter<ObjIdNume> speciiAdapter = new ArrayAdapter<ObjIdNume>(getActivity(), R.layout.support_simple_spinner_dropdown_item, lstObjSpecii);

            // Sorting on the adapter reorders the list it wraps by name, using String.compareTo.
            // That comparison is case-sensitive and by character code, so for example "Z" sorts
            // before "a".
            sortimenteAdapter.sort(new Comparator<ObjIdNume>()
            {
                public int compare(ObjIdNume o1, ObjIdNume o2)
                {
                    return o1.getNume().compareTo(o2.getNume());
                }
            });

            speciiAdapter.sort(new Comparator<ObjIdNume>()
            {
                public int compare(ObjIdNume o1, ObjIdNume o2)
                {
                    return o1.getNume().compareTo(o2.getNume());
                }
            });

            avSpinnerSortimente.setAdapter(sortimenteAdapter);
            avSpinnerSpecii.setAdapter(speciiAdapter);

        } catch (IOException e) {
            e.printStackTrace();
        }


        // "1.0.0" is shown only when the package lookup fails. SendAPVToServer falls back to an
        // empty string in the same case.
        String appVersion = "1.0.0";
        try{
            appVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        }catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        avVersiune.setText(getResources().getString(R.string.str_versiune) + appVersion);



        // Agent mode wins if both keys exist. In carrier mode the agent credential panel is shown
        // and ValidateInput requires it. With neither key, the form runs as agent mode, and the
        // name label keeps the visibility it has in the layout.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if(prefs.contains(LoginActivity.KEY_AGENT_NAME)){
            bTransportator = false;
            lnValidareAgent.setVisibility(View.GONE);

            String sNumeAgent = prefs.getString(LoginActivity.KEY_AGENT_NAME, "");
            // An empty stored name hides the label instead of showing a blank line.
            if(sNumeAgent != null && sNumeAgent.length() > 0) {
                avInfoAgentView.setVisibility(View.VISIBLE);
                avInfoAgentView.setText(sNumeAgent);
            }else{
                avInfoAgentView.setVisibility(View.GONE);
            }
        }else if(prefs.contains(LoginActivity.KEY_TRANSPORTATOR)){
            bTransportator = true;
            lnValidareAgent.setVisibility(View.VISIBLE);

            String sNumeTransportator = prefs.getString(LoginActivity.KEY_TRANSPORTATOR, "");
            if(sNumeTransportator != null && sNumeTransportator.length() > 0) {
                avInfoAgentView.setVisibility(View.VISIBLE);
                avInfoAgentView.setText(sNumeTransportator);
            }else{
                avInfoAgentView.setVisibility(View.GONE);
            }
        }else{
            bTransportator = false;
            lnValidareAgent.setVisibility(View.GONE);
        }


        // Every change of transport type redraws the dependent fields. Text typed into fields that
        // become hidden stays in them, but SendAPVToServer ignores fields that do not belong to
        // the selected type.
        tipTransportRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                UpdateFluxWTFields();
            }
        });

        // On a new species choice, looks for an existing entry with the same species and the
        // currently selected assortment and copies its quantity into the quantity box for editing.
        // If no pair matches, the box keeps whatever it held.
        avSpinnerSpecii.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View view, int pos, long id) {
                // Both spinners need a selected item here, because the IDs are read from the two
                // selections directly.
                ObjIdNume specieSel = (ObjIdNume) parentView.getItemAtPosition(pos);
                ObjIdNume sortimentSel = (ObjIdNume) avSpinnerSortimente.getSelectedItem();

                for (int i = 0; i < arrSpecSortCant.size(); i++) {
                    if ((arrSpecSortCant.get(i).getSpecie().getID() == specieSel.getID()) &&
                            (arrSpecSortCant.get(i).getSortiment().getID() == sortimentSel.getID())) {
                        avCantitateEdit.setText(DecimalFormatter.FormatValue(arrSpecSortCant.get(i).getCantitate()));
                        break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });

        // Mirror of the species listener: on a new assortment choice, it pre-fills the quantity
        // from a matching pair in the list.
        avSpinnerSortimente.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View view, int pos, long id) {
                ObjIdNume specieSel = (ObjIdNume) avSpinnerSpecii.getSelectedItem();
                ObjIdNume sortimentSel = (ObjIdNume) parentView.getItemAtPosition(pos);

                for (int i = 0; i < arrSpecSortCant.size(); i++) {
                    if ((arrSpecSortCant.get(i).getSpecie().getID() == specieSel.getID()) &&
                            (arrSpecSortCant.get(i).getSortiment().getID() == sortimentSel.getID())) {
                        avCantitateEdit.setText(DecimalFormatter.FormatValue(arrSpecSortCant.get(i).getCantitate()));
                        break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });

        // Adds or replaces the entry for the selected pair. An empty quantity box makes the click
        // do nothing, and a value that cannot be parsed shows a toast and returns before the list
        // changes.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(avCantitateEdit.getText().toString().length() != 0){
                    ObjIdNume specieSel = (ObjIdNume) avSpinnerSpecii.getSelectedItem();
                    ObjIdNume sortimentSel = (ObjIdNume) avSpinnerSortimente.getSelectedItem();

                    // cantitatea se trunchiaza in jos la doua zecimale
                    float cantitate;
                    try {
                        // Parses to float, then rounds toward negative infinity at two decimals
                        // through the float's shortest decimal string. For example, "12.349" gives
                        // 12.34 and "-1.005" gives -1.01. The result goes back to float, so it is
                        // stored with float precision.
                        cantitate = new BigDecimal(Float.toString(Float.parseFloat(avCantitateEdit.getText().toString()))).setScale(2, BigDecimal.ROUND_FLOOR).floatValue();
                    } catch (NumberFormatException e) {
                        Toast.makeText(getActivity(), "Introduceti o cantitate valida", Toast.LENGTH_SHORT).show();
                        avCantitateEdit.requestFocus();
                        return;
                    }

                    //alerta daca se depaseste limita maxima permisa (50mc)
                    if(!avCheckVolumMare.isChecked())
                    {
                        // When the large-volume box is not ticked, the sum of all other pairs plus
                        // the new quantity must not exceed 50.
                        float volTotalCurrent = 0;
                        float volMaxAcceptat = 50;

                        // The selected pair is left out of the sum because its quantity is about
                        // to be replaced. With other pairs at 20 and 25, adding 6 gives 51 and is
                        // refused, while changing the 25 pair to 6 gives 26 and is accepted.
                        for (int i = 0; i < arrSpecSortCant.size(); i++) {
                            if(!((arrSpecSortCant.get(i).getSpecie().getID() == specieSel.getID()) &&
                                    (arrSpecSortCant.get(i).getSortiment().getID() == sortimentSel.getID()))){
                                volTotalCurrent += arrSpecSortCant.get(i).getCantitate();
                            }
                        }

                        // A total of exactly 50 passes, since only a sum strictly greater than 50
                        // is refused.
                        if((volTotalCurrent + cantitate) > volMaxAcceptat)
                        {
                            Toast.makeText(getActivity(), "S-a depasit volumul maxim acceptat de aplicatie (50mc).\n" +
                                    "Pentru volume mari bifati optiunea Mijloace de transport de capacitate mare", Toast.LENGTH_SHORT).show();
                            avCantitateEdit.requestFocus();
                            return;
                        }
                    }

                    // Replace-or-append keeps the one-entry-per-pair invariant. Since append
                    // happens only when nothing matched, the replace loop meets at most one match.
                    Boolean bSetObject = false;
                    for (int i = 0; i < arrSpecSortCant.size(); i++) {
                        if((arrSpecSortCant.get(i).getSpecie().getID() == specieSel.getID()) &&
                                (arrSpecSortCant.get(i).getSortiment().getID() == sortimentSel.getID())){
                            arrSpecSortCant.set(i, new SpecSortCant(specieSel,
                                    sortimentSel, cantitate));
                            bSetObject = true;
                        }
                    }

                    if(!bSetObject)
                    {
                        arrSpecSortCant.add(new SpecSortCant(specieSel,
                                sortimentSel, cantitate));
                    }

                    // Rebuilds the summary as lines of "specie-sortiment (quantity)". The last
                    // line has no trailing newline, so with entries A-X 3 and B-Y 4 the text is
                    // "A-X (3)\nB-Y (4)", with each number as formatted by DecimalFormatter.
                    avInfoTextView.setText("");
                    for (int i = 0; i < arrSpecSortCant.size(); i++) {
                        String sAppendString = String.format("%s-%s (%s)%s",
                                arrSpecSortCant.get(i).getSpecie().getNume(),
                                arrSpecSortCant.get(i).getSortiment().getNume(),
                                DecimalFormatter.FormatValue(arrSpecSortCant.get(i).getCantitate()),
                                i == (arrSpecSortCant.size() - 1) ? "" : "\n");
                        avInfoTextView.append(sAppendString);
                    }

                    // The total field is derived from the list each time and is never accumulated
                    // across clicks. An empty list can't occur right after an add, but the same
                    // block is shared in form with the remove handler.
                    if (arrSpecSortCant.size() == 0) {
                        avValTotalEdit.setText("");
                        avValTotalEdit.setHint(getResources().getString(R.string.hint_v_total));
                    } else {
                        float vTotal = 0;
                        for (int i = 0; i < arrSpecSortCant.size(); i++) {
                            vTotal += arrSpecSortCant.get(i).getCantitate();
                        }
                        avValTotalEdit.setText(DecimalFormatter.FormatValue(vTotal));
                    }

                    // Clearing the box means a second click with no new input does nothing.
                    avCantitateEdit.setText("");
                }
            }
        });

        // Removes the entry for the currently selected pair, if there is one. Selecting a pair
        // that is not in the list changes nothing, but the summary and total are still rebuilt and
        // the quantity box is cleared.
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ObjIdNume specieSel = (ObjIdNume) avSpinnerSpecii.getSelectedItem();
                ObjIdNume sortimentSel = (ObjIdNume) avSpinnerSortimente.getSelectedItem();

                for (int i = 0; i < arrSpecSortCant.size(); i++) {
                    if((arrSpecSortCant.get(i).getSpecie().getID() == specieSel.getID()) &&
                            (arrSpecSortCant.get(i).getSortiment().getID() == sortimentSel.getID())){
                        // Breaking right after remove(i) avoids skipping the element that shifts
                        // into index i. With the one-per-pair invariant there is no second match
                        // to miss.
                        arrSpecSortCant.remove(i);
                        break;
                    }
                }

                avInfoTextView.setText("");
                for (int i = 0; i < arrSpecSortCant.size(); i++) {
                    String sAppendString = String.format("%s-%s (%s)%s",
                            arrSpecSortCant.get(i).getSpecie().getNume(),
                            arrSpecSortCant.get(i).getSortiment().getNume(),
                            DecimalFormatter.FormatValue(arrSpecSortCant.get(i).getCantitate()),
                            i == (arrSpecSortCant.size() - 1) ? "" : "\n");
                    avInfoTextView.append(sAppendString);
                }

                // An empty list cannot pass validation, so an earlier confirmation is withdrawn
                // and the send button is turned off together with it.
                if(arrSpecSortCant.size() == 0)
                {
                    avValTotalEdit.setText("");
                    avValTotalEdit.setHint(getResources().getString(R.string.hint_v_total));

                    if(avCheckValidInfo.isChecked())
                    {
                        avCheckValidInfo.setChecked(false);
                        sendButton.setEnabled(false);
                    }
                }
                else
                {
                    float vTotal = 0;
                    for (int i = 0; i < arrSpecSortCant.size(); i++) {
                        vTotal += arrSpecSortCant.get(i).getCantitate();
                    }
                    avValTotalEdit.setText(DecimalFormatter.FormatValue(vTotal));
                }

                avCantitateEdit.setText("");
            }
        });

        // Ticking the box runs validation and checks connectivity and location. Every failure path
        // leaves the box unticked and the send button disabled.
        avCheckValidInfo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                // If it is checked then show the button
                // otherwise do not show the button
                sendButton.setEnabled(isChecked);

                if(isChecked){
                    // ValidateInput unticks this same checkbox on failure, which re-enters this
                    // listener with isChecked false and disables sending. The line after the call
                    // then disables the button again for the outer call.
                    if(!ValidateInput()){
                        sendButton.setEnabled(!isChecked);
                    }else{
                        // A missing network only opens the settings prompt and does not block
                        // confirmation. A missing location source, checked next, does block it.
                        NetworkStatus ns = NetworkStatus.getInstance(getActivity());
                        if(!ns.isNetworkAvailable()){
                            ns.showSettingsAlert();
                        }

                        // A GPSLocationTask is created here only to ask canGetLocation. It is not
                        // executed, so ticking never starts a send.
                        GPSLocationTask gpsLocation = new GPSLocationTask(getActivity(), MainFragment.this);
                        if(!gpsLocation.canGetLocation()){
                            gpsLocation.showSettingsAlert(false);
                            sendButton.setEnabled(false);
                            avCheckValidInfo.setChecked(false);
                        }
                    }
                }
            }
        });

        // Validation runs again on click because fields may have been edited after the box was
        // ticked. When location is available, the GPS task is executed, and it was built with a
        // reference to this fragment.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(ValidateInput()){
                    NetworkStatus ns = NetworkStatus.getInstance(getActivity());
                    if(!ns.isNetworkAvailable()){
                        ns.showSettingsAlert();
                    }

                    GPSLocationTask gpsLocation = new GPSLocationTask(getActivity(), MainFragment.this);
                    // Unlike the checkbox path, a missing location here only shows the prompt and
                    // leaves the checkbox and button as they are.
                    if(!gpsLocation.canGetLocation()){
                        gpsLocation.showSettingsAlert(true);
                    }else {
                        gpsLocation.execute();
                    }
                }
            }
        });

        // Leaves correction mode without sending. It stops the countdown before ResetFields so the
        // timer's onFinish cannot later disable a form that is no longer correcting, and it
        // re-enables the checkbox in case the countdown had already disabled it.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(timerCorectura != null)
                    timerCorectura.cancel();

                avCheckValidInfo.setChecked(false);
                avCheckValidInfo.setEnabled(true);
                sendButton.setEnabled(false);
                //stop and hide timer
                tvCountDown.setVisibility(View.GONE);
                ResetFields();
            }
        });

        return rootView;
    }

    /**
     * Clears the correction state and every text field, along with the quantity list and summary.
     * It does not touch the transport type radio, the spinners, the agent credential fields or the
     * countdown timer, so callers handle those themselves.
     */
    public void ResetFields()
    {
        apvTransportDeCorectat = null;
        bIsApvCorectura = false;

        avInfoTipStareCodView.setText("");
        avSerieEdit.setText("");
        avNrEdit.setText("");
        avNrApvEdit.setText("");
        avMLSerieEdit.setText("");
        avNrPaginaEdit.setText("");
        avPozitieEdit.setText("");
        avLocatieEdit.setText("");
        avDenumireFrontieraEdit.setText("");
        avSerieFLEGTEdit.setText("");
        avSerieDVIEdit.setText("");
        avDenumireATEdit.setText("");
        avSerieATEdit.setText("");
        avNumarATEdit.setText("");
        avDenumireConfiscareEdit.setText("");
        avSerieConfiscareEdit.setText("");
        avObservatieEdit.setText("");

        avPctIncarcareEdit.setText("");
        avNrVehiculEdit.setText("");
        avPctDescarcareEdit.setText("");
        avValTotalEdit.setText("");
        avCantitateEdit.setText("");

        avInfoTextView.setText("");
        // Passing the list to its own removeAll empties it in place, so the same ArrayList
        // instance stays in the field.
        arrSpecSortCant.removeAll(arrSpecSortCant);

        // Unticking the box goes through the checkbox listener with isChecked false, which
        // disables the send button.
        avCheckValidInfo.setChecked(false);
        cancelButton.setVisibility(View.GONE);
    }

    /**
     * Shows only the fields that belong to the checked transport type, sets the matching hints and
     * the flow label, and moves focus to the first field of that type. When no radio is checked,
     * every type-specific field is hidden and the label is empty.
     */
    private void UpdateFluxWTFields()
    {
        // The loading-point field is always hidden, yet SendAPVToServer still reads its text. That
        // text stays empty unless something else sets it.
        avPctIncarcareEdit.setVisibility(View.GONE);
        avNrApvEdit.setVisibility(tipTransportRadio.getCheckedRadioButtonId() == R.id.radioLocRecoltare ? View.VISIBLE: View.GONE);

        avMLSerieEdit.setVisibility(tipTransportRadio.getCheckedRadioButtonId() == R.id.radioDepozit ? View.VISIBLE: View.GONE);
        avNrPaginaEdit.setVisibility(tipTransportRadio.getCheckedRadioButtonId() == R.id.radioDepozit ? View.VISIBLE: View.GONE);
        avPozitieEdit.setVisibility(tipTransportRadio.getCheckedRadioButtonId() == R.id.radioDepozit ? View.VISIBLE: View.GONE);
        avLocatieEdit.setVisibility(tipTransportRadio.getCheckedRadioButtonId() == R.id.radioDepozit ? View.VISIBLE: View.GONE);

        avDenumireFrontieraEdit.setVisibility(tipTransportRadio.getCheckedRadioButtonId() == R.id.radioFrontiera ? View.VISIBLE: View.GONE);
        avSerieFLEGTEdit.setVisibility(tipTransportRadio.getCheckedRadioButtonId() == R.id.radioFrontiera ? View.VISIBLE: View.GONE);
        avSerieDVIEdit.setVisibility(tipTransportRadio.getCheckedRadioButtonId() == R.id.radioFrontiera ? View.VISIBLE: View.GONE);

        avDenumireATEdit.setVisibility(tipTransportRadio.getCheckedRadioButtonId() == R.id.radioAchizTrans ? View.VISIBLE: View.GONE);
        avSerieATEdit.setVisibility(tipTransportRadio.getCheckedRadioButtonId() == R.id.radioAchizTrans ? View.VISIBLE: View.GONE);
        avNumarATEdit.setVisibility(tipTransportRadio.getCheckedRadioButtonId() == R.id.radioAchizTrans ? View.VISIBLE: View.GONE);

        avDenumireConfiscareEdit.setVisibility(tipTransportRadio.getCheckedRadioButtonId() == R.id.radioConfiscare ? View.VISIBLE: View.GONE);
        avSerieConfiscareEdit.setVisibility(tipTransportRadio.getCheckedRadioButtonId() == R.id.radioConfiscare ? View.VISIBLE: View.GONE);

        avObservatieEdit.setVisibility(tipTransportRadio.getCheckedRadioButtonId() == R.id.RadioAltele ? View.VISIBLE: View.GONE);

        String strInfoFlux = "";

        // Only Loc Recoltare uses the primary-document hints; every other type uses the secondary
        // ones. Types with no matching case keep the previous hints.
        switch(tipTransportRadio.getCheckedRadioButtonId())
        {
            case R.id.radioLocRecoltare:
                strInfoFlux = getResources().getString(R.string.str_LoculRecoltarii);
                avNrApvEdit.requestFocus();

                avSerieEdit.setHint(R.string.hint_serieAvizPrimar);
                avNrEdit.setHint(R.string.hint_numarAvizPrimar);
                break;
            case R.id.radioDepozit:
                strInfoFlux = getResources().getString(R.string.str_Depozit);
                avSerieEdit.setHint(R.string.hint_serieAvizSecundar);
                avNrEdit.setHint(R.string.hint_numarAvizSecundar);
                avMLSerieEdit.requestFocus();
                break;
            case R.id.radioFrontiera:
                strInfoFlux = getResources().getString(R.string.str_Frontiera);
                avSerieEdit.setHint(R.string.hint_serieAvizSecundar);
                avNrEdit.setHint(R.string.hint_numarAvizSecundar);
                avDenumireFrontieraEdit.requestFocus();
                break;
            case R.id.radioAchizTrans:
                strInfoFlux = getResources().getString(R.string.str_AchizTrans);
                avSerieEdit.setHint(R.string.hint_serieAvizSecundar);
                avNrEdit.setHint(R.string.hint_numarAvizSecundar);
                avDenumireATEdit.requestFocus();
                break;
            case R.id.radioConfiscare:
                strInfoFlux = getResources().getString(R.string.str_Confiscare);
                avSerieEdit.setHint(R.string.hint_serieAvizSecundar);
                avNrEdit.setHint(R.string.hint_numarAvizSecundar);
                avDenumireConfiscareEdit.requestFocus();
                break;
            case R.id.RadioAltele:
                strInfoFlux = getResources().getString(R.string.str_AlteSituatii);
                avSerieEdit.setHint(R.string.hint_serieAvizSecundar);
                avNrEdit.setHint(R.string.hint_numarAvizSecundar);
                avObservatieEdit.requestFocus();
                break;
        }

        avInfoFlux.setText(strInfoFlux);
    }

    /**
     * Copies the stored transport into the form: its code label, radio, type-specific fields,
     * common fields and quantity list. Type-specific text is filled only for the stored type's
     * value, and a value that matches no FluxDate branch leaves the radio as it was.
     */
    private void UpdateCorecturaTransportFields()
    {
        // The code shown is the offline one if the stored transport was marked offline, and the
        // online one otherwise.
        avInfoTipStareCodView.setText("Corectare cod:" + (apvTransportDeCorectat.isbCodOffline() ? apvTransportDeCorectat.getsCodOffline() : apvTransportDeCorectat.getsCodOnline()));

        if(apvTransportDeCorectat.getnTipTransport() == FluxDate.LOC_RECOLTARE.getValue())
        {
            tipTransportRadio.check(R.id.radioLocRecoltare);
            avNrApvEdit.setText(apvTransportDeCorectat.getsNrApv());
        }
        else if(apvTransportDeCorectat.getnTipTransport() == FluxDate.DEPOZIT.getValue())
        {
            tipTransportRadio.check(R.id.radioDepozit);
            avMLSerieEdit.setText(apvTransportDeCorectat.getsSerieML());
            avNrPaginaEdit.setText(apvTransportDeCorectat.getsNumarPagina());
            avPozitieEdit.setText(apvTransportDeCorectat.getsPozitie());
            avLocatieEdit.setText(apvTransportDeCorectat.getsLocatie());
        }
        else if(apvTransportDeCorectat.getnTipTransport() == FluxDate.FRONTIERA.getValue())
        {
            tipTransportRadio.check(R.id.radioFrontiera);
            avDenumireFrontieraEdit.setText(apvTransportDeCorectat.getsDenumire());
            avSerieFLEGTEdit.setText(apvTransportDeCorectat.getsSerieFLEGT());
            avSerieDVIEdit.setText(apvTransportDeCorectat.getsSerieDVI());
        }
        else if(apvTransportDeCorectat.getnTipTransport() == FluxDate.ACHIZITIE_TRANSBORDARE.getValue())
        {
            tipTransportRadio.check(R.id.radioAchizTrans);
            avDenumireATEdit.setText(apvTransportDeCorectat.getsDenumire());
            avSerieATEdit.setText(apvTransportDeCorectat.getsSerieAT());
            avNumarATEdit.setText(apvTransportDeCorectat.getsNumarAT());
        }
        else if(apvTransportDeCorectat.getnTipTransport() == FluxDate.CONFISCARE.getValue()){
            tipTransportRadio.check(R.id.radioConfiscare);
            avDenumireConfiscareEdit.setText(apvTransportDeCorectat.getsDenumire());
            avSerieConfiscareEdit.setText(apvTransportDeCorectat.getsSerieConfiscare());
        }
        else if(apvTransportDeCorectat.getnTipTransport() == FluxDate.ALTE_SITUATII.getValue())
        {
            tipTransportRadio.check(R.id.RadioAltele);
            avObservatieEdit.setText(apvTransportDeCorectat.getsObservatii());
        }

        // The document series and number, the unloading point and the vehicle are filled for every
        // transport type. The value field is not copied from the stored transport and is
        // recalculated from the quantities below.
        avSerieEdit.setText(apvTransportDeCorectat.getsSerie());
        avNrEdit.setText(apvTransportDeCorectat.getsNr());

        avPctDescarcareEdit.setText(apvTransportDeCorectat.getsPctDescarcare());
        avNrVehiculEdit.setText(apvTransportDeCorectat.getsNrVehicul());

        // Each stored entry is rebuilt as a new SpecSortCant holding the same species, assortment
        // and quantity. Entries are appended to arrSpecSortCant without clearing it first.
        for (int i = 0; i < apvTransportDeCorectat.getArrSpecSortCant().size(); i++) {
            arrSpecSortCant.add(new SpecSortCant(apvTransportDeCorectat.getArrSpecSortCant().get(i).getSpecie(),
                    apvTransportDeCorectat.getArrSpecSortCant().get(i).getSortiment(),
                    apvTransportDeCorectat.getArrSpecSortCant().get(i).getCantitate()));
        }

        // Same summary and total rebuild as in the add and remove handlers, so the pre-filled form
        // shows the stored quantities and their sum.
        avInfoTextView.setText("");
        for (int i = 0; i < arrSpecSortCant.size(); i++) {
            String sAppendString = String.format("%s-%s (%s)%s",
                    arrSpecSortCant.get(i).getSpecie().getNume(),
                    arrSpecSortCant.get(i).getSortiment().getNume(),
                    DecimalFormatter.FormatValue(arrSpecSortCant.get(i).getCantitate()),
                    (i == arrSpecSortCant.size()-1) ? "" : "\n");
            avInfoTextView.append(sAppendString);
        }

        if(arrSpecSortCant.size() == 0)
        {
            avValTotalEdit.setText("");
            avValTotalEdit.setHint(getResources().getString(R.string.hint_v_total));
        }
        else
        {
            float vTotal = 0;
            for (int i = 0; i < arrSpecSortCant.size(); i++) {
                vTotal += arrSpecSortCant.get(i).getCantitate();
            }
            avValTotalEdit.setText(DecimalFormatter.FormatValue(vTotal));
        }

        avCantitateEdit.setText("");
    }

    /**
     * Checks fields in a fixed order and stops at the first problem. For that problem it unticks
     * the confirmation box, focuses the field and shows a toast, then returns false. It returns
     * true only when every check passes and no stale offline request exists.
     */
    private boolean ValidateInput()
    {
        boolean valid = false;

        // In carrier mode the agent's username and password are checked first, so a missing
        // credential is reported before any transport field.
        if(bTransportator){
            if(avUsernameAgent.getText().length() == 0)
            {
                avCheckValidInfo.setChecked(false);
                avUsernameAgent.requestFocus();
                Toast.makeText(getActivity(), "Completati nume utilizator agent", Toast.LENGTH_SHORT).show();
                return valid;
            }

            if(avPasswordAgent.getText().length() == 0){
                avCheckValidInfo.setChecked(false);
                avPasswordAgent.requestFocus();
                Toast.makeText(getActivity(), "Introduceti parola agent", Toast.LENGTH_SHORT).show();
                return valid;
            }
        }

        // Document series, document number and, for Loc Recoltare only, the APV number come first.
        // Any of these failing skips the type-specific checks below, and valid stays false.
        if(avSerieEdit.getText().length() == 0) {
            avCheckValidInfo.setChecked(false);
            avSerieEdit.requestFocus();
            Toast.makeText(getActivity(), "Completati serie AV", Toast.LENGTH_SHORT).show();
        }else if (avNrEdit.getText().length() == 0) {
            avCheckValidInfo.setChecked(false);
            avNrEdit.requestFocus();
            Toast.makeText(getActivity(), "Completati nr AV", Toast.LENGTH_SHORT).show();
        }else if ((avNrApvEdit.getText().length() == 0) && (tipTransportRadio.getCheckedRadioButtonId() == R.id.radioLocRecoltare)) {
            avCheckValidInfo.setChecked(false);
            avNrApvEdit.requestFocus();
            Toast.makeText(getActivity(), "Completati nr APV", Toast.LENGTH_SHORT).show();
        }else{
            // Each type-specific block returns early on its first empty field. Depozit needs all
            // four register fields, in the order series, page, position, location.
            if(tipTransportRadio.getCheckedRadioButtonId() == R.id.radioDepozit){
                if(avMLSerieEdit.getText().length() == 0) {
                    avCheckValidInfo.setChecked(false);
                    avMLSerieEdit.requestFocus();
                    Toast.makeText(getActivity(), "Completati seria din REGISTRUL UNIC DE EVIDENTA A M.L.", Toast.LENGTH_SHORT).show();
                    return valid;
                }else if (avNrPaginaEdit.getText().length() == 0) {
                    avCheckValidInfo.setChecked(false);
                    avNrPaginaEdit.requestFocus();
                    Toast.makeText(getActivity(), "Completati numar pagina din REGISTRUL UNIC DE EVIDENTA A M.L.", Toast.LENGTH_SHORT).show();
                    return valid;
                }else if (avPozitieEdit.getText().length() == 0) {
                    avCheckValidInfo.setChecked(false);
                    avPozitieEdit.requestFocus();
                    Toast.makeText(getActivity(), "Completati pozitia din REGISTRUL UNIC DE EVIDENTA A M.L.", Toast.LENGTH_SHORT).show();
                    return valid;
                }else if (avLocatieEdit.getText().length() == 0) {
                    avCheckValidInfo.setChecked(false);
                    avLocatieEdit.requestFocus();
                    Toast.makeText(getActivity(), "Completati locatia din REGISTRUL UNIC DE EVIDENTA A M.L.", Toast.LENGTH_SHORT).show();
                    return valid;
                }
            }

            // For the border type the entry-point name is required. The series check fails only
            // when both FLEGT and DVI are empty, so either one is enough.
            if(tipTransportRadio.getCheckedRadioButtonId() == R.id.radioFrontiera){
                if(avDenumireFrontieraEdit.getText().length() == 0) {
                    avCheckValidInfo.setChecked(false);
                    avDenumireFrontieraEdit.requestFocus();
                    Toast.makeText(getActivity(), "Completati denumirea punctului de intrare", Toast.LENGTH_SHORT).show();
                    return valid;
                }else if(avSerieFLEGTEdit.getText().length() == 0 && avSerieDVIEdit.getText().length() == 0){
                    avCheckValidInfo.setChecked(false);
                    avSerieFLEGTEdit.requestFocus();
                    Toast.makeText(getActivity(), "Completati seria FLEGT", Toast.LENGTH_SHORT).show();
                    return valid;
                }else if(avSerieDVIEdit.getText().length() == 0 && avSerieFLEGTEdit.getText().length() == 0){
                    avCheckValidInfo.setChecked(false);
                    avSerieDVIEdit.requestFocus();
                    Toast.makeText(getActivity(), "Completati seria DVI", Toast.LENGTH_SHORT).show();
                    return valid;
                }
            }

            if(tipTransportRadio.getCheckedRadioButtonId() == R.id.radioAchizTrans){
                if(avDenumireATEdit.getText().length() == 0) {
                    avCheckValidInfo.setChecked(false);
                    avDenumireATEdit.requestFocus();
                    Toast.makeText(getActivity(), "Completati denumirea punctului de transbordare/achizitie", Toast.LENGTH_SHORT).show();
                    return valid;
                }else if(avSerieATEdit.getText().length() == 0){
                    avCheckValidInfo.setChecked(false);
                    avSerieATEdit.requestFocus();
                    Toast.makeText(getActivity(), "Completati seria avizului principal de transbordare/achizitie", Toast.LENGTH_SHORT).show();
                    return valid;
                }
                else if(avNumarATEdit.getText().length() == 0){
                    avCheckValidInfo.setChecked(false);
                    avNumarATEdit.requestFocus();
                    Toast.makeText(getActivity(), "Completati numarul avizului principal de transbordare/achizitie", Toast.LENGTH_SHORT).show();
                    return valid;
                }
            }

            if(tipTransportRadio.getCheckedRadioButtonId() == R.id.radioConfiscare){
                if(avDenumireConfiscareEdit.getText().length() == 0) {
                    avCheckValidInfo.setChecked(false);
                    avDenumireConfiscareEdit.requestFocus();
                    Toast.makeText(getActivity(), "Completati denumirea punctului de confiscare", Toast.LENGTH_SHORT).show();
                    return valid;
                }else if(avSerieConfiscareEdit.getText().length() == 0){
                    avCheckValidInfo.setChecked(false);
                    avSerieConfiscareEdit.requestFocus();
                    Toast.makeText(getActivity(), "Completati seria PV de confiscare", Toast.LENGTH_SHORT).show();
                    return valid;
                }
            }

            // These checks run after the type checks: observations for Altele, then the unloading
            // point, vehicle number, a non-empty quantity list and a non-empty value.
            if((tipTransportRadio.getCheckedRadioButtonId() == R.id.RadioAltele) && (avObservatieEdit.getText().length() == 0)) {
                avCheckValidInfo.setChecked(false);
                avObservatieEdit.requestFocus();
                Toast.makeText(getActivity(), "Completati observatii", Toast.LENGTH_SHORT).show();
            }else if (avPctDescarcareEdit.getText().length() == 0) {
                avCheckValidInfo.setChecked(false);
                avPctDescarcareEdit.requestFocus();
                Toast.makeText(getActivity(), "Completati punctul de descarcare", Toast.LENGTH_SHORT).show();
            }else if (avNrVehiculEdit.getText().length() == 0) {
                avCheckValidInfo.setChecked(false);
                avNrVehiculEdit.requestFocus();
                Toast.makeText(getActivity(), "Completati nr vehicul", Toast.LENGTH_SHORT).show();
            }else if(arrSpecSortCant.size() == 0)
            {
                avCheckValidInfo.setChecked(false);
                avCantitateEdit.requestFocus();
                Toast.makeText(getActivity(), "Introduceti informatii specii/sortimente", Toast.LENGTH_SHORT).show();
            }else if (avValTotalEdit.getText().length() == 0) {
                avCheckValidInfo.setChecked(false);
                avValTotalEdit.requestFocus();
                Toast.makeText(getActivity(), "Completati valoarea totala", Toast.LENGTH_SHORT).show();
            }else{
                // Even a fully filled form is refused if any ".req" file in the app's private
                // files directory was last modified more than RetryReqTimer.maxPeriodBlock
                // milliseconds ago. One such file is enough to block.
                boolean bHasEligibleFiles = true;

                File[] arrFiles = getActivity().getFilesDir().listFiles();

                // aplicatia se blocheaza daca exista cereri offline mai vechi de 12h
                for (File file : arrFiles)
                {
                    // Only names ending in ".req" count. The ".obj" files deleted during offline
                    // correction are not checked here.
                    if(file.getName().endsWith(".req"))
                    {
                        // The age is the current time minus the file's last-modified time. A file
                        // whose age is exactly maxPeriodBlock still passes, since only an age
                        // strictly greater than that blocks.
                        if((System.currentTimeMillis() - file.lastModified()) > RetryReqTimer.maxPeriodBlock){
                            bHasEligibleFiles = false;
                            break;
                        }
                    }
                }

                if(bHasEligibleFiles){
                    valid = true;
                }else{
                    avCheckValidInfo.setChecked(false);
                    Toast.makeText(getActivity(), "Aplicatie blocata. Exista coduri nevalidate mai vechi de 12h.", Toast.LENGTH_SHORT).show();
                }
            }
        }

        return valid;
    }

    /**
     * Builds an APVTransport from the form and the given coordinates and time, applies carrier and
     * correction states, and starts SendDataToServerTask with the request string it generates.
     * Afterwards it clears the agent credentials and correction state, and it resets the form for
     * every type except Depozit.
     */
    public void SendAPVToServer(double fGpsLat, double fGpsLong, long lTime)
    {
        String sAvSerie, sAvNr, sNrApv, sDenumire, sSerieFLEGT, sSerieDVI, sSerieAT, sNumarAT, sSerieConfiscare, sObservatii, sNrVehicul, sPctIncarcare, sPctDescarcare, sValTotal, sUsername, sPassword, sUsernameTransportator, sPasswordTransportator, sSerieML, sNumarPagina, sPozitie, sLocatie;
        // Stays -1 only if no radio matches a case below. In that case every type-specific string
        // resolves to empty.
        int nTipTransport = -1;

        sAvSerie = avSerieEdit.getText().toString();
        sAvNr = avNrEdit.getText().toString();

        String appVersion = "";
        try{
            appVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        }catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Maps the checked radio to its FluxDate value. Each type-specific string below is taken
        // from its field only when this value matches, and otherwise it is sent as an empty
        // string.
        switch(tipTransportRadio.getCheckedRadioButtonId())
        {
            case R.id.radioLocRecoltare:
                nTipTransport = FluxDate.LOC_RECOLTARE.getValue();
                break;
            case R.id.radioDepozit:
                nTipTransport = FluxDate.DEPOZIT.getValue();
                break;
            case R.id.radioFrontiera:
                nTipTransport = FluxDate.FRONTIERA.getValue();
                break;
            case R.id.radioAchizTrans:
                nTipTransport = FluxDate.ACHIZITIE_TRANSBORDARE.getValue();
                break;
            case R.id.radioConfiscare:
                nTipTransport = FluxDate.CONFISCARE.getValue();
                break;
            case R.id.RadioAltele:
                nTipTransport = FluxDate.ALTE_SITUATII.getValue();
                break;

        }

        sNrApv = nTipTransport == FluxDate.LOC_RECOLTARE.getValue() ? avNrApvEdit.getText().toString(): "";
        sSerieML = nTipTransport == FluxDate.DEPOZIT.getValue() ? avMLSerieEdit.getText().toString(): "";
        sNumarPagina = nTipTransport == FluxDate.DEPOZIT.getValue() ? avNrPaginaEdit.getText().toString(): "";
        sPozitie = nTipTransport == FluxDate.DEPOZIT.getValue() ? avPozitieEdit.getText().toString(): "";
        sLocatie = nTipTransport == FluxDate.DEPOZIT.getValue() ? avLocatieEdit.getText().toString(): "";

        // Frontiera, Achizitie-Transbordare and Confiscare each have their own name field, but all
        // three go into the single sDenumire value.
        sDenumire = "";
        switch(tipTransportRadio.getCheckedRadioButtonId())
        {
            case R.id.radioFrontiera:
                sDenumire = avDenumireFrontieraEdit.getText().toString();
                break;
            case R.id.radioAchizTrans:
                sDenumire = avDenumireATEdit.getText().toString();
                break;
            case R.id.radioConfiscare:
                sDenumire = avDenumireConfiscareEdit.getText().toString();
                break;
        }

        sSerieFLEGT = nTipTransport == FluxDate.FRONTIERA.getValue() ? avSerieFLEGTEdit.getText().toString(): "";
        sSerieDVI = nTipTransport == FluxDate.FRONTIERA.getValue() ? avSerieDVIEdit.getText().toString(): "";
        sSerieAT = nTipTransport == FluxDate.ACHIZITIE_TRANSBORDARE.getValue() ? avSerieATEdit.getText().toString(): "";
        sNumarAT = nTipTransport == FluxDate.ACHIZITIE_TRANSBORDARE.getValue() ? avNumarATEdit.getText().toString(): "";
        sSerieConfiscare = nTipTransport == FluxDate.CONFISCARE.getValue() ? avSerieConfiscareEdit.getText().toString(): "";
        sObservatii = nTipTransport == FluxDate.ALTE_SITUATII.getValue() ? avObservatieEdit.getText().toString(): "";

        sNrVehicul = avNrVehiculEdit.getText().toString();
        sPctIncarcare = avPctIncarcareEdit.getText().toString();
        sPctDescarcare = avPctDescarcareEdit.getText().toString();
        sValTotal = avValTotalEdit.getText().toString();

        // In carrier mode the typed agent credentials become the main username and password, and
        // the stored login is sent as the carrier credentials. In agent mode the stored login is
        // the main pair and the carrier pair is empty.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if(bTransportator){
            sUsername = avUsernameAgent.getText().toString();
            sPassword = avPasswordAgent.getText().toString();

            sUsernameTransportator = prefs.getString(LoginActivity.KEY_USERNAME, "");
            sPasswordTransportator = prefs.getString(LoginActivity.KEY_PASSWORD, "");
        }else{
            sUsername = prefs.getString(LoginActivity.KEY_USERNAME, "");
            sPassword = prefs.getString(LoginActivity.KEY_PASSWORD, "");
            sUsernameTransportator = "";
            sPasswordTransportator = "";
        }

        // The device ID stays an empty string when the telephony service or its ID is missing.
        // getDeviceId is called twice, once for the null check and once to read the value.
        TelephonyManager telephonyManager = ((TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE));
        String strDeviceID = "";

        if(telephonyManager != null && telephonyManager.getDeviceId() != null){
            strDeviceID = telephonyManager.getDeviceId();
        }

        APVTransport apvTransport = new APVTransport(sAvSerie, sAvNr, nTipTransport, sNrApv, sSerieML, sNumarPagina, sPozitie, sLocatie, sDenumire, sSerieFLEGT, sSerieDVI, sSerieAT, sNumarAT, sSerieConfiscare, sObservatii, sNrVehicul, sPctIncarcare, sPctDescarcare, sValTotal, arrSpecSortCant, sUsername, sPassword, sUsernameTransportator, sPasswordTransportator, fGpsLat, fGpsLong, lTime, strDeviceID);

        // A carrier send is marked as finalised in both the online and offline state fields. A
        // correction then overwrites the online state below.
        if(bTransportator){
            apvTransport.setnStareCod(TipStareCod.COD_FINALIZAT.getValue());
            apvTransport.setnStareCodOffline(TipStareCodOffline.COD_FINALIZAT.getValue());
        }

        if(bIsApvCorectura)
        {
            // A correction is marked as corrected. It records the previous online code, taken
            // either from the stored transport's own online code or, for an offline transport,
            // from the online code that transport had recorded before, and it keeps the stored
            // offline state.
            apvTransport.setnStareCod(TipStareCod.COD_CORECTAT.getValue());

            //setez campurile de pe transportul anterior care exista
            if(apvTransportDeCorectat.getsCodOnline().length() > 0)
            {
                //fac corectura pe un transport anterior online
                apvTransport.setsCodOnlineAnterior(apvTransportDeCorectat.getsCodOnline());
            }
            else if(apvTransportDeCorectat.isbCodOffline() && apvTransportDeCorectat.getsCodOnlineAnterior().length() > 0)
            {
                //fac corectura pe un transport anterior offline care are stocat codul online anterior
                apvTransport.setsCodOnlineAnterior(apvTransportDeCorectat.getsCodOnlineAnterior());
            }

            apvTransport.setnStareCodOffline(apvTransportDeCorectat.getnStareCodOffline());

            // An offline transport stays offline when corrected: the new transport reuses the same
            // offline code, and the local request and object files stored under that code are
            // deleted before the send starts.
            if(apvTransportDeCorectat.isbCodOffline())
            {
                //fac corectura pe un transport offline
                //corectura pe un transport offline inseamna ca el o sa ramana offline si la corectura
                String sCodAnterior = apvTransportDeCorectat.getsCodOffline();

                apvTransport.setsCodOffline(apvTransportDeCorectat.getsCodOffline());
                apvTransport.setbCodOffline(true);

                //sterg fisierul offline corespunzator
                File dir = getActivity().getFilesDir();
                // The request file is named as the code followed by ".req", the same suffix
                // ValidateInput scans for, and the object file as "apv", the code and ".obj".
                // Since new File never returns null, delete is always attempted, and it simply
                // returns false if the file is missing.
                File fileReq = new File(dir, String.format("%s%s", sCodAnterior, ".req"));

                if(fileReq != null)
                {
                    fileReq.delete();
                }

                File fileObj = new File(dir, String.format("apv%s%s", sCodAnterior, ".obj"));

                if(fileObj != null)
                {
                    fileObj.delete();
                }
            }
        }

        // The task gets the activity, the transport and this fragment. The request string is built
        // with the app version, which is empty if the package lookup failed.
        SendDataToServerTask sendDataToServerTask = new SendDataToServerTask(getActivity(), apvTransport, MainFragment.this);
        sendDataToServerTask.execute(apvTransport.generateAPVRequest(appVersion));

        // The agent's credentials are cleared after each send, so every carrier send requires them
        // to be typed again.
        if(bTransportator){
            avUsernameAgent.setText("");
            avPasswordAgent.setText("");
        }

        // For Depozit the form is kept filled, so the next send can reuse most fields. For every
        // other type the whole form is cleared.
        if(apvTransport.getnTipTransport() != FluxDate.DEPOZIT.getValue()){
            ResetFields();
        }

        // Unticking the box disables the send button through its listener. This covers the Depozit
        // case, where ResetFields did not run.
        avCheckValidInfo.setChecked(false);
        // corectura s-a trimis, termenul ei nu mai blocheaza trimiterea urmatoare
        if(timerCorectura != null)
            timerCorectura.cancel();
        // Leaves correction mode even when ResetFields was skipped, so a following send from the
        // kept Depozit form is treated as a new transport.
        apvTransportDeCorectat = null;
        bIsApvCorectura = false;
    }

    /**
     * Stops the correction countdown before the view is destroyed, so onTick and onFinish never
     * write to views of a layout that no longer exists.
     */
    @Override
    public void onDestroyView() {
        if(timerCorectura != null)
            timerCorectura.cancel();
        super.onDestroyView();
    }
}
