/*
 * Holds the data for one APVTransport and turns it into an encrypted XML request. The data covers
 * identifiers, a transport type with its type-specific fields, a copied list of SpecSortCant
 * quantities, a location fix with its time, user and transporter logins, and the online and
 * offline code state. The main constructor takes every input field and puts the code-state fields
 * at their starting values. The copy constructor chains to it and then carries the code-state
 * fields over from the source. generateAPVRequest walks the fields into a tree rooted at SUMAL,
 * picking optional blocks by nTipTransport, the GPS values, bCodOffline, nStareCod and the
 * transporter login, then passes the text through ApvCryptDecrypt.Encrypt.
 */
package ro.belranix.apv.model;

import android.util.Xml;

import java.io.Serializable;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlSerializer;

import ro.belranix.apv.utils.ApvCryptDecrypt;
import ro.belranix.apv.utils.DecimalFormatter;

/**
 * Being Serializable, every field is written by Java serialization, including the SpecSortCant
 * list and the login strings.
 */
public class APVTransport implements Serializable {

  /**
   * Fixed version id for Java serialization; changing it makes instances serialized earlier fail
   * to read back with InvalidClassException.
   */
  private static final long serialVersionUID = 4808839901135483763L;
  /**
   * Written twice at most: under VALIDARE_USER always, and under VALIDARE_TRANSP when that block
   * is present.
   */
  private static final int nTipApp = 1;  // trimis in tagul TIPAPP

  private String sSerie;
  private String sNr;
  /**
   * Compared against the FluxDate values in generateAPVRequest. A value matching none of them
   * still gives a valid request, only without type-specific tags.
   */
  private int nTipTransport;
  private String sNrApv;
  private String sSerieML;
  private String sNumarPagina;
  private String sPozitie;
  private String sLocatie;
  private String sDenumire;
  private String sSerieFLEGT;
  private String sSerieDVI;
  private String sSerieAT;
  private String sNumarAT;
  private String sSerieConfiscare;
  private String sObservatii;
  private String sNrVehicul;
  private String sPctIncarcare;
  private String sPctDescarcare;
  private String sValTotal;
  /**
   * The constructor fills this with fresh copies. The getter hands out this same list, and the
   * setter stores the caller's list as is, so edits made through either show up in the next
   * request.
   */
  private ArrayList<SpecSortCant> arrSpecSortCant;
  private String sCodOnline;
  /**
   * Neither constructor sets this, so it stays null until setsDataOnline is called, and
   * generateAPVRequest does not write it.
   */
  private String sDataOnline;
  private boolean bCodOffline;            // verifica daca avem generat cod Offline sau nu;
  /**
   * Sent as CODOFFLINE only while bCodOffline is true; a non-empty value with the flag false is
   * left out.
   */
  private String sCodOffline;
  private boolean bEroareInvalid;
  private String sMsgEroareInvalid;
  private String sUsername;
  private String sPassword;
  private String sUsernameTransp;
  private String sPasswordTransp;
  /**
   * A value of 0.0 here, in fGpsLong or in lTime counts as no fix, and generateAPVRequest then
   * omits all location tags.
   */
  private double fGpsLat;
  private double fGpsLong;
  private long lTime;               // milisecunde de la 1 ianuarie 1970
  private String sDeviceId;             // IMEI-ul device-lui smartphone
  /**
   * Holds a TipStareCod int, not the enum constant. It starts at COD_NECORECTAT (0), and
   * COD_CORECTAT (1) enables the CODANT tag.
   */
  private int nStareCod;
  /**
   * Holds a TipStareCodOffline int, starting at COD_UNDEFINED (-1).
   */
  private int nStareCodOffline;
  /**
   * Sent as CODANT only in the COD_CORECTAT state, and its length is read then, so it must not be
   * null while nStareCod is 1.
   */
  private String sCodOnlineAnterior;
  /**
   * Stamped with the clock at construction. None of the setters here refresh it, so code that
   * edits fields updates it through setlLastTimeModified when it needs to.
   */
  private long lLastTimeModified;

