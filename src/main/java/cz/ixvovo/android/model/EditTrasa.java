/*
 * Serializable holder for the editable route fields: driver name and ID, a soukroma flag, zakazky,
 * ucel and poznamka. The no-argument constructor leaves every field at its Java default.
 */
package cz.ixvovo.android.model;

import java.io.Serializable;

public class EditTrasa implements Serializable{
	private static final long serialVersionUID = 236224151373375498L;

	public EditTrasa(){
	
	}

	public String ridic;
	public String ridicId;
	public boolean soukroma;
	public String zakazky;
	public String ucel;
	public String poznamka;

}
