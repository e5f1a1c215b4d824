/*
 * Lists three display modes as a plain enum: a single position, a route, or several vehicles.
 */
package cz.ixvovo.android.model;

public enum AkceTyp {
	ZobrazeniPozice, 
	ZobrazeniTrasa, 
	ZobrazeniViceVozidel
}
