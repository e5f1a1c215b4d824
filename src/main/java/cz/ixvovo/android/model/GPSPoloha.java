/*
 * One GPS fix, built by streaming it out of a Gson JsonReader: WGSDelka, WGSSirka, a time string,
 * Rychlost and Vyska. parsePoloha consumes exactly one JSON object, so a caller walking an array
 * calls it once per element.
 */
package cz.ixvovo.android.model;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.Serializable;

public class GPSPoloha implements Serializable {


	private static final long serialVersionUID = -762686491105479836L;
	public double WGSDelka;
	public double WGSSirka;
	public String Cas;
	public int Rychlost;
	public int Vyska;

	/**
	 * Expects the reader to be positioned at the start of an object, otherwise beginObject throws.
	 * Fields absent from the JSON keep their defaults: 0 for the numbers and null for Cas.
	 */
	public static GPSPoloha parsePoloha(JsonReader reader) throws IOException {
		GPSPoloha p = new GPSPoloha();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if(name.equals("WGSDelka")){
            	p.WGSDelka = reader.nextDouble();
            }else if(name.equals("WGSSirka")){
            	p.WGSSirka = reader.nextDouble();
            }else if(name.equals("Cas")){
            	p.Cas = reader.nextString();
            }else if(name.equals("Rychlost")){
            	p.Rychlost =  reader.nextInt();
            }else if(name.equals("Vyska")){
            	p.Vyska = reader.nextInt();
            }else{
            	// Unknown names must be skipped, or the next nextName call would land on the
            	// unread value and fail.
            	reader.skipValue();
            }
        }
        // Closing the object leaves the reader on the following token, ready for the caller's next
        // element.
        reader.endObject();
        return p;
	}
}
