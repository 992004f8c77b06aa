package ro.belranix.apv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ro.belranix.apv.activity.MainActivity;
import ro.belranix.apv.activity.VerificareActivity;

public class VerifyTest extends SumalTestBase {

	private static String text(VerificareActivity v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private VerificareActivity openVerify(MainActivity main) {
		shadowOf(main).clickMenuItem(R.id.action_verificare);
		return started(main, VerificareActivity.class);
	}

	private static void verify(VerificareActivity v, String code) {
		type(v, R.id.editCodOnline, code);
		v.findViewById(R.id.buttonVerificaCod).performClick();
	}

	@Test
	public void anOnlineCodeShowsItsNotice() {
		MainActivity main = startMain("agent1", "parola1").get();
		fillNotice(main);
		String message = send(main);
		VerificareActivity v = openVerify(main);
		// The agent's name comes from the sign-in answer, before any verification.
		assertEquals("Popescu Ion", text(v, R.id.tvAgent));

		server.splitAnswers = true;
		// The code lies between "CodOnline: " and the first newline. For example, "CodOnline:
		// C\nData: D" gives C, and the data check below takes D, everything after the 6 characters
		// of "Data: ".
		verify(v, message.substring("CodOnline: ".length(), message.indexOf('\n')));
		waitFor(() -> v.findViewById(R.id.scrollViewInfo).getVisibility() == View.VISIBLE);
		assertEquals("BV", text(v, R.id.tv_serieAviz_APV));
		assertEquals("1001", text(v, R.id.tv_nrAviz_APV));
		assertEquals(message.substring(message.indexOf("Data: ") + 6), text(v, R.id.tv_dataCod_APV));
		assertEquals("12.5", text(v, R.id.tv_volTotal_APV));
	}

	@Test
	public void anOfflineCodeReadsBackAsItsTimeOfDay() throws Exception {
		MainActivity main = startMain("agent1", "parola1").get();
		// With the server closed, the send cannot reach it, and the answer carries an offline code
		// after "CodOffline: ".
		server.close();
		fillNotice(main);
		String code = send(main).substring("CodOffline: ".length());
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(record(code).getlTime());
		// Seconds since local midnight of the time kept in the notice's record.
		int seconds = time.get(Calendar.HOUR_OF_DAY) * 3600 + time.get(Calendar.MINUTE) * 60 + time.get(Calendar.SECOND);
		// A value ending in 9 is lowered by one. For example, 3609 becomes 3608, which formats
		// below as "01:00:08" (3608 / 3600 = 1, 3608 / 60 % 60 = 0, 3608 % 60 = 8).
		seconds -= seconds % 10 == 9 ? 1 : 0;

		VerificareActivity v = openVerify(main);
		verify(v, code);
		assertEquals("Cod offline.", text(v, R.id.tvError));
		assertEquals(View.VISIBLE, v.findViewById(R.id.tvInfo).getVisibility());
		assertEquals(String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60), text(v, R.id.tvInfo));
	}

	@Test
	public void badCodesShowTheirErrors() {
		VerificareActivity v = openVerify(startMain("agent1", "parola1").get());
		// An empty code shows neither the error line nor the notice.
		verify(v, "");
		assertEquals(View.GONE, v.findViewById(R.id.lnError).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.scrollViewInfo).getVisibility());

		verify(v, "ZZY1");
		assertEquals("Codul introdus este invalid", text(v, R.id.tvError));
		verify(v, "A1E240BC");
		assertEquals("Codul offline introdus invalid", text(v, R.id.tvError));
		verify(v, "AB");
		assertEquals("Codul offline introdus invalid", text(v, R.id.tvError));
		assertEquals(View.GONE, v.findViewById(R.id.tvInfo).getVisibility());

		verify(v, "1ABCDY0");
		waitFor(() -> text(v, R.id.tvError).startsWith("Cod inexistent"));
		assertTrue(text(v, R.id.tvError).endsWith("1ABCDY0"));
		assertEquals(View.VISIBLE, v.findViewById(R.id.lnError).getVisibility());
	}

	@Test
	public void anErrorAfterTheScreenIsGoneIsDropped() {
		MainActivity main = startMain("agent1", "parola1").get();
		shadowOf(main).clickMenuItem(R.id.action_verificare);
		// Built directly, rather than through started, so it is not tracked; the test destroys it
		// itself.
		ActivityController<VerificareActivity> controller =
				Robolectric.buildActivity(VerificareActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		verify(controller.get(), "1ABCDY0");
		controller.pause().stop().destroy();
		// the tasks run one after another: the marker runs once the verification has posted its answer
		AtomicBoolean done = new AtomicBoolean();
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		waitFor(done::get);
		// Delivers the verification's posted result to the destroyed activity. The test passes if
		// nothing throws.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
