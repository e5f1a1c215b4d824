/*
 * Holds an array of ExterniZarizeni and does not extend CallRoot, so it carries no session or
 * status fields.
 */
package cz.ixvovo.android.model;

public class CallVratExterniZarizeni{
    public ExterniZarizeni[] Zarizeni;
}
