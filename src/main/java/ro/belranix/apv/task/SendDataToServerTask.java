/*
 * Sends one request line to the server over a TCP socket, decrypts the reply and records the
 * outcome in an APVTransport, which it saves as serialized files in app-private storage. It has
 * two modes: a new request built from a transport, or a resend of a stored request named by an
 * offline code. If a new request cannot reach the server, it makes an offline code and stores the
 * request text and the object under that code. doInBackground reports through its returned string,
 * which holds either a reply with COD/DATA tags or text starting with "CodOffline:" or "Exception:
 * ". onPostExecute parses that string to update the states, rename or delete files, show a dialog
 * and play the notification sound.
 */
package ro.belranix.apv.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.UUID;

import ro.belranix.apv.activity.LoginActivity;
import ro.belranix.apv.activity.MainActivity;
import ro.belranix.apv.fragment.MainFragment;
import ro.belranix.apv.model.APVTransport;
import ro.belranix.apv.model.FluxDate;
import ro.belranix.apv.model.TipStareCod;
import ro.belranix.apv.model.TipStareCodOffline;
import ro.belranix.apv.utils.ApvCryptDecrypt;

public class SendDataToServerTask extends AsyncTask<String, String, String> {
    private Context context;
    private APVTransport apvTransport;
    private MainFragment fragmentApv;
    /**
     * Empty means a new request; non-empty means a resend of the request stored under this code.
     * It selects the branches in both doInBackground and onPostExecute.
     */
    private String offlineCode;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    public SendDataToServerTask(Context context, APVTransport apvTransport, MainFragment fragment) {
        this.context = context;
        this.offlineCode = "";
        // Holds its own APVTransport built from the argument rather than the caller's reference.
        this.apvTransport = new APVTransport(apvTransport);
        fragmentApv = fragment;
    }

    public SendDataToServerTask(Context context, String offlineCode) {
        // Resend mode: the transport is loaded from disk later, and fragmentApv is left unset.
        this.context = context;
        this.offlineCode = offlineCode;
        this.apvTransport = null;
    }

