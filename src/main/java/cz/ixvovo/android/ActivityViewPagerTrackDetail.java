/*
 * Shows a swipeable pager of track pages, one FragTrack for each row of the TrasyMeta list cursor.
 * It routes header buttons, back presses, dialog clicks and activity results to the detail
 * fragment of the current page. The first loader result builds a TrackDetailAdapter, and a 500 ms
 * delayed task attaches it and restores the saved page, edit state and tab. The adapter keeps a
 * map from position to live FragTrack, filled in getItem and cleared in destroyItem, and every
 * current-page lookup goes through that map. The detail fragment's tab callback turns paging on or
 * off.
 */
package cz.ixvovo.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ViewGroup;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.Rtns;
import cz.ixvovo.android.model.EditTrasa;
import cz.ixvovo.android.model.Seznam;
import cz.ixvovo.android.model.Trasa;
import cz.ixvovo.android.provider.SeznamMeta;
import cz.ixvovo.android.provider.TrasyMeta;
import cz.ixvovo.android.view.FragHeader;
import cz.ixvovo.android.view.SwipeDisableViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActivityViewPagerTrackDetail extends ActivityRoot implements FragHeader.EditListener,
		LoaderManager.LoaderCallbacks<Cursor>, FragTrack.OnGetHeader, DialogInterface.OnClickListener,
		FragTrackDetail.OnSaveChangeListener, FragTrackDetail.OnTabChangeListener
{
	private FragHeader mHeader;
	private SwipeDisableViewPager mViewPager;
	private TrackDetailAdapter mAdapter;
	/**
	 * Read from the "vozidloId" extra, 0 when it is missing, and passed to every FragTrack the
	 * adapter creates.
	 */
	private int mVozidloID;
	/**
	 * Page to show once the adapter is attached: first the "position" extra, then the saved
	 * "pagerIndex" when onRestoreInstanceState runs.
	 */
	private int mPosition;
	/**
	 * Edit state saved from the detail fragment and handed back to the current detail fragment
	 * after the adapter is attached.
	 */
	private EditTrasa mEditedTrasa;
	/**
	 * Set to true when the unsaved-edit dialog is shown, so the next back press leaves without
	 * asking again.
	 */
	private boolean	mIsPossibleExit;
	/**
	 * Boxed so that null means no saved tab; only an explicit false triggers replaceFragments
	 * after restore.
	 */
	private Boolean mIsTabTrack;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_track_detail);
		mVozidloID = getIntent().getIntExtra("vozidloId", 0);
		mPosition = getIntent().getIntExtra("position", 0);
		mViewPager = (SwipeDisableViewPager) findViewById(R.id.view_pager);
		// The pager saves no state of its own; the current page is stored as "pagerIndex" in
		// onSaveInstanceState and reapplied through mPosition.
		mViewPager.setSaveEnabled(false);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			int position = -1;

			@Override
			public void onPageSelected(int position)
			{
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
				Log.e("onPageScrolled", "position: " + position + ", positionOffset: " + positionOffset
						+ ", positionOffsetPixels: " + positionOffsetPixels);
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
			}
		});
		mHeader = (FragHeader) getSupportFragmentManager().findFragmentById(R.id.header);
		if (mHeader != null)
		{
			mHeader.setupForEditTrack();
			mHeader.setEditListener(this);
		}
	
		// Starts the track list load; the pager gets its adapter only from onLoadFinished.
		getSupportLoaderManager().initLoader(0, null, this);
	}

	
	/**
	 * True only when the current page shows a FragTrackDetail that reports edits; false while the
	 * adapter is not yet attached.
	 */
	private boolean isEditedDetail()
	{
		Fragment fragment = getCurrentFragTrackDetail();
		if (fragment instanceof FragTrackDetail)
		{
			FragTrackDetail fragTrackDetail = (FragTrackDetail)fragment;
			return fragTrackDetail.isItemEdited();
		}
		return false;
	}

	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// These three keys are read back in onRestoreInstanceState into mPosition, mEditedTrasa
		// and mIsTabTrack.
		outState.putInt("pagerIndex", mViewPager.getCurrentItem());
		Fragment f = getCurrentFragTrackDetail();
		if (f instanceof FragTrackDetail)
			outState.putSerializable("edit", ((FragTrackDetail) f).getEditTrasa());
		FragTrack fragTrack = getCurrentFragTrack();
		if (fragTrack != null)
		{
			Log.e("ViewPagerProblemEditTrasa", "fragTrack.isTabTrack(): " + fragTrack.isTabTrack());
			outState.putBoolean("isTabTrack", fragTrack.isTabTrack());
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		mPosition = savedInstanceState.getInt("pagerIndex");
		if (savedInstanceState.containsKey("edit"))
			mEditedTrasa = (EditTrasa) savedInstanceState.getSerializable("edit");
		if (savedInstanceState.containsKey("isTabTrack"))
		{
			Log.e("ViewPagerProblemEditTrasa", "fragTrack.isTabTrack(): " + savedInstanceState.getBoolean("isTabTrack"));
			mIsTabTrack = savedInstanceState.getBoolean("isTabTrack");
		}
	}

	@Override
	public void onBackPressed()
	{
		Fragment fragment = getCurrentFragTrackDetail();
		if (fragment instanceof FragTrackDetail)
		{
			FragTrackDetail f = ((FragTrackDetail) fragment);

			// With edits, the first back press shows the warning dialog and sets the exit flag,
			// and the next back press finishes. Without edits, or with no detail fragment, the
			// activity leaves at once.
			if( f.isItemEdited() == false)
				super.onBackPressed();
			else if(isPossibleExitActivity() == true)
				super.onBackPressed();
			else
			{
				setPossibleExitActivity(true);
				DialogHelper.INSTANCE.showAlertDialog(R.string.trackEditDialogMsg, R.string.warning, "trackEdited", getSupportFragmentManager());
			}
		}
		else
		{
			super.onBackPressed();
		}
	}

	/**
	 * Resets the header to its edit-track setup and asks a detail fragment to reload; a graph page
	 * is left unchanged.
	 */
	@Override
	public void onHeaderLeftBtnClick()
	{
		if (mHeader != null)
			mHeader.setupForEditTrack();
		Fragment fragment = getCurrentFragTrackDetail();
		if (fragment instanceof FragTrackDetail)
			((FragTrackDetail) fragment).reload();
		else if (fragment instanceof FragTrackGraph)
		{

		}
	}
	/**
	 * Only the first cursor builds the adapter; later results from the same loader are ignored, so
	 * the page list stays as first loaded.
	 */
	boolean isFirstLoad = true;
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		return TrasyMeta.getListLoader(this);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		if (isFirstLoad)
		{
			isFirstLoad = false;
			// A null or empty cursor leaves mAdapter null, so the pager stays empty and both
			// current-fragment getters return null.
			if (cursor != null && cursor.moveToFirst())
			{
				List<Trasa> trasy = new ArrayList<Trasa>();
				do
				{
					trasy.add(TrasyMeta.makeLiteTrasa(cursor));
				} while (cursor.moveToNext());
				mAdapter = new TrackDetailAdapter(getSupportFragmentManager(), trasy, mVozidloID);
				// The adapter is attached 500 ms later; until then getCurrentFragTrack and
				// getCurrentFragTrackDetail return null.
				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						mViewPager.setAdapter(mAdapter);
						// The restore steps below run for every page, the first one included.
						if (mPosition >= 0)
						{
							mViewPager.setCurrentItem(mPosition);
							Log.e("ViewPagerProblemEditTrasa", "position: " + mPosition);
							if (mEditedTrasa != null)
							{
								Log.e("ViewPagerProblemEditTrasa", "trasa editovana");
								// A second 500 ms wait gives the pager time to create the page
								// before its detail fragment receives the saved edit; if the
								// fragment is still not a FragTrackDetail, the edit is not
								// applied.
								new Handler().postDelayed(new Runnable()
								{

									@Override
									public void run()
									{
										Fragment f = getCurrentFragTrackDetail();
										if (f instanceof FragTrackDetail)
										{
											Log.e("ViewPagerProblemEditTrasa", "setEditTrasa");
											((FragTrackDetail) f).setEditTrasa(mEditedTrasa);
										}
										else
											Log.e("ViewPagerProblemEditTrasa", "f == null");
									}
								}, 500);
							}
							// Only a saved tab flag of false replaces the fragments; null (no
							// saved state) and true keep the default tab.
							if (mIsTabTrack != null && mIsTabTrack == false)
							{
								new Handler().postDelayed(new Runnable()
								{

									@Override
									public void run()
									{
										Log.e("ViewPagerProblemEditTrasa", "replaceFragments");
										getCurrentFragTrack().replaceFragments();
									}
								}, 20);
							}
							else
								Log.e("ViewPagerProblemEditTrasa", "not replaceFragments");
							
							Log.e("ViewPagerProblem", "position: " + mPosition);
						}
					}
				}, 500);
			}
		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
	}

	/**
	 * The right header button is passed to a detail fragment, and on a graph page it closes the
	 * activity; the positive dialog button also ends up here.
	 */
	@Override
	public void onHeaderRightBtnClick()
	{
		if (mHeader != null)
			mHeader.setupForEditTrack();
		Fragment fragment = getCurrentFragTrackDetail();
		if (fragment instanceof FragTrackDetail)
			((FragTrackDetail) fragment).onHeaderRightBtnClick();
		else if (fragment instanceof FragTrackGraph)
			finish();
	}

	public FragTrack getCurrentFragTrack()
	{
		// Looks up the live fragment for the pager's current index in the adapter's map, which
		// holds only positions between getItem and destroyItem.
		return mAdapter == null ? null : mAdapter.getFragmentByPosition(mViewPager.getCurrentItem());
	}

	/**
	 * Returns null when the pages are not loaded yet or the current page has no fragment in the map.
	 */
	public Fragment getCurrentFragTrackDetail()
	{
		FragTrack f = getCurrentFragTrack();
		if (f != null)
			return f.getCurrentFragDetail();
		return null;
	}

	@Override
	public void onActivityResult(int reqCode, int res, Intent data)
	{
		// Request 6 with result 2 shows the invalid-points error and still goes on to the data
		// check below.
		if (reqCode == 6 && res == 2)
		{
			Rtns.ShowAlertDialog(R.string.error, R.string.routeHasNotValidPoints, this);
		}
		// Every branch below needs a "data" extra; without one the result is ignored.
		if (data == null || data.hasExtra("data") == false)
			return;
		else
		{
			Fragment f;
			switch (reqCode)
			{
			case 4:
				// -2 reopens the purpose list, any other result is the index of the edited field type
				if (res == -2)
				{
					f = getCurrentFragTrackDetail();
					if (f instanceof FragTrackDetail)
					{
						FragTrackDetail fDetail = (FragTrackDetail) f;
						fDetail.showEditList(SeznamMeta.TypSeznamu.ucelTrasy, fDetail.getEditTrasa().ucel);
					}
				}
				else
				{
					f = getCurrentFragTrackDetail();
					if (f instanceof FragTrackDetail)
					{
						((FragTrackDetail) f).handleEdit(ActivityEdit.FragEditType.values()[res], data.getStringExtra("data"));
					}
				}
				break;
            case 2:
                // RESULT_OK switches to free text entry, otherwise a list item was picked
                if (res == RESULT_OK)
                {
                    f = getCurrentFragTrackDetail();
                    if (f instanceof FragTrackDetail)
                        ((FragTrackDetail) f).showEdit(ActivityEdit.FragEditType.ucelTrasy, "");
                }
                else
                {
                    f = getCurrentFragTrackDetail();
                    if (f instanceof FragTrackDetail)
                        ((FragTrackDetail) f).handleEditList((Seznam) data.getSerializableExtra("data"));
                }
                break;
			}
		}
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		switch (which)
        {
            case DialogInterface.BUTTON_POSITIVE:         
            	onHeaderRightBtnClick();
            break;
            case DialogInterface.BUTTON_NEGATIVE:
            	// Jumps without animation to another page and back, for example from page 3 to
            	// page 0 and then to 3 again, or from page 0 to page 1 and back to 0.
            	int position = mViewPager.getCurrentItem();
            	if( position == 0)
            		mViewPager.setCurrentItem(1,false);
            	else
            		mViewPager.setCurrentItem(0, false);
            	mViewPager.setCurrentItem(position, false);
            break;
        }
	}

	/**
	 * FragmentStatePagerAdapter asks getItem for a new FragTrack whenever it needs a page, and
	 * mPageReferenceMap tracks which positions currently have one.
	 */
	private static class TrackDetailAdapter extends FragmentStatePagerAdapter
	{
		private List<Trasa> mTrasy;
		private int mVozidloID;
		HashMap<Integer, FragTrack> mPageReferenceMap = new HashMap<Integer, FragTrack>();

		public TrackDetailAdapter(FragmentManager fm, List<Trasa> trasy, int vozidloID)
		{
			super(fm);
			mTrasy = trasy;
			mVozidloID = vozidloID;
		}

		@Override
		public Fragment getItem(int position)
		{
			Log.e("getItemCursor", "position: " + position);
			// Each page is built from the track's ID in mTrasy, so position n shows the n-th
			// cursor row.
			FragTrack fTrasa = FragTrack.newInstance(mTrasy.get(position).ID, mVozidloID);
			Log.e("mPageReferenceMap", "put position: " + position);
			// Replaces any earlier entry for this position, so the map holds the latest fragment
			// created for it.
			mPageReferenceMap.put(position, fTrasa);
			return fTrasa;
		}

		@Override
		public int getCount()
		{
			// A null list counts as zero pages.
			return mTrasy == null ? 0 : mTrasy.size();
		}

		public FragTrack getFragmentByPosition(int position)
		{
			Log.e("mPageReferenceMap", "getFragmentByPosition size: " + mPageReferenceMap.size());
			return mPageReferenceMap.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			super.destroyItem(container, position, object);
			Log.e("mPageReferenceMap", "remove position: " + position);
			// Removing the entry on destroy means a later lookup for this position returns null
			// until getItem runs again.
			mPageReferenceMap.remove(position);
		}
	}

	@Override
	public FragHeader getHeader()
	{
		return mHeader;
	}

	@Override
	public boolean isPossibleExitActivity()
	{
		// Read by onBackPressed, and through the FragTrackDetail listener, to decide whether
		// leaving needs confirmation.
		return mIsPossibleExit;
	}

	@Override
	public void setPossibleExitActivity(boolean canExit)
	{
		mIsPossibleExit = canExit;
	}

	@Override
	public void onTabChange(boolean isSelectedTabTrack)
	{
		// Swiping between tracks is allowed only while the track tab is selected; any other tab
		// locks the pager.
		if(isSelectedTabTrack)
		{
			mViewPager.setPagingEnabled(true);
		}
		else
		{
			mViewPager.setPagingEnabled(false);
		}
	}
}
