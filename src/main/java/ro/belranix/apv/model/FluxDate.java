package ro.belranix.apv.model;

/**
 * Values are sent as TIP and choose which extra tags the request carries.
 */
public enum FluxDate {

    // Aceste valori de enum le-am luat pentru optiunea "TIP:" din xml-ul trimis catre server
    LOC_RECOLTARE(0),
    DEPOZIT(1),
    FRONTIERA(2),
    ACHIZITIE_TRANSBORDARE(3),
    CONFISCARE(4),
    ALTE_SITUATII(5);

    private final int value;

    private FluxDate(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
