/*
 * Robolectric tests of MainActivity's notice form. Each transport-flow radio shows only its own
 * input section. The species and assortment spinners hold the asset lists sorted by name. Rows of
 * species, assortment and quantity are added, replaced and removed, with a running total. Going
 * over 50 cubic metres needs an extra tick. Ticking validation refuses an incomplete notice with a
 * toast that names the first missing field, including the agent credentials that a transporter
 * must give.
 */
package ro.belranix.apv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ro.belranix.apv.activity.MainActivity;
import ro.belranix.apv.model.ObjIdNume;

public class FormTest extends SumalTestBase {

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private static void tick(MainActivity main, int id) {
		((CheckBox) main.findViewById(id)).setChecked(true);
	}

	@Test
	public void eachFlowShowsItsOwnFields() {
		MainActivity main = startMain("agent1", "parola1").get();
		// Each pair is a flow's radio button and a field that appears only in that flow's section.
		int[][] flows = {{R.id.radioLocRecoltare, R.id.editNrApv}, {R.id.radioDepozit, R.id.editSerieML},
				{R.id.radioFrontiera, R.id.editSerieFLEGT}, {R.id.radioAchizTrans, R.id.editSerieAT},
				{R.id.radioConfiscare, R.id.editSeriePV}, {R.id.RadioAltele, R.id.editObservatii}};
		for (int[] flow : flows) {
			((RadioGroup) main.findViewById(R.id.radioTipTransport)).check(flow[0]);
			// The flow info label takes the checked radio's own text.
			assertEquals(((TextView) main.findViewById(flow[0])).getText(), text(main, R.id.tvFluxInfo));
			// Every section is checked on every pass, so a section the previous flow left visible
			// makes the test fail.
			for (int[] other : flows)
				assertEquals(other == flow ? View.VISIBLE : View.GONE, main.findViewById(other[1]).getVisibility());
		}
		// For an agent sign-in the agent-validation block stays hidden whatever the flow.
		assertEquals(View.GONE, main.findViewById(R.id.lnAgentValidare).getVisibility());
	}

	@Test
	public void spinnersHoldTheAssetListsSortedByName() {
		MainActivity main = startMain("agent1", "parola1").get();
		Spinner specii = (Spinner) main.findViewById(R.id.spinnerSpecie);
		// The test assets give 16 species and 10 assortments.
		assertEquals(16, specii.getCount());
		assertEquals(10, ((Spinner) main.findViewById(R.id.spinnerSortiment)).getCount());
		// The names must strictly increase, which also proves the list holds no duplicate names.
		for (int i = 1; i < specii.getCount(); i++)
			assertTrue(((ObjIdNume) specii.getItemAtPosition(i - 1)).getNume()
					.compareTo(((ObjIdNume) specii.getItemAtPosition(i)).getNume()) < 0);
	}

	@Test
	public void rowsAreAddedReplacedAndRemovedWithTheirTotal() {
		MainActivity main = startMain("agent1", "parola1").get();
		Spinner specii = (Spinner) main.findViewById(R.id.spinnerSpecie);
		// A lone dot does not parse as a quantity, so the add is refused with a toast and no row
		// appears.
		type(main, R.id.editCantitate, ".");
		main.findViewById(R.id.buttonAdauga).performClick();
		assertEquals("Introduceti o cantitate valida", ShadowToast.getTextOfLatestToast());
		assertEquals("", text(main, R.id.textViewInfo));
		// 10.567 is shown below as 10.56, not rounded up to 10.57, and the total uses the
		// shortened value: 10.56 + 3 = 13.56.
		type(main, R.id.editCantitate, "10.567");
		main.findViewById(R.id.buttonAdauga).performClick();
		specii.setSelection(1);
		type(main, R.id.editCantitate, "3");
		main.findViewById(R.id.buttonAdauga).performClick();
		assertEquals("Anin-Bile (10.56)\nBrad-Bile (3)", text(main, R.id.textViewInfo));
		assertEquals("13.56", text(main, R.id.editVTotal));

		// Adding again for the same species and assortment replaces that row's quantity instead of
		// adding a row, so the total becomes 10.56 + 4.5 = 15.06.
		type(main, R.id.editCantitate, "4.5");
		main.findViewById(R.id.buttonAdauga).performClick();
		assertEquals("Anin-Bile (10.56)\nBrad-Bile (4.5)", text(main, R.id.textViewInfo));
		assertEquals("15.06", text(main, R.id.editVTotal));

		// Delete removes the row of the selected species, here the first one, and the total falls
		// to the remaining 4.5.
		specii.setSelection(0);
		main.findViewById(R.id.buttonSterge).performClick();
		assertEquals("Brad-Bile (4.5)", text(main, R.id.textViewInfo));
		assertEquals("4.5", text(main, R.id.editVTotal));
	}

	@Test
	public void moreThan50CubicMetresNeedTheLargeVolumeTick() {
		MainActivity main = startMain("agent1", "parola1").get();
		type(main, R.id.editCantitate, "30");
		main.findViewById(R.id.buttonAdauga).performClick();
		((Spinner) main.findViewById(R.id.spinnerSpecie)).setSelection(1);
		// 30 + 25 = 55 would pass the 50 cap, so the second row is refused and the total stays at
		// 30.
		type(main, R.id.editCantitate, "25");
		main.findViewById(R.id.buttonAdauga).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("S-a depasit volumul maxim"));
		assertEquals("30", text(main, R.id.editVTotal));

		// With the large-volume tick set, the same click is accepted, since the quantity field
		// still holds 25 and the second species is still selected.
		tick(main, R.id.checkVolumMare);
		main.findViewById(R.id.buttonAdauga).performClick();
		assertEquals("55", text(main, R.id.editVTotal));
	}

	@Test
	public void anIncompleteNoticeIsStoppedWithItsMessage() {
		MainActivity main = startMain("agent1", "parola1").get();
		// On an empty form the AV series is checked first. A failed check unticks the box and
		// leaves send disabled.
		tick(main, R.id.checkValidInfo);
		assertEquals("Completati serie AV", ShadowToast.getTextOfLatestToast());
		assertFalse(((CheckBox) main.findViewById(R.id.checkValidInfo)).isChecked());
		assertFalse(main.findViewById(R.id.buttonSend).isEnabled());

		fillNotice(main);
		((RadioGroup) main.findViewById(R.id.radioTipTransport)).check(R.id.radioDepozit);
		tick(main, R.id.checkValidInfo);
		assertEquals("Completati seria din REGISTRUL UNIC DE EVIDENTA A M.L.", ShadowToast.getTextOfLatestToast());

		((RadioGroup) main.findViewById(R.id.radioTipTransport)).check(R.id.radioLocRecoltare);
		tick(main, R.id.checkValidInfo);
		assertTrue(main.findViewById(R.id.buttonSend).isEnabled());
	}

	@Test
	public void aTransporterMustGiveTheAgentsCredentials() {
		// A transporter sign-in shows the agent block and the transporter's company name.
		// Validation then asks for the agent's username first and the agent's password after it.
		MainActivity main = startMain("transp1", "parola2").get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.lnAgentValidare).getVisibility());
		assertEquals("Lemn & Transport SRL", text(main, R.id.tvNumeAgent));
		fillNotice(main);
		tick(main, R.id.checkValidInfo);
		assertEquals("Completati nume utilizator agent", ShadowToast.getTextOfLatestToast());
		type(main, R.id.editUsernameAgent, "agent1");
		tick(main, R.id.checkValidInfo);
		assertEquals("Introduceti parola agent", ShadowToast.getTextOfLatestToast());
	}
}