  /**
   * arrSpecSortCant must not be null, because its size is read. The other strings are stored as
   * given, while the code-state fields are reset whatever the caller holds.
   */
  public APVTransport(String sSerie, String sNr, int nTipTransport,
                      String sNrApv, String sSerieML, String sNumarPagina,
                      String sPozitie, String sLocatie, String sDenumire,
                      String sSerieFLEGT, String sSerieDVI, String sSerieAT,
                      String sNumarAT, String sSerieConfiscare, String sObservatii,
                      String sNrVehicul, String sPctIncarcare, String sPctDescarcare,
                      String sValTotal, ArrayList<SpecSortCant> arrSpecSortCant, String sUsername,
                      String sPassword, String sUsernameTransp,
                      String sPasswordTransp, double fGpsLat, double fGpsLong,
                      long lTime, String sDeviceId) {
    super();

    this.sSerie = sSerie;
    this.sNr = sNr;
    this.nTipTransport = nTipTransport;

    this.sNrApv = sNrApv;
    this.sSerieML = sSerieML;
    this.sNumarPagina = sNumarPagina;
    this.sPozitie = sPozitie;
    this.sLocatie = sLocatie;

    this.sDenumire = sDenumire;
    this.sSerieFLEGT = sSerieFLEGT;
    this.sSerieDVI = sSerieDVI;
    this.sSerieAT = sSerieAT;
    this.sNumarAT = sNumarAT;
    this.sSerieConfiscare = sSerieConfiscare;

    this.sObservatii = sObservatii;
    this.sNrVehicul = sNrVehicul;

    this.sPctIncarcare = sPctIncarcare;
    this.sPctDescarcare = sPctDescarcare;

    this.sValTotal = sValTotal;

    // Rebuilds the list with a new SpecSortCant per entry, so later changes to the caller's list
    // or to an entry's cantitate don't reach this object. The specie and sortiment references are
    // passed through, so those ObjIdNume objects are shared with the source.
    this.arrSpecSortCant = new ArrayList<SpecSortCant>();
    for (int i = 0; i < arrSpecSortCant.size(); i++) {
      this.arrSpecSortCant.add(new SpecSortCant(arrSpecSortCant.get(i).getSpecie(),
          arrSpecSortCant.get(i).getSortiment(), arrSpecSortCant.get(i).getCantitate()));
    }

    this.sCodOnline = "";                // initial goala
    this.bCodOffline = false;            // initial false
    this.sCodOffline = "";               // initial goala
    this.bEroareInvalid = false;         // initial false
    this.sMsgEroareInvalid = "";         // initial goala

    this.sUsername = sUsername;
    this.sPassword = sPassword;
    this.sUsernameTransp = sUsernameTransp;
    this.sPasswordTransp = sPasswordTransp;

    this.fGpsLat = fGpsLat;
    this.fGpsLong = fGpsLong;
    this.lTime = lTime;
    this.setsDeviceId(sDeviceId);

    // Every new object starts uncorrected with an undefined offline state; the copy constructor
    // overwrites both right after.
    this.nStareCod = TipStareCod.COD_NECORECTAT.getValue();
    this.nStareCodOffline = TipStareCodOffline.COD_UNDEFINED.getValue();
    this.sCodOnlineAnterior = "";
    // For example, an object built by the copy constructor first gets the current time here, then
    // takes the source's value.
    this.lLastTimeModified = System.currentTimeMillis();
  }

  /**
   * Chains to the main constructor, which copies t's SpecSortCant list, then restores the state
   * fields that constructor has just reset. sCodOnline, bEroareInvalid and sMsgEroareInvalid come
   * back at their defaults, and sDataOnline stays null, so those four are not carried over from t.
   */
  public APVTransport(APVTransport t) {
    this(t.getsSerie(), t.getsNr(), t.getnTipTransport(),
        t.getsNrApv(), t.getsSerieML(), t.getsNumarPagina(),
        t.getsPozitie(), t.getsLocatie(), t.getsDenumire(),
        t.getsSerieFLEGT(), t.getsSerieDVI(), t.getsSerieAT(),
        t.getsNumarAT(), t.getsSerieConfiscare(), t.getsObservatii(),
        t.sNrVehicul, t.getsPctIncarcare(), t.getsPctDescarcare(),
        t.getsValTotal(), t.getArrSpecSortCant(), t.getsUsername(),
        t.getsPassword(), t.getsUsernameTransp(),
        t.getsPasswordTransp(), t.getfGpsLat(), t.getfGpsLon(),
        t.getlTime(), t.getsDeviceId());

    // These assignments must follow the this(...) call, which sets nStareCod to COD_NECORECTAT,
    // lLastTimeModified to now and the offline code to false and empty; placed before it, they
    // would be overwritten.
    this.nStareCod = t.nStareCod;
    this.nStareCodOffline = t.nStareCodOffline;
    this.sCodOnlineAnterior = t.sCodOnlineAnterior;
    this.lLastTimeModified = t.lLastTimeModified;
    this.bCodOffline = t.bCodOffline;
    this.sCodOffline = t.getsCodOffline();
  }


