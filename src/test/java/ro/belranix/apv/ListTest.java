/*
 * Robolectric tests of the code list. It shows saved records newest first, with a text, colour and
 * icon for each state. It finishes records past the correction window and deletes finished records
 * older than 48 hours. It resends waiting offline requests while it is open, and a tap on a row
 * opens that record's details. The tests close and restart the stub server between sends to
 * produce online, offline and refused records.
 */
package ro.belranix.apv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ro.belranix.apv.activity.ListCoduriActivity;
import ro.belranix.apv.activity.MainActivity;
import ro.belranix.apv.activity.ViewInfoApvCodeActivity;
import ro.belranix.apv.model.APVTransport;
import ro.belranix.apv.model.TipStareCod;
import sumal.SumalServer;

public class ListTest extends SumalTestBase {

	private ActivityController<ListCoduriActivity> openList(MainActivity main) {
		shadowOf(main).clickMenuItem(R.id.action_apvlist);
		// The menu click only records the intent, so the list activity is built from it and set up
		// by hand.
		return track(Robolectric.buildActivity(ListCoduriActivity.class, shadowOf(main).getNextStartedActivity()).setup());
	}

	private static ListView list(ListCoduriActivity activity) {
		return (ListView) activity.findViewById(R.id.listViewAPV);
	}

	private static View row(ListCoduriActivity activity, int position) {
		// getView with a null convertView builds a fresh row, so rows can be checked without
		// laying out the ListView.
		return list(activity).getAdapter().getView(position, null, list(activity));
	}

	private static String online(String message) {
		// Takes the code between the online prefix and the first newline of a send message.
		return message.substring("CodOnline: ".length(), message.indexOf('\n'));
	}

	private static void assertRow(View row, String text, int color, int icon) {
		TextView label = (TextView) row.findViewById(R.id.label);
		assertEquals(text, label.getText().toString());
		assertEquals(color, label.getCurrentTextColor());
		// The icon is identified by the resource id its drawable was created from.
		assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void theListShowsEachRecordNewestFirstByState() throws Exception {
		ActivityController<MainActivity> controller = startMain("agent1", "parola1");
		MainActivity main = controller.get();
		fillNotice(main);
		String codOnline = online(send(main));

		server.close();
		fillNotice(main);
		// With the server closed, the send yields an offline code instead of an online one.
		String codInvalid = send(main).substring("CodOffline: ".length());
		// The new users file lists only the transporter, so when the agent's request is resent the
		// server refuses it.
		Path noAgent = Files.createTempFile("users", ".txt");
		Files.write(noAgent, "transp1;parola2;T;102;Lemn SRL\n".getBytes());
		server = SumalServer.start(MainActivity.SERVERPORT, noAgent);
		// Resuming main resends the waiting request. The refusal names the offline code and
		// deletes the request file, but the record stays listed.
		controller.pause().resume();
		assertTrue(answer().startsWith("Cerere respinsa\nCodOffline: " + codInvalid));
		assertFalse(new File(ctx.getFilesDir(), codInvalid + ".req").exists());

		server.close();
		fillNotice(main);
		// The server is closed again, so this third notice stays unsent.
		String codOffline = send(main).substring("CodOffline: ".length());

		ListCoduriActivity list = openList(main).get();
		// the open list tries to resend the waiting request at once; the server is still gone
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("esuata.\nEroare: Connection refused"));
		// There are three records, newest first: the unsent one blue with a warning icon, the
		// refused one red with an error icon, and the online one black with a done icon.
		assertEquals(3, list(list).getCount());
		assertRow(row(list, 0), "Netrimis - " + codOffline, Color.BLUE, R.drawable.ic_action_warn);
		assertRow(row(list, 1), "Invalid - " + codInvalid, Color.RED, R.drawable.ic_action_error);
		assertRow(row(list, 2), codOnline, Color.BLACK, R.drawable.ic_action_done);
	}

