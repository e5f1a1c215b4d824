/*
 * Serializable login response with the CallRoot fields, a user UUID and an int result code that
 * PrihlaseniVysledek.get can decode.
 */
package cz.ixvovo.android.model;

import java.io.Serializable;
import java.util.UUID;

public class CallPrihlaseniResult extends CallRoot implements Serializable {
	private static final long serialVersionUID = 1L;
	public UUID UzivatelId;
	/*
	 * nastavení pro výsledek logování
	 */
	public int PrihlaseniVysledek;
}
