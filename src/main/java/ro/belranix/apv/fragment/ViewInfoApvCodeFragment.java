/*
 * Displays one transport record held by the hosting ViewInfoApvCodeActivity: status lines, the
 * details section that matches its transport type, the species and assortment list and, when the
 * record qualifies, a correction panel. All of this is filled in one pass in onCreateView. If the
 * activity has no record, the bare inflated layout is returned. A timed correction window is
 * driven by the countDownTimer field, which onDestroyView cancels. Pressing the correction button
 * marks the record corrected and hands it back to MainActivity as an Intent extra.
 */
package ro.belranix.apv.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

import ro.belranix.apv.R;
import ro.belranix.apv.activity.MainActivity;
import ro.belranix.apv.activity.ViewInfoApvCodeActivity;
import ro.belranix.apv.model.APVTransport;
import ro.belranix.apv.model.FluxDate;
import ro.belranix.apv.model.TipStareCod;
import ro.belranix.apv.model.TipStareCodOffline;
import ro.belranix.apv.utils.DecimalFormatter;

public class ViewInfoApvCodeFragment extends Fragment {
    /**
     * Correction window in milliseconds: 10 * 1000 * 60 = 600000, ten minutes counted from the
     * record's last modification time.
     */
    public static final long maxModifyTime = 10 * 1000 * 60;

    // The correction countdown, stopped when the view goes
    private CountDownTimer countDownTimer;

    /**
     * Fragment needs a public no-argument constructor so the framework can re-create it, so this
     * stays even though it does nothing.
     */
    public ViewInfoApvCodeFragment() {

    }

