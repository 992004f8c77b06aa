/*
 * Robolectric tests of sending a notice from MainActivity. An online send returns the server's
 * code and saves the record. Without the server, an offline code is made, and both a .req request
 * and the record are kept. Depot notices get no offline code, and a waiting request older than 12
 * hours blocks sending. Waiting requests are resent on resume, and missing location providers
 * bring up the location settings.
 */
package ro.belranix.apv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import java.io.File;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ro.belranix.apv.activity.MainActivity;
import ro.belranix.apv.model.APVTransport;
import sumal.SumalServer;

public class SendTest extends SumalTestBase {

	private File req(String code) {
		// A waiting request is stored in the app's files directory under its offline code plus
		// .req.
		return new File(ctx.getFilesDir(), code + ".req");
	}

	/** Sends a notice with the server gone; returns its offline code. */
	private String sendOffline(MainActivity main) {
		// Closing the stub server makes the send fail to connect, so an offline code is made
		// instead.
		server.close();
		fillNotice(main);
		String message = send(main);
		assertTrue(message, message.startsWith("CodOffline: "));
		return message.substring("CodOffline: ".length());
	}

	@Test
	public void aSentNoticeGetsTheServersCodeAndIsSaved() throws Exception {
		MainActivity main = startMain("agent1", "parola1").get();
		server.splitAnswers = true;
		fillNotice(main);
		String message = send(main);
		// The message has the online code, a newline, and then the date as day.month.year with
		// hours, minutes and seconds.
		assertTrue(message, message.matches("CodOnline: 1[0-9A-F]+Y0\nData: \\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d"));
		// 11 is the length of the online code prefix.
		APVTransport saved = record(message.substring(11, message.indexOf('\n')));
		assertEquals("BV", saved.getsSerie());
		assertEquals("12.5", saved.getsValTotal());
		assertEquals(45.65, saved.getfGpsLat(), 0);
		// After a successful send the form is emptied.
		assertEquals("", ((android.widget.EditText) main.findViewById(R.id.editAvSerie)).getText().toString());
	}

	@Test
	public void withLocationOffTheLocationSettingsShow() {
		MainActivity main = startMain("agent1", "parola1").get();
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		// With both providers off, ticking validation shows the location-settings dialog and
		// leaves the box unticked.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		fillNotice(main);
		((CheckBox) main.findViewById(R.id.checkValidInfo)).setChecked(true);
		assertEquals(ctx.getString(R.string.str_locationSettings),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertFalse(((CheckBox) main.findViewById(R.id.checkValidInfo)).isChecked());
	}

	@Test
	public void aProviderTurnedOnDuringTheSendGivesTheLocation() {
		MainActivity main = startMain("agent1", "parola1").get();
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		fillNotice(main);
		((CheckBox) main.findViewById(R.id.checkValidInfo)).setChecked(true);
		main.findViewById(R.id.buttonSend).performClick();
		// GPS is turned on only after the send has started, so the send must pick up a provider
		// that becomes enabled while it waits.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Waits until the app listens for GPS updates before simulating a fix.
		waitFor(() -> !shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(46.77);
		location.setLongitude(23.6);
		location.setTime(System.currentTimeMillis());
		// This fix lets the waiting send finish with an online code.
		shadowOf(lm).simulateLocation(location);
		assertTrue(answer().startsWith("CodOnline: "));
	}

	@Test
	public void withoutTheServerAnOfflineCodeIsMadeAndKept() throws Exception {
		MainActivity main = startMain("agent1", "parola1").get();
		String code = sendOffline(main);
		assertTrue(req(code).exists());
		APVTransport saved = record(code);
		assertTrue(saved.isbCodOffline());
		assertEquals(code, saved.getsCodOffline());
		// An offline record has no online code yet.
		assertEquals("", saved.getsCodOnline());
	}

	@Test
	public void aDepotNoticeGetsNoOfflineCode() {
		MainActivity main = startMain("agent1", "parola1").get();
		server.close();
		fillNotice(main);
		((RadioGroup) main.findViewById(R.id.radioTipTransport)).check(R.id.radioDepozit);
		type(main, R.id.editSerieML, "ML1");
		type(main, R.id.editNrPagina, "4");
		type(main, R.id.editPozitie, "12");
		type(main, R.id.editLocatie, "Sacele");
		assertTrue(send(main).startsWith("In depozit nu se permite generarea de coduri offline."));
		// No request or record file is kept for the refused depot send.
		assertEquals(0, ctx.getFilesDir().list((dir, name) -> name.endsWith(".req") || name.endsWith(".obj")).length);
	}

	@Test
	public void anOfflineRequestOlderThan12HoursBlocksNewSends() {
		MainActivity main = startMain("agent1", "parola1").get();
		String code = sendOffline(main);
		fillNotice(main);
		((CheckBox) main.findViewById(R.id.checkValidInfo)).setChecked(true);
		// A fresh waiting request does not block sending.
		assertTrue(main.findViewById(R.id.buttonSend).isEnabled());

		// Thirteen hours is past the 12-hour limit. Unticking and ticking again reruns validation,
		// which now blocks sending.
		req(code).setLastModified(System.currentTimeMillis() - 13 * 60 * 60 * 1000L);
		((CheckBox) main.findViewById(R.id.checkValidInfo)).setChecked(false);
		((CheckBox) main.findViewById(R.id.checkValidInfo)).setChecked(true);
		assertEquals("Aplicatie blocata. Exista coduri nevalidate mai vechi de 12h.", ShadowToast.getTextOfLatestToast());
		assertFalse(main.findViewById(R.id.buttonSend).isEnabled());
	}

	@Test
	public void onResumeTheWaitingRequestsAreResent() throws Exception {
		ActivityController<MainActivity> controller = startMain("agent1", "parola1");
		String code = sendOffline(controller.get());
		server = SumalServer.start(MainActivity.SERVERPORT, Paths.get("stubs/users.txt"));
		// Pausing and resuming main resends the waiting request to the restarted server.
		controller.pause().resume();
		assertTrue(answer().startsWith("CodOnline: "));
		assertFalse(req(code).exists());
		// The resent record is saved under its online code, and the file named after the offline
		// code is removed.
		assertFalse(new File(ctx.getFilesDir(), "apv" + code + ".obj").exists());
		String[] saved = ctx.getFilesDir().list((dir, name) -> name.endsWith(".obj"));
		assertEquals(1, saved.length);
		// Strips the apv prefix and the .obj suffix to get the code.
		APVTransport resent = record(saved[0].substring(3, saved[0].length() - 4));
		assertEquals(code, resent.getsCodOffline());
		assertTrue(resent.getsCodOnline().contains("Y"));
	}

	@Test
	public void aWaitingRequestWithoutItsRecordFailsWithANotice() {
		ActivityController<MainActivity> controller = startMain("agent1", "parola1");
		String code = sendOffline(controller.get());
		// Deleting the record leaves the request with no data to resend.
		new File(ctx.getFilesDir(), "apv" + code + ".obj").delete();
		controller.pause().resume();
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Retrimitere cerere cod " + code + " esuata."));
		// The failed resend keeps the request file for a later attempt.
		assertTrue(req(code).exists());
	}
}
