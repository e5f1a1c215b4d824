/*
 * Response shape adding an array of Alert records to the CallRoot fields.
 */
package cz.ixvovo.android.model;

public class CallSeznamAlertu extends CallRoot {
	public Alert[] Alerty;
}
