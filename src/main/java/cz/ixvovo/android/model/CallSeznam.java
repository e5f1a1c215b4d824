/*
 * Response shape with three Seznam arrays, Ukony, Meny and Paliva, alongside the CallRoot fields.
 */
package cz.ixvovo.android.model;

public class CallSeznam extends CallRoot{
	public Seznam[] Ukony;
	public Seznam[] Meny;
	public Seznam[] Paliva;
}
