/*
 * Holds one UsekID with two separate doubles, PropustnostPri and PropustnostProti, with no logic
 * or range checks.
 */
package cz.ixvovo.android.model.situationdata;

public class SituaceOkoliUsekyUsek{
	public int UsekID;
	public double PropustnostPri;
	public double PropustnostProti;
}
