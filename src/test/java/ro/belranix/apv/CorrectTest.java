/*
 * Robolectric tests of correcting a sent notice. Each test sends a filled notice, backdates its
 * saved record file to set its age, and opens it from the code list. It then presses the
 * correction button, which restarts MainActivity with the clear-top flag. The tests check the
 * refilled form, the countdown, the replacement code and the ten-minute window. Each test runs
 * with a default time zone that has a half-hour offset, and the zone is restored afterwards.
 */
package ro.belranix.apv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import ro.belranix.apv.activity.ListCoduriActivity;
import ro.belranix.apv.activity.MainActivity;
import ro.belranix.apv.activity.ViewInfoApvCodeActivity;
import ro.belranix.apv.model.APVTransport;

public class CorrectTest extends SumalTestBase {

	private String cod;
	/**
	 * Captured when the test instance is built, before halfHourZone changes the default, so
	 * restoreZone can put it back.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	// the countdowns show the time left, whatever the device's time zone
	@Before
	public void halfHourZone() {
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/** Sends a notice, then opens it from the list, as a person does. */
	private ViewInfoApvCodeActivity sendAndView(MainActivity main, long ageMillis) {
		fillNotice(main);
		String message = send(main);
		// The code runs from the end of the online prefix to the first newline. It is kept in the
		// field so later checks can compare it with the correction's code.
		cod = message.substring("CodOnline: ".length(), message.indexOf('\n'));
		// The tests set a notice's age through this timestamp. At nine minutes old, for example,
		// the countdown reads under one minute.
		new File(ctx.getFilesDir(), "apv" + cod + ".obj").setLastModified(System.currentTimeMillis() - ageMillis);
		shadowOf(main).clickMenuItem(R.id.action_apvlist);
		ListCoduriActivity list = started(main, ListCoduriActivity.class);
		ListView rows = (ListView) list.findViewById(R.id.listViewAPV);
		// Row 0 is the newest record, which is the notice just sent.
		rows.performItemClick(null, 0, 0);
		return started(list, ViewInfoApvCodeActivity.class);
	}

	private MainActivity correct(ViewInfoApvCodeActivity view) {
		view.findViewById(R.id.btnCorectare).performClick();
		Intent next = shadowOf(view).getNextStartedActivity();
		// getFlags is compared as a whole, so the intent must carry the clear-top flag and no
		// other flag.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());
		// Robolectric records the started intent but does not launch it, so the new main activity
		// is built from that intent here.
		return track(Robolectric.buildActivity(MainActivity.class, next).setup()).get();
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void aCorrectionRefillsTheFormAndReplacesTheCode() throws Exception {
		MainActivity corectare = correct(sendAndView(startMain("agent1", "parola1").get(), 0));
		assertEquals("Corectare cod:" + cod, text(corectare, R.id.tvStareCod));
		assertEquals(View.VISIBLE, corectare.findViewById(R.id.tvCountDown).getVisibility());
		// An age near zero against a ten-minute window leaves just under 10:00, so the minutes
		// read 09.
		assertTrue(text(corectare, R.id.tvCountDown).startsWith("09:"));
		assertEquals("BV", text(corectare, R.id.editAvSerie));
		assertEquals("APV-77", text(corectare, R.id.editNrApv));
		assertEquals("Anin-Bile (12.5)", text(corectare, R.id.textViewInfo));

		type(corectare, R.id.editNrVehicul, "BV-02-XYZ");
		String message = send(corectare);
		String codNou = message.substring("CodOnline: ".length(), message.indexOf('\n'));
		// The correction gets a fresh server code, and the file of the replaced record is deleted.
		assertFalse(codNou.equals(cod));
		assertFalse(new File(ctx.getFilesDir(), "apv" + cod + ".obj").exists());
		APVTransport corectat = record(codNou);
		assertEquals("BV-02-XYZ", corectat.getsNrVehicul());
		// The new record keeps the replaced code as its previous online code.
		assertEquals(cod, corectat.getsCodOnlineAnterior());

		// the sent correction's countdown no longer blocks the next notice
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
		// This runs eleven minutes of main-looper time, a minute past the window, after which the
		// validation tick must be usable again.
		assertTrue(corectare.findViewById(R.id.checkValidInfo).isEnabled());
	}

	@Test
	public void givingUpTheCorrectionEmptiesTheForm() throws Exception {
		MainActivity corectare = correct(sendAndView(startMain("agent1", "parola1").get(), 0));
		corectare.findViewById(R.id.buttonRenunta).performClick();
		// Giving up clears the status line, the form fields and the rows, and hides the cancel
		// button and the countdown.
		assertEquals("", text(corectare, R.id.tvStareCod));
		assertEquals("", text(corectare, R.id.editAvSerie));
		assertEquals("", text(corectare, R.id.textViewInfo));
		assertEquals(View.GONE, corectare.findViewById(R.id.buttonRenunta).getVisibility());
		assertEquals(View.GONE, corectare.findViewById(R.id.tvCountDown).getVisibility());

		fillNotice(corectare);
		send(corectare);
		// cod still names the first notice. Its record is read here after the second send.
		assertEquals("", record(cod).getsCodOnlineAnterior());
	}

	@Test
	public void theCorrectionIsOfferedFor10MinutesOnly() {
		MainActivity main = startMain("agent1", "parola1").get();
		// Nine minutes old leaves less than one minute, so the countdown reads 00 minutes and the
		// correction panel is still shown.
		ViewInfoApvCodeActivity view = sendAndView(main, 9 * 60 * 1000L);
		assertEquals(View.VISIBLE, view.findViewById(R.id.lnModifyData).getVisibility());
		assertTrue(((TextView) view.findViewById(R.id.tvCountDown)).getText().toString().startsWith("00:"));
		// One more minute of looper time reaches the end of the ten minutes and hides the panel
		// while the screen stays open.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertEquals(View.GONE, view.findViewById(R.id.lnModifyData).getVisibility());

		// A notice already eleven minutes old opens with the panel hidden from the start.
		assertEquals(View.GONE, sendAndView(main, 11 * 60 * 1000L).findViewById(R.id.lnModifyData).getVisibility());
	}
}