  public String getsSerie() {
    return sSerie;
  }

  public void setsSerie(String sSerie) {
    this.sSerie = sSerie;
  }

  public String getsNr() {
    return sNr;
  }

  public void setsNr(String sNr) {
    this.sNr = sNr;
  }

  public int getnTipTransport() {
    return nTipTransport;
  }

  public void setnTipTransport(int nTipTransport) {
    this.nTipTransport = nTipTransport;
  }

  public String getsNrApv() {
    return sNrApv;
  }

  public void setsNrApv(String sNrApv) {
    this.sNrApv = sNrApv;
  }

  public String getsSerieML() {
    return sSerieML;
  }

  public void setsSerieML(String sSerieML) {
    this.sSerieML = sSerieML;
  }

  public String getsNumarPagina() {
    return sNumarPagina;
  }

  public void setsNumarPagina(String sNumarPagina) {
    this.sNumarPagina = sNumarPagina;
  }

  public String getsPozitie() {
    return sPozitie;
  }

  public void setsPozitie(String sPozitie) {
    this.sPozitie = sPozitie;
  }

  public String getsLocatie() {
    return sLocatie;
  }

  public void setsLocatie(String sLocatie) {
    this.sLocatie = sLocatie;
  }

  public String getsDenumire() {
    return sDenumire;
  }

  public void setsDenumire(String sDenumire) {
    this.sDenumire = sDenumire;
  }

  public String getsSerieFLEGT() {
    return sSerieFLEGT;
  }

  public void setsSerieFLEGT(String sSerieFLEGT) {
    this.sSerieFLEGT = sSerieFLEGT;
  }

  public String getsSerieDVI() {
    return sSerieDVI;
  }

  public String getsSerieAT() {
    return sSerieAT;
  }

  public void setsSerieAT(String sSerieAT) {
    this.sSerieAT = sSerieAT;
  }

  public String getsNumarAT() {
    return sNumarAT;
  }

  public void setsNumarAT(String sNumarAT) {
    this.sNumarAT = sNumarAT;
  }

  public void setsSerieDVI(String sSerieDVI) {
    this.sSerieDVI = sSerieDVI;
  }

  public String getsSerieConfiscare() {
    return sSerieConfiscare;
  }

  public void setsSerieConfiscare(String sSerieConfiscare) {
    this.sSerieConfiscare = sSerieConfiscare;
  }

  public String getsObservatii() {
    return sObservatii;
  }

  public void setsObservatii(String sObservatii) {
    this.sObservatii = sObservatii;
  }

  public String getsNrVehicul() {
    return sNrVehicul;
  }

  public void setsNrVehicul(String sNrVehicul) {
    this.sNrVehicul = sNrVehicul;
  }

  public String getsPctIncarcare() {
    return sPctIncarcare;
  }

  public void setsPctIncarcare(String sPctIncarcare) {
    this.sPctIncarcare = sPctIncarcare;
  }

  public String getsPctDescarcare() {
    return sPctDescarcare;
  }

  public void setsPctDescarcare(String sPctDescarcare) {
    this.sPctDescarcare = sPctDescarcare;
  }

  public String getsValTotal() {
    return sValTotal;
  }

  public void setsValTotal(String sValTotal) {
    this.sValTotal = sValTotal;
  }

  public ArrayList<SpecSortCant> getArrSpecSortCant() {
    return arrSpecSortCant;
  }

  public void setArrSpecSortCant(ArrayList<SpecSortCant> arrSpecSortCant) {
    this.arrSpecSortCant = arrSpecSortCant;
  }

  public String getsCodOnline() {
    return sCodOnline;
  }

