/*
 * Lists the client platforms as a plain enum: Android and two iOS variants.
 */
package cz.ixvovo.android.model;

public enum KlientTyp {
	Android, 
	iOS5, 
	iOS6
}
