package cz.ixvovo.android.model;

/**
 * Login result codes. The numbers are not contiguous, so get looks a code up by its value, never
 * by ordinal.
 */
public enum PrihlaseniVysledek {
	/**Přihlášení <b>proběhlo</b> v pořádku*/
    OK (0),			 
	/**Uživatel má <b>špatné</b> jméno nebo heslo*/										 									 
	UdajeNesouhlasi (1),	
	/**<b>Nastavení uživatele je vypnuté</b> ("neaktivní")*/
	UzivatelNeaktivni (2),
	/**Špatné (jiné) heslo*/
	SpatneHeslo (3),		 
	/**Chyba skupiny firem, která je zadána v nastavení normálního přihlášení pod tlačítkem "Nastavení"*/
	OmezeniSkupinyFirem (4),    								 										
	/**<b>Uživatel neexistuje</b>*/
	UzivatelNeexistuje (5), 		 										
	/**Firma přiřazená uživateli je blokovaná*/
	FirmaBlokovana (10),  
	/**Uživatel je blokovaný*/
	UzivatelBlokovan (11), 		 														
	/**Není defaultně zvolen tarif --> <b>nastavení není správné</b>*/
	ZadnyTarif (20),  
	/**Není defaultně zvolen stát --> <b>nastavení není správné</b>*/
	ZadnyStat (21), 
	/**Není defaultně zvolena měna --> <b>nastavení není správné</b>*/
	ZadnaMena (22), 
	/**Není defaultně zvolen jazyk --> <b>nastavení není správné</b>*/
	ZadnyJazyk (23), 
	/**Není defaultně zvoleno vozidlo --> <b>nastavení není správné</b>*/
	ZadneVozidlo (24),
	/**Uživatel má nevyhovující "Rozšíření tarifu" pro aplikaci*/
	ZadnyTarifRozsireni (25),
	SMSPrilisBrzo (26),
	SMSNeplatnyKod (27),
	PlazNepovolen (28),
	AplikaceNedostupna (98),
    KomunikacniChyba (99);	
	
	private int mValue;
	private PrihlaseniVysledek(int value){
		mValue = value;
	}
	/**
	 * 
	 * @return value of enum
	 */
	@SuppressWarnings("unused")
	private int getValue(){
		return mValue;
	}		
	/**
	 * A code with no match, such as 7, is treated as KomunikacniChyba (99).
	 */
	public static PrihlaseniVysledek get(int value){
        PrihlaseniVysledek result = KomunikacniChyba;
		for(PrihlaseniVysledek v : values())
			if(v.getValue() == value)
				result = v;
		return result;
	}
}
