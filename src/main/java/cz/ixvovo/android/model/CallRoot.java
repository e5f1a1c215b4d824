package cz.ixvovo.android.model;

/**
 * Base of the server response types, which inherit its SessionID and Status.
 */
public class CallRoot {
	/*
	 * Id sesny pro komunikaci mezi aplikací a serverem
	 */
	public String SessionID;
	/*
	 * číslo statusu 
	 */
	public int Status;
}
