/*
 * Holds four string values (sSerie, sNr, sData and sVolTotal). The constructor sets them together,
 * and plain getters and setters read or replace them one at a time, with no parsing or checking.
 */
package ro.belranix.apv.model;

public class APVInfo {

	private String sSerie;
	private String sNr;
	private String sData;
	private String sVolTotal;
	
	public APVInfo(String sSerie, String sNr, String sData, String sVolTotal) {
        this.sSerie = sSerie;
        this.sNr = sNr;
        this.sData = sData;
        this.sVolTotal = sVolTotal;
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
	public String getsData() {
		return sData;
	}
	public void setsData(String sData) {
		this.sData = sData;
	}
	public String getsVolTotal() {
		return sVolTotal;
	}
	public void setsVolTotal(String sVolTotal) {
		this.sVolTotal = sVolTotal;
	}
}