    @Override
    protected String doInBackground(String... message) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);

        String appVersion = "";
        // Stored credentials, with empty strings when none are saved. They are passed with the
        // version name, which stays empty if the package lookup fails.
        String sUsername =
                sharedPreferences.getString(LoginActivity.KEY_USERNAME, "");
        String sPassword =
                sharedPreferences.getString(LoginActivity.KEY_PASSWORD, "");
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        LoginActivity.TestValidareUser(appVersion, sUsername, sPassword, context, false);
        String messageReceived = "";
        try {
            String request = message[0];
            // The request is ended with a blank line (CRLF CRLF).
            request = request + "\r\n\r\n";
            byte[] buffer = new byte[8192];
            //create a socket to make the connection with the server
            Socket socket = new Socket();
            // The connect timeout is 10 s and the read timeout 30 s. Any timeout or I/O error goes
            // to the catch below, which is where the offline handling lives.
            socket.connect(new InetSocketAddress(MainActivity.SERVER_IP, MainActivity.SERVERPORT), 10000);
            socket.setSoTimeout(30000);
            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream();
            // sending the request message to the server
            out.write(request.getBytes());
            out.flush();

            //read the message from the server stream, until the server ends it
            int nRead = 0, nCount;
            // Reads until the 8192-byte buffer is full or the server closes the stream, so any
            // longer reply is cut at 8192 bytes.
            while ((nRead < buffer.length) && ((nCount = in.read(buffer, nRead, buffer.length - nRead)) != -1))
                nRead += nCount;

            out.close();
            socket.close();

            // Each byte becomes one char with no charset decoding, stopping at the first zero
            // byte. The unread tail of the buffer is still zero, so that byte marks the end of the
            // reply.
            for (int i = 0; i < buffer.length; i++) {
                if (buffer[i] == 0)
                    break;
                messageReceived += (char) buffer[i];
            }

            messageReceived = ApvCryptDecrypt.Decrypt(messageReceived);
        } catch (Exception e) {
            // An offline code is made only for a new request with a transport. In resend mode the
            // failure is just reported as "Exception: ...".
            if ((offlineCode.length() == 0) && (apvTransport != null)) {
                UUID uuid = UUID.randomUUID();

                // first three characters of a random UUID
                String uuid3Left = uuid.toString().substring(0, 3);
                // The code is based on the transport's own time when it is nonzero, and otherwise
                // on the current time.
                Date date;
                if ((apvTransport == null) || (apvTransport.getlTime() == 0)) {
                    date = new Date();
                } else {
                    date = new Date(apvTransport.getlTime());
                }

                Calendar calendar = GregorianCalendar.getInstance();
                calendar.setTime(date);
                // Seconds since local midnight, from 0 to 86399.
                int seconds = (calendar.get(Calendar.HOUR_OF_DAY) * 3600) + (calendar.get(Calendar.MINUTE) * 60) + calendar.get(Calendar.SECOND);

                // A seconds value ending in 9 would make 99999 - seconds end in 0, so its reversed
                // string would start with 0 and lose a digit when parsed. Moving it to 8 keeps
                // five digits.
                if (seconds % 10 == 9)
                    seconds = seconds - 1;
                // Worked example: at 10:00:00, seconds is 36000 and 99999 - 36000 = 63999.
                // Reversed this is 99936, which is 18660 in hex. With a UUID starting "a3f", the
                // code becomes "A186603F".
                int reversedSecondsTime = Integer.parseInt(new StringBuffer(Integer.toString(99999 - seconds)).reverse().toString());
                String sCodeOffline = uuid3Left.substring(0, 1) + Integer.toHexString(reversedSecondsTime) + uuid3Left.substring(1);
                sCodeOffline = sCodeOffline.toUpperCase(Locale.getDefault());
                // DEPOZIT transports get an offline code in the returned string but nothing
                // stored; onPostExecute turns that into a refusal message.
                if (apvTransport.getnTipTransport() != FluxDate.DEPOZIT.getValue()) {
                    apvTransport.setbCodOffline(true);
                    apvTransport.setsCodOffline(sCodeOffline);
                    try {
                        // Stores the request text as <code>.req and the object as apv<code>.obj.
                        // Resend mode reads and deletes files under exactly these names.
                        FileOutputStream fOutStream = context.openFileOutput(
                                String.format("%s.req", sCodeOffline),
                                Context.MODE_PRIVATE);
                        fOutStream
                                .write(apvTransport.generateAPVRequest(appVersion).getBytes());
                        fOutStream.flush();
                        fOutStream.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    FileOutputStream fos = null;
                    try {
                        fos = context.openFileOutput(
                                String.format("apv%s.obj", sCodeOffline),
                                Context.MODE_PRIVATE);

                        ObjectOutputStream oos = new ObjectOutputStream(fos);
                        oos.writeObject(apvTransport);
                        oos.flush();
                        oos.close();
                    } catch (Exception ex) {
                        Log.e("Salvare APV esuata.", ex.getMessage());
                        ex.printStackTrace();
                    }
                }
                e.printStackTrace();
                // Format "CodOffline:<code> Exception: <msg>"; onPostExecute cuts the code out
                // from between those two markers.
                messageReceived = "CodOffline:" + sCodeOffline + " Exception: " + e.getMessage();
                return messageReceived;
            } else {
                e.printStackTrace();
                messageReceived = "Exception: " + e.getMessage();
                return messageReceived;
            }
        }

        if (offlineCode.length() > 0) {
            try {
                // Resend mode reloads the stored object. If the file is missing or unreadable,
                // apvTransport stays null and every update below is skipped.
                String fileName = "apv" + offlineCode + ".obj";
                FileInputStream fis = context.openFileInput(fileName);
                ObjectInputStream ois = new ObjectInputStream(fis);
                apvTransport = (APVTransport) ois.readObject();
                ois.close();
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            String sCodOnline, sDataOnline;
            if ((messageReceived.indexOf("<COD>") != -1) && (messageReceived.indexOf("</COD>") != -1) &&
                    (messageReceived.indexOf("<DATA>") != -1) && (messageReceived.indexOf("</DATA>") != -1)) {
                // The offsets 5 and 6 are the lengths of "<COD>" and "<DATA>". For example,
                // "<COD>X1</COD><DATA>d</DATA>" yields "X1" and "d".
                sCodOnline = messageReceived.substring(messageReceived.indexOf("<COD>") + 5, messageReceived.indexOf("</COD>"));
                sDataOnline = messageReceived.substring(messageReceived.indexOf("<DATA>") + 6, messageReceived.indexOf("</DATA>"));
                if (apvTransport != null) {
                    apvTransport.setsCodOnline(sCodOnline);
                    apvTransport.setsDataOnline(sDataOnline);
                    apvTransport.setbEroareInvalid(false);
                    // The finished offline state is kept; any other state is reset to undefined.
                    if (apvTransport.getnStareCodOffline() != TipStareCodOffline.COD_FINALIZAT.getValue())
                        apvTransport.setnStareCodOffline(TipStareCodOffline.COD_UNDEFINED.getValue());
                }
            } else {
                // A reply without both tag pairs counts as a rejection, and its text is stored as
                // the reason.
                if ((offlineCode.length() > 0) && (apvTransport != null)) {
                    apvTransport.setbEroareInvalid(true);
                    apvTransport.setsMsgEroareInvalid(messageReceived);
                    if (apvTransport.getnStareCodOffline() != TipStareCodOffline.COD_FINALIZAT.getValue())
                        apvTransport.setnStareCodOffline(TipStareCodOffline.COD_UNDEFINED.getValue());
                }
            }

            //salvam codul de raspuns online (pt codurile offline) si codul de raspuns offline daca not valid
            if ((apvTransport != null) &&
                    ((apvTransport.getsCodOnline().length() > 0) ||
                            (apvTransport.isbEroareInvalid()) && apvTransport.isbCodOffline())) {//una din variabile
                // Because && binds tighter than ||, this runs when there is an online code, or
                // when there is an invalid error together with an offline code. With an online
                // code, the object is saved under that name and the offline-named copy is deleted;
                // otherwise it is rewritten under the offline name.
                String sFileName;
                if (apvTransport.getsCodOnline().length() > 0) {
                    sFileName = "apv" + apvTransport.getsCodOnline() + ".obj";
                    if (apvTransport.isbCodOffline()) {
                        File dir = context.getFilesDir();
                        File file = new File(dir, String.format("apv%s.obj", apvTransport.getsCodOffline()));
                        file.delete();
                    }
                } else {
                    sFileName = "apv" + apvTransport.getsCodOffline() + ".obj";
                }

                FileOutputStream fos = null;
                try {
                    fos = context.openFileOutput(sFileName, Context.MODE_PRIVATE);
                    ObjectOutputStream oos = new ObjectOutputStream(fos);
                    oos.writeObject(apvTransport);
                    oos.flush();
                    oos.close();
                } catch (Exception ex) {
                    Log.e("Salvare APV esuata.", ex.getMessage());
                    ex.printStackTrace();
                }
            }

            if ((apvTransport != null)) {
                File dir = context.getFilesDir();
                // Once a resend gets any reply, its stored request text is removed.
                File file = new File(dir, String.format("%s%s", offlineCode, ".req"));
                file.delete();
            }
        } else {
            // For a new request carrying a corrected code whose offline state is invalid, the
            // transport is saved under its offline code and the reply is prefixed so that it takes
            // the "CodOffline:" path. Otherwise the reply gets an "Exception: " prefix. The tag
            // check in onPostExecute searches the whole string, so a tagged reply still counts as
            // accepted.
            if ((apvTransport != null) && (apvTransport.getnStareCod() == TipStareCod.COD_CORECTAT.getValue())) {
                if (apvTransport.getnStareCodOffline() == TipStareCodOffline.COD_INVALID.getValue() &&
                        apvTransport.getsCodOffline().length() > 0) {
                    apvTransport.setbEroareInvalid(true);
                    apvTransport.setsMsgEroareInvalid(messageReceived);
                    apvTransport.setbCodOffline(true);

                    FileOutputStream fos = null;
                    try {
                        fos = context.openFileOutput(
                                String.format("apv%s.obj", apvTransport.getsCodOffline()),
                                Context.MODE_PRIVATE);

                        ObjectOutputStream oos = new ObjectOutputStream(fos);
                        oos.writeObject(apvTransport);
                        oos.flush();
                        oos.close();
                    } catch (Exception ex) {
                        Log.e("Salvare APV esuata.", ex.getMessage());
                        ex.printStackTrace();
                    }
                    messageReceived = "CodOffline:" + apvTransport.getsCodOffline() + " Exception: " + messageReceived;
                } else {
                    messageReceived = "Exception: " + messageReceived;
                }
            }
        }
        return messageReceived;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        //result is the value returned from doInBackground
        String strResult = result.trim();
        // Reloads the object in resend mode. If doInBackground already moved it under its online
        // code, the open fails and the in-memory object is kept.
        if ((offlineCode.length() > 0) && ((apvTransport == null) ||
                (apvTransport.getnTipTransport() != FluxDate.DEPOZIT.getValue()))) {
            try {
                String fileName = "apv" + offlineCode + ".obj";
                FileInputStream fis = context.openFileInput(fileName);
                ObjectInputStream ois = new ObjectInputStream(fis);
                apvTransport = (APVTransport) ois.readObject();
                ois.close();
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        if ((apvTransport != null) && (apvTransport.getnStareCod() == TipStareCod.COD_CORECTAT.getValue())
                && (apvTransport.getnStareCodOffline() == TipStareCodOffline.COD_INVALID.getValue()) &&
                (apvTransport.getsCodOffline().length() > 0)) {
            // Treats a corrected request with an invalid offline code as a resend of that code for
            // the checks that follow.
            offlineCode = apvTransport.getsCodOffline();
        }
        // There are four outcomes: an accepted reply, an offline code, a rejection, or a failed
        // resend. The last one only shows a toast and returns, before any saving, dialog or sound.
        if ((result.indexOf("<COD>") != -1) && (result.indexOf("</COD>") != -1) &&
                (result.indexOf("<DATA>") != -1) && (result.indexOf("</DATA>") != -1)) {
            strResult = "CodOnline: " + result.substring(result.indexOf("<COD>") + 5, result.indexOf("</COD>")) +
                    "\nData: " + result.substring(result.indexOf("<DATA>") + 6, result.indexOf("</DATA>"));
            String sCodOnline, sDataOnline;
            sCodOnline = result.substring(result.indexOf("<COD>") + 5, result.indexOf("</COD>"));
            sDataOnline = result.substring(result.indexOf("<DATA>") + 6, result.indexOf("</DATA>"));
            if (apvTransport != null) {
                apvTransport.setsCodOnline(sCodOnline);
                apvTransport.setsDataOnline(sDataOnline);
                apvTransport.setbEroareInvalid(false);
                if (apvTransport.getnStareCodOffline() != TipStareCodOffline.COD_FINALIZAT.getValue())
                    apvTransport.setnStareCodOffline(TipStareCodOffline.COD_UNDEFINED.getValue());
            }
            if ((apvTransport != null) && (apvTransport.getnTipTransport() == FluxDate.DEPOZIT.getValue())) {
                fragmentApv.ResetFields();
            }
        } else if (result.indexOf("CodOffline:") == 0) {
            // 11 is the length of "CodOffline:".
            strResult = "CodOffline: " +
                    result.substring(result.indexOf("CodOffline:") + 11, result.indexOf(" Exception: "));
            if (apvTransport.getnTipTransport() == FluxDate.DEPOZIT.getValue()) {
                strResult = "In depozit nu se permite generarea de coduri offline. \nVerificati conexiunea la internet";
            }
            // A freshly issued offline code moves from undefined to waiting.
            if (apvTransport.getnStareCodOffline() == TipStareCodOffline.COD_UNDEFINED.getValue())
                apvTransport.setnStareCodOffline(TipStareCodOffline.COD_ASTEPTARE.getValue());
            if ((apvTransport.getnStareCod() == TipStareCod.COD_CORECTAT.getValue()) && (apvTransport.getnStareCodOffline() == TipStareCodOffline.COD_INVALID.getValue()) &&
                    (apvTransport.getsCodOffline().length() > 0)) {
                strResult = "Cerere respinsa" +
                        "\nCodOffline: " + apvTransport.getsCodOffline() +
                        "\nMotiv: " + apvTransport.getsMsgEroareInvalid();
            }
        } else if (!(((offlineCode.length() > 0) || ((apvTransport != null) && (apvTransport.getnStareCod() == TipStareCod.COD_CORECTAT.getValue()))) && (result.indexOf("Exception: ") == 0))) {
            if ((offlineCode.length() > 0) && (apvTransport != null)) {
                apvTransport.setbEroareInvalid(true);
                apvTransport.setsMsgEroareInvalid(result);
                strResult = "Cerere respinsa" +
                        "\nCodOffline: " + apvTransport.getsCodOffline() +
                        "\nMotiv: " + apvTransport.getsMsgEroareInvalid();
                if (apvTransport.getnStareCodOffline() != TipStareCodOffline.COD_FINALIZAT.getValue())
                    apvTransport.setnStareCodOffline(TipStareCodOffline.COD_INVALID.getValue());
            }
        } else {
            Toast.makeText(context, "Retrimitere cerere cod " + offlineCode + " esuata." +
                    "\nEroare: " + result.substring("Exception: ".length()), Toast.LENGTH_SHORT).show();
            return;
        }

        // For a corrected code, an online code finishes it, and the request and object files of
        // the earlier online code are deleted.
        if ((apvTransport != null) && (apvTransport.getnStareCod() == TipStareCod.COD_CORECTAT.getValue())) {
            String sCodAnterior = "";
            if (apvTransport.getsCodOnlineAnterior().length() > 0)
                sCodAnterior = apvTransport.getsCodOnlineAnterior();

            if ((apvTransport.getsCodOnline().length() > 0))
                apvTransport.setnStareCod(TipStareCod.COD_FINALIZAT.getValue());
            if (sCodAnterior.length() > 0) {
                File dir = context.getFilesDir();
                File file = new File(dir, String.format("%s%s", sCodAnterior, ".req"));
                if (file != null)
                    file.delete();

                file = new File(dir, String.format("apv%s%s", sCodAnterior, ".obj"));
                if (file != null)
                    file.delete();
            }
        }

        //salvam codul de raspuns online (pt codurile offline) si codul de raspuns offline daca not valid
        if ((apvTransport != null) &&
                ((apvTransport.getsCodOnline().length() > 0) ||
                        (apvTransport.isbEroareInvalid()) && apvTransport.isbCodOffline())) {//una din variabile
            // Same save rule as in doInBackground, applied again after the state changes made
            // above.
            String sFileName;
            if (apvTransport.getsCodOnline().length() > 0) {
                sFileName = "apv" + apvTransport.getsCodOnline() + ".obj";
                if (apvTransport.isbCodOffline()) {
                    File dir = context.getFilesDir();
                    File file = new File(dir, String.format("apv%s.obj", apvTransport.getsCodOffline()));
                    file.delete();
                }
            } else {
                sFileName = "apv" + apvTransport.getsCodOffline() + ".obj";
            }

            FileOutputStream fos = null;
            try {
                fos = context.openFileOutput(sFileName, Context.MODE_PRIVATE);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(apvTransport);
                oos.flush();
                oos.close();
            } catch (Exception ex) {
                Log.e("Salvare APV esuata.", ex.getMessage());
                ex.printStackTrace();
            }
        }

        // context must be an Activity here, because of the cast. The dialog is skipped if that
        // Activity is finishing.
        if (!((Activity) context).isFinishing()) {
            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setTitle("Wood Tracking");
            alertDialog.setMessage(strResult);
            alertDialog.setPositiveButton("Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            final AlertDialog alert = alertDialog.show();
            alert.setCanceledOnTouchOutside(false);
        }

        // The default notification sound plays whether or not the dialog was shown, when the
        // system provides one.
        Uri alertURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (alertURI != null) {
            Ringtone r = RingtoneManager.getRingtone(context.getApplicationContext(), alertURI);
            if (r != null) {
                r.play();
            }
        }
    }
}
