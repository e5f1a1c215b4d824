/*
 * Maps notification kinds to integer codes, with unknown as -1.
 */
package cz.ixvovo.android.model;

public enum NotificationType {
	unknown(-1),
	devices(0),
	reports(1),
	password(2);
	
	private int mValue;
	
	private NotificationType(int value){
		mValue = value;
	}
		
	/**
	 * 
	 * @return number of enum value
	 */
	public int getValue(){
		return mValue;
	}
	
	/**
	 * Scans values() linearly; a code with no match, such as 5, returns unknown.
	 */
	public static NotificationType get(int value){
		NotificationType result = unknown;
		for(NotificationType v : values())
			if(v.getValue() == value)
				result = v;	
		return result;
	}
}