	@Test
	public void oldRecordsAreFinishedAndOldFinishedOnesDeleted() throws Exception {
		MainActivity main = startMain("agent1", "parola1").get();
		fillNotice(main);
		String codVechi = online(send(main));
		fillNotice(main);
		String codRecent = online(send(main));
		// 49 hours is past the 48-hour deletion age. 11 minutes is past the ten-minute correction
		// window but far from deletion.
		new File(ctx.getFilesDir(), "apv" + codVechi + ".obj").setLastModified(System.currentTimeMillis() - 49 * 3600 * 1000L);
		new File(ctx.getFilesDir(), "apv" + codRecent + ".obj").setLastModified(System.currentTimeMillis() - 11 * 60 * 1000L);

		ListCoduriActivity list = openList(main).get();
		// Only the recent record remains, and opening the list has marked it finished.
		assertEquals(1, list(list).getCount());
		assertFalse(new File(ctx.getFilesDir(), "apv" + codVechi + ".obj").exists());
		assertEquals(TipStareCod.COD_FINALIZAT.getValue(), record(codRecent).getnStareCod());
		// finishing the record keeps its age, so it is deleted 48 h after it was made
		assertTrue(new File(ctx.getFilesDir(), "apv" + codRecent + ".obj").lastModified() < System.currentTimeMillis() - 10 * 60 * 1000L);
	}

	@Test
	public void theOpenListShowsAResentCode() throws Exception {
		ActivityController<MainActivity> main = startMain("agent1", "parola1");
		server.close();
		fillNotice(main.get());
		String codOffline = send(main.get()).substring("CodOffline: ".length());
		// Main is paused before the list opens, as leaving the screen would do.
		main.pause();
		ActivityController<ListCoduriActivity> list = openList(main.get());
		// An unsent record has an empty online code.
		assertEquals("", ((APVTransport) list(list.get()).getItemAtPosition(0)).getsCodOnline());

		server = SumalServer.start(MainActivity.SERVERPORT, Paths.get("stubs/users.txt"));
		// Resuming the open list resends the waiting request and updates the same row in place.
		list.pause().resume();
		// Server codes contain a Y, so this waits until the row's online code has arrived.
		waitFor(() -> ((APVTransport) list(list.get()).getItemAtPosition(0)).getsCodOnline().contains("Y"));
		// The resent record keeps its offline code alongside the new online code.
		assertEquals(codOffline, ((APVTransport) list(list.get()).getItemAtPosition(0)).getsCodOffline());
	}

	@Test
	public void aTappedRowShowsItsRecord() {
		MainActivity main = startMain("agent1", "parola1").get();
		fillNotice(main);
		String cod = online(send(main));
		ListCoduriActivity list = openList(main).get();
		// The details screen takes the online code as its title and shows only the section for the
		// notice's flow, here the harvest place.
		list(list).performItemClick(row(list, 0), 0, 0);
		ViewInfoApvCodeActivity view = started(list, ViewInfoApvCodeActivity.class);

		assertEquals(cod, view.getTitle().toString());
		assertTrue(((TextView) view.findViewById(R.id.tvStatusOnline)).getText().toString().startsWith("Cod Online: " + cod));
		assertEquals("APV-77", ((TextView) view.findViewById(R.id.tv_nrApv_APV)).getText().toString());
		assertEquals(View.VISIBLE, view.findViewById(R.id.lnLocRecoltare).getVisibility());
		for (int section : new int[] {R.id.lnDepozit, R.id.lnFrontiera, R.id.lnAchizTrans, R.id.lnConfiscare, R.id.lnAlteSituatii})
			assertEquals(View.GONE, view.findViewById(section).getVisibility());
		assertEquals("BV-01-ABC", ((TextView) view.findViewById(R.id.tv_nrVehicul_APV)).getText().toString());
		assertEquals("Depozit Brasov", ((TextView) view.findViewById(R.id.tv_pctDescarcare_APV)).getText().toString());
		assertEquals("12.5", ((TextView) view.findViewById(R.id.tv_vtotal_APV)).getText().toString());
		assertEquals("Anin-Bile (12.5)", ((TextView) view.findViewById(R.id.tv_specSort_APV)).getText().toString());
		// A notice sent moments ago is inside the correction window, so the correction panel is
		// shown.
		assertEquals(View.VISIBLE, view.findViewById(R.id.lnModifyData).getVisibility());
	}
}