  public void setsCodOnline(String sCodOnline) {
    this.sCodOnline = sCodOnline;
  }

  public String getsDataOnline() {
    return sDataOnline;
  }

  public void setsDataOnline(String sDataOnline) {
    this.sDataOnline = sDataOnline;
  }

  public boolean isbCodOffline() {
    return bCodOffline;
  }

  public void setbCodOffline(boolean bCodOffline) {
    this.bCodOffline = bCodOffline;
  }

  public String getsCodOffline() {
    return sCodOffline;
  }

  public void setsCodOffline(String sCodOffline) {
    this.sCodOffline = sCodOffline;
  }

  public boolean isbEroareInvalid() {
    return bEroareInvalid;
  }

  public void setbEroareInvalid(boolean bEroareInvalid) {
    this.bEroareInvalid = bEroareInvalid;
  }

  public String getsMsgEroareInvalid() {
    return sMsgEroareInvalid;
  }

  public void setsMsgEroareInvalid(String sMsgEroareInvalid) {
    this.sMsgEroareInvalid = sMsgEroareInvalid;
  }

  public String getsUsername() {
    return sUsername;
  }

  public void setsUsername(String sUsername) {
    this.sUsername = sUsername;
  }

  public String getsPassword() {
    return sPassword;
  }

  public void setsPassword(String sPassword) {
    this.sPassword = sPassword;
  }

  public String getsUsernameTransp() {
    return sUsernameTransp;
  }

  public void setsUsernameTransp(String sUsernameTransp) {
    this.sUsernameTransp = sUsernameTransp;
  }

  public String getsPasswordTransp() {
    return sPasswordTransp;
  }

  public void setsPasswordTransp(String sPasswordTransp) {
    this.sPasswordTransp = sPasswordTransp;
  }

  public double getfGpsLat() {
    return fGpsLat;
  }

  public void setfGpsLat(double fGpsLat) {
    this.fGpsLat = fGpsLat;
  }

  /**
   * Reads the field fGpsLong; this accessor pair is named with Lon while the field and the
   * constructor parameter use Long.
   */
  public double getfGpsLon() {
    return fGpsLong;
  }

  public void setfGpsLon(double fGpsLon) {
    this.fGpsLong = fGpsLon;
  }

  public long getlTime() {
    return lTime;
  }

  public void setlTime(long lTime) {
    this.lTime = lTime;
  }

  public String getsDeviceId() {
    return sDeviceId;
  }

  public void setsDeviceId(String sDeviceId) {
    this.sDeviceId = sDeviceId;
  }

  public int getnStareCod() {
    return nStareCod;
  }

  public void setnStareCod(int nStareCod) {
    this.nStareCod = nStareCod;
  }

  public String getsCodOnlineAnterior() {
    return sCodOnlineAnterior;
  }

  public int getnStareCodOffline() {
    return nStareCodOffline;
  }

  public void setnStareCodOffline(int nStareCodOffline) {
    this.nStareCodOffline = nStareCodOffline;
  }

  public void setsCodOnlineAnterior(String sCodOnlineAnterior) {
    this.sCodOnlineAnterior = sCodOnlineAnterior;
  }

  public long getlLastTimeModified() {
    return lLastTimeModified;
  }

  public void setlLastTimeModified(long lLastTimeModified) {
    this.lLastTimeModified = lLastTimeModified;
  }

