/*
 * Holds one dated integer reading, the element type of the StavyNadrze and Otacky lists in
 * SeznamBodu.
 */
package cz.ixvovo.android.model;

public class Bod {
    public String Datum;
    public int Hodnota;
}
