/*
 * Groups a list of GPSPoloha points with two Bod series and the trackId they belong to.
 */
package cz.ixvovo.android.model;

import java.util.List;

public class SeznamBodu {
    public List<GPSPoloha> Polohy;
    public List<Bod> StavyNadrze;
    public List<Bod> Otacky;
    public int trackId;
}
