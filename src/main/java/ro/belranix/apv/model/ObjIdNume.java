/*
 * Holds a fixed integer ID with its display name. toString returns only the name, so an adapter
 * that lists these objects shows the names.
 */
package ro.belranix.apv.model;

import java.io.Serializable;

/**
 * An ID and a name, as read from the assets (species, assortments). The spinners show its name.
 */
public class ObjIdNume implements Serializable {

	private static final long serialVersionUID = 1L;
	private int nID;
	private String sNume;

	public ObjIdNume(int nID, String sNume) {
		this.nID = nID;
		this.sNume = sNume;
	}

	public int getID() {
		return nID;
	}

	public String getNume() {
		return sNume;
	}

	@Override
	public String toString() {
		return sNume;
	}
}
