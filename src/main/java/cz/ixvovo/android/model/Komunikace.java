package cz.ixvovo.android.model;

/**
 * A road entry with its throughput and server ID.
 */
public class Komunikace {
	/*
	 * název komunikace
	 */
	public String name;
	/*
	 * propustnost komunikace
	 */
	public double propustnost;
	/*
	 * id komunikace v databázi serveru
	 */
	public int serverId;
	/*
	 * Počet úseků zadané komunikace v databázi serveru
	 */
	public int pocetUseku;
	
}
