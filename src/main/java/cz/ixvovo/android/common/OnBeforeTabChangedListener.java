/*
 * Callback for the moment before a tab changes, given either a tab index or a tag.
 */
package cz.ixvovo.android.common;

public interface OnBeforeTabChangedListener
{
	void beforeTabChanged( int index );

	void beforeTabChanged( String tag );
}
