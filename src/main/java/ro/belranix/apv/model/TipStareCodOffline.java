/*
 * Int codes for APVTransport.nStareCodOffline, which starts at COD_UNDEFINED (-1).
 */
package ro.belranix.apv.model;

public enum TipStareCodOffline {
    COD_UNDEFINED(-1),
    COD_ASTEPTARE(0),
    COD_INVALID(1),
    COD_FINALIZAT(2);

    private final int value;

    TipStareCodOffline(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
