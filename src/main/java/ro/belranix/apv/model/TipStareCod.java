/*
 * Int codes stored in APVTransport.nStareCod; COD_CORECTAT enables CODANT.
 */
package ro.belranix.apv.model;

public enum TipStareCod {
    COD_NECORECTAT(0),
    COD_CORECTAT(1),
    COD_FINALIZAT(4);

    private final int value;

    private TipStareCod(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
