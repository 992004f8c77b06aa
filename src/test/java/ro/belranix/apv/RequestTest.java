/*
 * Checks the XML that a notice builds for the server, by decrypting the output of
 * generateAPVRequest. The tests cover the header with series, number and flow type, the tags of
 * each flow's own section, and one species row. They also check that the GPS, offline-code,
 * previous-code and transporter blocks appear only when they apply.
 */
package ro.belranix.apv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ro.belranix.apv.model.APVTransport;
import ro.belranix.apv.model.FluxDate;
import ro.belranix.apv.model.ObjIdNume;
import ro.belranix.apv.model.SpecSortCant;
import ro.belranix.apv.model.TipStareCod;
import ro.belranix.apv.utils.ApvCryptDecrypt;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {

	/**
	 * An empty transporter user also leaves the transporter password empty, and a zero latitude
	 * also sets the fix time to zero.
	 */
	private static APVTransport notice(int tip, String userTransp, double lat) {
		ArrayList<SpecSortCant> rows = new ArrayList<SpecSortCant>(Arrays.asList(
				new SpecSortCant(new ObjIdNume(5, "Fag"), new ObjIdNume(2, "Bustean furnir"), 7.25f)));
		return new APVTransport("BV", "9", tip, "apv", "ml", "pag", "poz", "loc", "den", "flegt", "dvi", "ats",
				"atn", "pv", "obs", "BV-01-ABC", "", "Brasov", "7.25", rows, "agent1", "parola1", userTransp,
				userTransp.isEmpty() ? "" : "parola2", lat, 25.6, lat == 0 ? 0 : 86400000L, "imei");
	}

	private static String xml(APVTransport t) {
		return ApvCryptDecrypt.Decrypt(t.generateAPVRequest("1.0.0"));
	}

	@Test
	public void eachFlowSendsItsOwnTags() {
		// Indexed by flow value: row i lists the tags that flow i must send.
		String[][] tags = {{"<APV>apv</APV>"}, {"<DS>ml</DS>", "<DNP>pag</DNP>", "<DP>poz</DP>", "<INC>loc</INC>"},
				{"<INC>den</INC>", "<FLEGT>flegt</FLEGT>", "<DVI>dvi</DVI>"}, {"<INC>den</INC>", "<ATS>ats</ATS>", "<ATN>atn</ATN>"},
				{"<INC>den</INC>", "<PVS>pv</PVS>"}, {"<OBS>obs</OBS>"}};
		// The first tag of each flow's section, in flow order. Each must appear only for its own
		// flow.
		String[] all = {"<APV>", "<DS>", "<FLEGT>", "<ATS>", "<PVS>", "<OBS>"};
		for (FluxDate flux : FluxDate.values()) {
			String xml = xml(notice(flux.getValue(), "", 0));
			assertTrue(xml, xml.startsWith("<SUMAL><AVS>BV</AVS><AVN>9</AVN><TIP>" + flux.getValue() + "</TIP>"));
			for (String tag : tags[flux.getValue()])
				assertTrue(xml, xml.contains(tag));
			for (int i = 0; i < all.length; i++)
				assertEquals(xml, i == flux.getValue(), xml.contains(all[i]));
			// 7.25f prints as 7.25 because the value is exact in binary.
			assertTrue(xml, xml.contains("<SPECII><SP>5</SP><ST>2</ST><CT>7.25</CT></SPECII>"));
		}
	}

	@Test
	public void optionalTagsAreSentOnlyWhenTheyApply() {
		String plain = xml(notice(0, "", 0));
		// A plain notice has no fix, no offline code, no correction and no transporter, so none of
		// these tags may appear.
		for (String tag : new String[] {"<GPSLAT>", "<DATE>", "<CODOFFLINE>", "<CODANT>", "<VALIDARE_TRANSP>"})
			assertFalse(plain, plain.contains(tag));

		APVTransport t = notice(0, "transp1", 45.65);
		t.setbCodOffline(true);
		t.setsCodOffline("A12B34");
		// The previous code is sent only while the state is the corrected one.
		t.setnStareCod(TipStareCod.COD_CORECTAT.getValue());
		t.setsCodOnlineAnterior("1ABCY0");
		String full = xml(t);
		assertTrue(full, full.contains("<GPSLAT>45.65</GPSLAT><GPSLONG>25.6</GPSLONG><DATE>"));
		assertTrue(full, full.contains("<CODOFFLINE>A12B34</CODOFFLINE><CODANT>1ABCY0</CODANT>"));
		assertTrue(full, full.contains("<VALIDARE_USER><USER>agent1</USER><PSW>parola1</PSW><TIPAPP>1</TIPAPP></VALIDARE_USER>"
				+ "<VALIDARE_TRANSP><USER>transp1</USER><PSW>parola2</PSW>"));

		t.setnStareCod(TipStareCod.COD_NECORECTAT.getValue());
		// Setting the state back drops the previous-code tag, even though the previous code is
		// still set.
		assertFalse(xml(t).contains("<CODANT>"));
	}
}
