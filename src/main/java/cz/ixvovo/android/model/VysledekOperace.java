/*
 * Maps the numeric result codes returned by the server to named outcomes. The codes are sparse:
 * groups start at 10, 20, 30 and 40, and unknown failures use 255.
 */
package cz.ixvovo.android.model;

public enum VysledekOperace {
    Ok(0),
    Neprihlasen(1),
    DBChyba(2),
    KomunikacniChyba(3),
    NepovolenaUzivatelskaRole(4),
    NedostatecnaAclPrava(5),
    NedostatecnaTarifniOpravneni(6),
    NepristupneVozidlo(10),
    UzamceneVozidlo(11),
    NepristupnaTrasa(20),
    NeukoncenaTrasa(21),
    NeexistujiciTrasa(22),
    NeexistujiciRidic(23),
    DuplicitaZakazky(24),
    PrekrocenLimitZarovnani(25),
    NepristupnyModulAlerty(30),
    NeexistujiciAlertZamceniVozidla(31),
    NedostatecnyKredit(32),
    NedostupnaGRPSData(34),
    NepristupnaMena(40),
    NeplatnaDPHSazba(41),

    NeznamaChyba(255);

    private int mValue;

    VysledekOperace(int value) {
        mValue = value;
    }

    private int getValue() {
        return mValue;
    }

    /**
     * Scans all constants linearly. A code with no match returns DBChyba, not NeznamaChyba, so
     * get(33) gives DBChyba while get(255) gives NeznamaChyba.
     */
    public static VysledekOperace get(int value) {
        VysledekOperace vysledek = DBChyba;

        for (VysledekOperace v : VysledekOperace.values()) {
            if (v.getValue() == value)
                vysledek = v;
        }

        return vysledek;
    }
}
