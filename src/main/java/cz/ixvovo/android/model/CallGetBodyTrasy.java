/*
 * Response shape adding an array of GPSPoloha points to the CallRoot session and status fields.
 */
package cz.ixvovo.android.model;

public class CallGetBodyTrasy extends CallRoot{
    public GPSPoloha[] Polohy;
}
