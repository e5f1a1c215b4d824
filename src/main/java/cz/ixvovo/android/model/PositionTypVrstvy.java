package cz.ixvovo.android.model;

/**
 * The map layer types, each with a fixed number.
 */
public enum PositionTypVrstvy {
	/**
	 * standard google map
	 */
	Standardni(0),
	/**
	 * 2D kontura mapy;
	 */
	Digitalni(1),
	/**
	 * satelitni pohled
	 */
	Satelitni(2);
	
	/**
	 * int value of enum
	 */
	private final int value;
	
	private PositionTypVrstvy(final int value){
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
