/*
 * Enumerates the four map display modes a caller can choose.
 */
package cz.ixvovo.android.model;

public enum ZobrazeniMapy {

    Trasa,

    Poloha,

    ViceVozidel,

    NejblizsiJednotka

}