  /**
   * Builds the XML in a StringWriter and returns its encrypted form. sAppVersion is written only
   * inside the transporter block, so it is dropped when that block is skipped.
   */
  public String generateAPVRequest(String sAppVersion) {
    XmlSerializer serializer = Xml.newSerializer();
    StringWriter writer = new StringWriter();
    try {
      serializer.setOutput(writer);

      // startDocument is not called, so the output begins directly with the SUMAL element and
      // carries no XML declaration.
      serializer.startTag("", "SUMAL");			// Tag de inceput

      serializer.startTag("", "AVS");
      serializer.text(sSerie);
      serializer.endTag("", "AVS");

      serializer.startTag("", "AVN");
      serializer.text(sNr);
      serializer.endTag("", "AVN");

      // The int is written in decimal; for example DEPOZIT gives 1 and ALTE_SITUATII gives 5.
      serializer.startTag("", "TIP");
      serializer.text(Integer.valueOf(nTipTransport).toString());
      serializer.endTag("", "TIP");

      // The branches are separate ifs, but the FluxDate values are distinct, so at most one fires.
      // For example, nTipTransport 1 (DEPOZIT) adds DS, DNP, DP and INC between TIP and DSC.
      if (nTipTransport == FluxDate.LOC_RECOLTARE.getValue()) {
        serializer.startTag("", "APV");
        serializer.text(sNrApv);
        serializer.endTag("", "APV");
      }

      if (nTipTransport == FluxDate.DEPOZIT.getValue()) {
        serializer.startTag("", "DS");
        serializer.text(sSerieML);
        serializer.endTag("", "DS");

        serializer.startTag("", "DNP");
        serializer.text(sNumarPagina);
        serializer.endTag("", "DNP");

        serializer.startTag("", "DP");
        serializer.text(sPozitie);
        serializer.endTag("", "DP");

        // INC carries sLocatie in this branch but sDenumire in the FRONTIERA,
        // ACHIZITIE_TRANSBORDARE and CONFISCARE branches.
        serializer.startTag("", "INC");
        serializer.text(sLocatie);
        serializer.endTag("", "INC");
      }

      if (nTipTransport == FluxDate.FRONTIERA.getValue()) {
        serializer.startTag("", "INC");
        serializer.text(sDenumire);
        serializer.endTag("", "INC");

        serializer.startTag("", "FLEGT");
        serializer.text(sSerieFLEGT);
        serializer.endTag("", "FLEGT");

        serializer.startTag("", "DVI");
        serializer.text(sSerieDVI);
        serializer.endTag("", "DVI");
      }

      if (nTipTransport == FluxDate.ACHIZITIE_TRANSBORDARE.getValue()) {
        serializer.startTag("", "INC");
        serializer.text(sDenumire);
        serializer.endTag("", "INC");

        serializer.startTag("", "ATS");
        serializer.text(sSerieAT);
        serializer.endTag("", "ATS");

        serializer.startTag("", "ATN");
        serializer.text(sNumarAT);
        serializer.endTag("", "ATN");
      }

      if (nTipTransport == FluxDate.CONFISCARE.getValue()) {
        serializer.startTag("", "INC");
        serializer.text(sDenumire);
        serializer.endTag("", "INC");

        serializer.startTag("", "PVS");
        serializer.text(sSerieConfiscare);
        serializer.endTag("", "PVS");
      }

      if (nTipTransport == FluxDate.ALTE_SITUATII.getValue()) {
        serializer.startTag("", "OBS");
        serializer.text(sObservatii);
        serializer.endTag("", "OBS");
      }

      // From here on, tags are written for every transport type in a fixed order: DSC, NRM, VT,
      // ID, then SPECII.
      serializer.startTag("", "DSC");
      serializer.text(sPctDescarcare);
      serializer.endTag("", "DSC");

      serializer.startTag("", "NRM");
      serializer.text(sNrVehicul);
      serializer.endTag("", "NRM");

      serializer.startTag("", "VT");
      serializer.text(sValTotal);
      serializer.endTag("", "VT");

      serializer.startTag("", "ID");
      serializer.text("1234");
      serializer.endTag("", "ID");

		/*****************  Pentru Specii/Sortim/Cant  *****************/
      serializer.startTag("", "SPECII");
      // SP, ST and CT are written as flat siblings with no wrapper per entry, so each entry shows
      // up as three consecutive tags in list order. An empty list yields an empty SPECII element.
      for (int i = 0; i < arrSpecSortCant.size(); i++) {
        serializer.startTag("", "SP");
        // Only the IDs of specie and sortiment are sent, not their other data.
        serializer.text(String.format("%d", arrSpecSortCant.get(i).getSpecie().getID()));
        serializer.endTag("", "SP");

        serializer.startTag("", "ST");
        serializer.text(String.format("%d", arrSpecSortCant.get(i).getSortiment().getID()));
        serializer.endTag("", "ST");

        serializer.startTag("", "CT");
        // The quantity text comes from DecimalFormatter.FormatValue rather than Float.toString, so
        // its layout follows that helper.
        serializer.text(DecimalFormatter.FormatValue(arrSpecSortCant.get(i).getCantitate()));
        serializer.endTag("", "CT");
      }
      serializer.endTag("", "SPECII");

      // All three must be nonzero; a latitude of exactly 0.0, for example, drops GPSLAT, GPSLONG
      // and DATE together.
      if (fGpsLat != 0.0 && fGpsLong != 0.0 && lTime != 0) {
        // nu trimitem valorile implicite
        serializer.startTag("", "GPSLAT");
        // Double.toString gives plain decimals for magnitudes of 0.001 or more, so 44.4268 is
        // written as 44.4268; smaller magnitudes switch to E notation, such as 1.0E-4.
        serializer.text(Double.toString(fGpsLat));
        serializer.endTag("", "GPSLAT");

        serializer.startTag("", "GPSLONG");
        serializer.text(Double.toString(fGpsLong));
        serializer.endTag("", "GPSLONG");

        serializer.startTag("", "DATE");
        Date date = new Date(lTime);
        // The date is formatted in the device's default time zone and locale, with a four-digit
        // year and 24-hour time. A new formatter is built on each call, so none is shared between
        // threads.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss",
            Locale.getDefault());
        serializer.text(sdf.format(date));
        serializer.endTag("", "DATE");
      }

      // The flag alone decides; sCodOffline is written as it stands, even when empty.
      if (bCodOffline) {
        serializer.startTag("", "CODOFFLINE");
        serializer.text(sCodOffline);
        serializer.endTag("", "CODOFFLINE");
      }

      // The && short-circuits, so sCodOnlineAnterior's length is read only in the COD_CORECTAT
      // state; in any other state a null value causes no failure.
      if (nStareCod == TipStareCod.COD_CORECTAT.getValue()
          && sCodOnlineAnterior.length() > 0) {
        serializer.startTag("", "CODANT");
        serializer.text(sCodOnlineAnterior);
        serializer.endTag("", "CODANT");
      }



      // IMEI carries sDeviceId, which comes through the constructor or setsDeviceId.
      serializer.startTag("", "IMEI");
      serializer.text(sDeviceId);
      serializer.endTag("", "IMEI");

      // This block is written on every call, with USER, PSW and TIPAPP in that order.
      serializer.startTag("", "VALIDARE_USER");

      serializer.startTag("", "USER");
      serializer.text(sUsername);
      serializer.endTag("", "USER");

      serializer.startTag("", "PSW");
      serializer.text(sPassword);
      serializer.endTag("", "PSW");

      serializer.startTag("", "TIPAPP");
      serializer.text(Integer.valueOf(nTipApp).toString());
      serializer.endTag("", "TIPAPP");

      serializer.endTag("", "VALIDARE_USER");

      // Datele transportatorului se trimit doar daca user-ul si parola sunt completate
      if (sUsernameTransp.length() > 0 && sPasswordTransp.length() > 0) {
        // Both transporter strings must be non-null to get past the check above. If either is
        // null, length() throws and the whole call fails with RuntimeException instead of skipping
        // the block.
        serializer.startTag("", "VALIDARE_TRANSP");

        serializer.startTag("", "USER");
        serializer.text(sUsernameTransp);
        serializer.endTag("", "USER");

        serializer.startTag("", "PSW");
        serializer.text(sPasswordTransp);
        serializer.endTag("", "PSW");

        serializer.startTag("", "TIPAPP");
        serializer.text(Integer.valueOf(nTipApp).toString());
        serializer.endTag("", "TIPAPP");

        serializer.startTag("", "OS");
        serializer.text("Android");
        serializer.endTag("", "OS");

        serializer.startTag("", "VERSAPP");
        serializer.text(sAppVersion);
        serializer.endTag("", "VERSAPP");

        serializer.endTag("", "VALIDARE_TRANSP");
      }

      serializer.endTag("", "SUMAL");			// Tag de final

      // endDocument closes any still-open tags and flushes the serializer into writer, so it must
      // run before writer.toString() is read.
      serializer.endDocument();
      // Callers get the output of ApvCryptDecrypt.Encrypt, not the plain XML built above.
      return ApvCryptDecrypt.Encrypt(writer.toString());
    } catch (Exception e) {
      // Any exception in the block, checked or not, including one from Encrypt, reaches the caller
      // as a RuntimeException wrapping it, and nothing is returned.
      throw new RuntimeException(e);
    }
  }
}