    /**
     * The activity is cast to ViewInfoApvCodeActivity, so this fragment only works inside that
     * activity; any other host throws ClassCastException at the cast.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_view_info_apv_code,
                container, false);

        if (((ViewInfoApvCodeActivity) getActivity()).getApvTransportInfo() != null) {

            final APVTransport apvTransport = ((ViewInfoApvCodeActivity) getActivity()).getApvTransportInfo();

            TextView tvSerieAviz = (TextView) rootView.findViewById(R.id.tv_serieAviz_APV);
            TextView tvNrAviz = (TextView) rootView.findViewById(R.id.tv_nrAviz_APV);
            final CheckedTextView tvTipTransport = (CheckedTextView) rootView.findViewById(R.id.tv_tipTransport_APV);
            TextView tvNrVehicul = (TextView) rootView.findViewById(R.id.tv_nrVehicul_APV);
            TextView tvPctDescarcare = (TextView) rootView.findViewById(R.id.tv_pctDescarcare_APV);
            TextView tvVTotal = (TextView) rootView.findViewById(R.id.tv_vtotal_APV);
            TextView tvSpecSort = (TextView) rootView.findViewById(R.id.tv_specSort_APV);
            LinearLayout rlStatus = (LinearLayout) rootView.findViewById(R.id.lnStatusAPV);
            LinearLayout lnLocRecoltare = (LinearLayout) rootView.findViewById(R.id.lnLocRecoltare);
            LinearLayout lnDepozit = (LinearLayout) rootView.findViewById(R.id.lnDepozit);
            LinearLayout lnFrontiera = (LinearLayout) rootView.findViewById(R.id.lnFrontiera);
            LinearLayout lnAchizTrans = (LinearLayout) rootView.findViewById(R.id.lnAchizTrans);
            LinearLayout lnConfiscare = (LinearLayout) rootView.findViewById(R.id.lnConfiscare);
            LinearLayout lnAlteSituatii = (LinearLayout) rootView.findViewById(R.id.lnAlteSituatii);
            LinearLayout lnPctIncarcare = (LinearLayout) rootView.findViewById(R.id.lnPctIncarcare);
            LinearLayout lnDate = (LinearLayout) rootView.findViewById(R.id.lnApvDate);
            final LinearLayout lnCorectare = (LinearLayout) rootView.findViewById(R.id.lnModifyData);
            Button btnCorectare = (Button) rootView.findViewById(R.id.btnCorectare);
            TextView tvStatusApv = (TextView) rootView.findViewById(R.id.tvStatusTransport);
            TextView tvStatusOnline = (TextView) rootView.findViewById(R.id.tvStatusOnline);
            TextView tvDateApv = (TextView) rootView.findViewById(R.id.tvApvDate);
            final TextView tvCountDown = (TextView) rootView.findViewById(R.id.tvCountDown);

            // The status block appears if the record has an invalid error, an offline code, or a
            // non-empty online code; getsCodOnline is dereferenced, so it must not be null.
            rlStatus.setVisibility(apvTransport.isbEroareInvalid() || apvTransport.isbCodOffline() || apvTransport.getsCodOnline().length() > 0 ? View.VISIBLE : View.GONE);
            tvStatusApv.setVisibility(apvTransport.isbEroareInvalid() || apvTransport.isbCodOffline() ? View.VISIBLE : View.GONE);
            tvStatusOnline.setVisibility(apvTransport.getsCodOnline().length() > 0 ? View.VISIBLE : View.GONE);
            if (apvTransport.getsCodOnline().length() > 0) {
                tvStatusOnline.setText("Cod Online: " + apvTransport.getsCodOnline() + "\n" + "Data cod: " + apvTransport.getsDataOnline());
                tvStatusOnline.setTextColor(Color.BLUE);
            }

            // An invalid error takes precedence: when both flags are set, only the red error
            // message is shown and the offline code is not.
            if (apvTransport.isbEroareInvalid()) {
                tvStatusApv.setText(apvTransport.getsMsgEroareInvalid());
                tvStatusApv.setTextColor(Color.RED);
            } else if (apvTransport.isbCodOffline()) {
                tvStatusApv.setText("Cod Offline: " + apvTransport.getsCodOffline());
                tvStatusApv.setTextColor(Color.rgb(34, 177, 76));
            }

            // Every type-specific section is hidden first, and the checks below reveal the one for
            // the record's type. A type that matches no FluxDate value leaves all sections hidden
            // and the type label empty.
            lnLocRecoltare.setVisibility(View.GONE);
            lnDepozit.setVisibility(View.GONE);
            lnFrontiera.setVisibility(View.GONE);
            lnAchizTrans.setVisibility(View.GONE);
            lnConfiscare.setVisibility(View.GONE);
            lnAlteSituatii.setVisibility(View.GONE);
            lnPctIncarcare.setVisibility(View.GONE);

            String strTipTransport = "";

            // These are separate ifs, not else-if, so strTipTransport ends up holding the label of
            // the last matching check.
            if (apvTransport.getnTipTransport() == FluxDate.LOC_RECOLTARE.getValue()) {
                TextView tvNrAPV = (TextView) rootView.findViewById(R.id.tv_nrApv_APV);

                tvNrAPV.setText(apvTransport.getsNrApv());

                lnLocRecoltare.setVisibility(View.VISIBLE);

                strTipTransport = getResources().getString(R.string.str_LoculRecoltarii);
            }
            // Depot records show series, page number, position and location, all taken from the
            // record as text.
            if (apvTransport.getnTipTransport() == FluxDate.DEPOZIT.getValue()) {

                TextView tvSerieDep = (TextView) rootView.findViewById(R.id.tv_serieDepozit_info);
                TextView tvNrPagDep = (TextView) rootView.findViewById(R.id.tv_nrPagDepozit_info);
                TextView tvPozDep = (TextView) rootView.findViewById(R.id.tv_pozDepozit_info);
                TextView tvLocatieDep = (TextView) rootView.findViewById(R.id.tv_LocatieDepozit_info);

                tvSerieDep.setText(apvTransport.getsSerieML());
                tvNrPagDep.setText(apvTransport.getsNumarPagina());
                tvPozDep.setText(apvTransport.getsPozitie());
                tvLocatieDep.setText(apvTransport.getsLocatie());

                lnDepozit.setVisibility(View.VISIBLE);

                strTipTransport = getResources().getString(R.string.str_Depozit);
            }
            // Border records reuse getsDenumire for the name, as do the acquisition and
            // confiscation branches, each with its own series fields.
            if (apvTransport.getnTipTransport() == FluxDate.FRONTIERA.getValue()) {
                TextView tvDenumireFront = (TextView) rootView.findViewById(R.id.tv_denumireFront_info);
                TextView tvSerieFLEGT = (TextView) rootView.findViewById(R.id.tv_FLEGTFront_info);
                TextView tvSerieDVI = (TextView) rootView.findViewById(R.id.tv_DVIFront_info);

                tvDenumireFront.setText(apvTransport.getsDenumire());
                tvSerieFLEGT.setText(apvTransport.getsSerieFLEGT());
                tvSerieDVI.setText(apvTransport.getsSerieDVI());

                lnFrontiera.setVisibility(View.VISIBLE);

                strTipTransport = getResources().getString(R.string.str_Frontiera);
            }
            if (apvTransport.getnTipTransport() == FluxDate.ACHIZITIE_TRANSBORDARE.getValue()) {
                TextView tvDenumireAT = (TextView) rootView.findViewById(R.id.tv_denumireAT_info);
                TextView tvSerieAT = (TextView) rootView.findViewById(R.id.tv_serieAT_info);
                TextView tvNrAT = (TextView) rootView.findViewById(R.id.tv_numarAT_info);

                tvDenumireAT.setText(apvTransport.getsDenumire());
                tvSerieAT.setText(apvTransport.getsSerieAT());
                tvNrAT.setText(apvTransport.getsNumarAT());

                lnAchizTrans.setVisibility(View.VISIBLE);

                strTipTransport = getResources().getString(R.string.str_AchizTrans);
            }
            if (apvTransport.getnTipTransport() == FluxDate.CONFISCARE.getValue()) {
                TextView tvDenumireConf = (TextView) rootView.findViewById(R.id.tv_denumireConf_info);
                TextView tvSeriePV = (TextView) rootView.findViewById(R.id.tv_seriePV_info);

                tvDenumireConf.setText(apvTransport.getsDenumire());
                tvSeriePV.setText(apvTransport.getsSerieConfiscare());

                lnConfiscare.setVisibility(View.VISIBLE);

                strTipTransport = getResources().getString(R.string.str_Confiscare);
            }
            if (apvTransport.getnTipTransport() == FluxDate.ALTE_SITUATII.getValue()) {
                TextView tvObservatii = (TextView) rootView.findViewById(R.id.tv_observatiiInfo);

                tvObservatii.setText(apvTransport.getsObservatii());

                lnAlteSituatii.setVisibility(View.VISIBLE);

                strTipTransport = getResources().getString(R.string.str_AlteSituatii);
            }

            // The label is set and checked in every case, even when no type matched and the string
            // is empty.
            tvTipTransport.setText(strTipTransport);
            tvTipTransport.setChecked(true);

            lnDate.setVisibility(View.GONE);
            // A time of 0 means no date, so the text keeps its layout value; otherwise the
            // milliseconds are shown through Date.toString in the device's default zone.
            if (apvTransport.getlTime() != 0) {
                Date date = new Date(apvTransport.getlTime());

                tvDateApv.setText(date.toString());
            }

            tvSerieAviz.setText(apvTransport.getsSerie());
            tvNrAviz.setText(apvTransport.getsNr());
            tvNrVehicul.setText(apvTransport.getsNrVehicul());
            tvPctDescarcare.setText(apvTransport.getsPctDescarcare());
            tvVTotal.setText(apvTransport.getsValTotal());

            // The text is cleared and then appended entry by entry as "species-assortment
            // (quantity)", with a newline after each entry except the last, so two entries give
            // two lines and no trailing break.
            tvSpecSort.setText("");
            for (int i = 0; i < apvTransport.getArrSpecSortCant().size(); i++)
                tvSpecSort.append(String.format("%s-%s (%s)%s", apvTransport.getArrSpecSortCant().get(i).getSpecie().getNume(),
                        apvTransport.getArrSpecSortCant().get(i).getSortiment().getNume(), DecimalFormatter.FormatValue(apvTransport.getArrSpecSortCant().get(i).getCantitate()),
                        i == apvTransport.getArrSpecSortCant().size() - 1 ? "" : "\n"));

            // The correction panel shows in two cases: the code is uncorrected and was modified
            // less than maxModifyTime ago, or the offline state is invalid and the invalid-error
            // flag is set. For example, a modification 4 minutes ago gives 240000 < 600000, so the
            // panel is shown.
            if ((apvTransport.getnStareCod() == TipStareCod.COD_NECORECTAT.getValue() &&
                    System.currentTimeMillis() - apvTransport.getlLastTimeModified() < maxModifyTime)
                    || (apvTransport.getnStareCodOffline() == TipStareCodOffline.COD_INVALID.getValue()
                    && apvTransport.isbEroareInvalid())) {
                lnCorectare.setVisibility(View.VISIBLE);

                // The time test is evaluated again here because only the timed case gets a
                // countdown. The invalid-offline case hides the countdown and keeps the panel open
                // with no time limit.
                if (apvTransport.getnStareCod() == TipStareCod.COD_NECORECTAT.getValue() &&
                        System.currentTimeMillis() - apvTransport.getlLastTimeModified() < maxModifyTime) {
                    // The countdown runs for the rest of the window: 600000 - 240000 = 360000 ms,
                    // ticking once a second. Its reference is kept in the field so it can be
                    // cancelled later.
                    countDownTimer = new CountDownTimer(maxModifyTime - (System.currentTimeMillis() - apvTransport.getlLastTimeModified()), 1000) {
                        public void onTick(long millisUntilFinished) {
                            // The remaining milliseconds are shown as minutes and seconds, so 360000
                            // shows as "06:00".
                            tvCountDown.setText(String.format("%02d:%02d", millisUntilFinished / 60000, millisUntilFinished / 1000 % 60));
                        }

                        // When the window runs out, the whole panel is hidden, button included,
                        // even if the record also met the invalid-offline condition.
                        public void onFinish() {
                            lnCorectare.setVisibility(View.GONE);
                        }
                    }.start();
                } else
                    tvCountDown.setVisibility(View.GONE);

                // The click changes the same APVTransport object the activity returned, so the
                // activity's copy also shows it as corrected.
                btnCorectare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        apvTransport.setnStareCod(TipStareCod.COD_CORECTAT.getValue());
                        // A non-empty online code is copied into the previous-code field before
                        // the record is sent on.
                        if (apvTransport.getsCodOnline().length() > 0)
                            apvTransport.setsCodOnlineAnterior(apvTransport.getsCodOnline());

                        Intent i = new Intent(getActivity(), MainActivity.class);
                        // CLEAR_TOP finishes any activities above an existing MainActivity in the
                        // task, this one included, and delivers the intent to that instance.
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("apvTransport", apvTransport);
                        getActivity().startActivity(i);
                    }
                });
            } else
                lnCorectare.setVisibility(View.GONE);

        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The field is null when the panel was not shown or had no time limit. Cancelling stops
        // onTick and onFinish from touching views after they are destroyed.
        if (countDownTimer != null)
            countDownTimer.cancel();
        // The superclass call comes after the cancel, so the timer is stopped before the view
        // hierarchy is torn down.
        super.onDestroyView();
    }
}
