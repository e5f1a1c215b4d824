/*
 * Serializable ID and text pair tagged with a SeznamMeta list type; toString returns only the text
 * Hodnota.
 */
package cz.ixvovo.android.model;

import cz.ixvovo.android.provider.SeznamMeta;

import java.io.Serializable;

public class Seznam implements Serializable{
 
	private static final long serialVersionUID = -8778464193816597464L;
	public String ID;
	public String Hodnota;
	public SeznamMeta.TypSeznamu typ;
	
	@Override
	public String toString() {
		return this.Hodnota;
	}
	
	
}
