/*
 * Pairs two ObjIdNume values, specie and sortiment, with a float cantitate. APVTransport copies
 * these into its own list and sends both IDs and the formatted cantitate under SPECII.
 */
package ro.belranix.apv.model;

import java.io.Serializable;

public class SpecSortCant implements Serializable {

  /**
   * Java serialization of this class also requires ObjIdNume to be Serializable.
   */
  private static final long serialVersionUID = 1114994917171328994L;
  private ObjIdNume specie;
  private ObjIdNume sortiment;
  private float cantitate;

  public SpecSortCant(ObjIdNume specie, ObjIdNume sortiment, float cantitate) {
    this.specie = specie;
    this.sortiment = sortiment;
    this.cantitate = cantitate;
  }

  public ObjIdNume getSpecie() {
    return specie;
  }

  public void setSpecie(ObjIdNume specie) {
    this.specie = specie;
  }

  public ObjIdNume getSortiment() {
    return sortiment;
  }

  public void setSortiment(ObjIdNume sortiment) {
    this.sortiment = sortiment;
  }

  public float getCantitate() {
    return cantitate;
  }

  public void setCantitate(float cantitate) {
    this.cantitate = cantitate;
  }

}
