/*
 * Turns a RelativeLayout of inflated map buttons into a toolbar whose buttons depend on the map
 * mode, and forwards user actions to one MapMenuListener. onFinishInflate looks up each child view
 * by ID and registers this object as its click or checked-change listener; onClick and
 * onCheckedChanged then dispatch by view ID. setUpForMode records the current MapMenuMode, which
 * the menu toggle reads to rebuild the visible buttons when it is reopened. In portrait it also
 * re-anchors the fullscreen toggle above a different button. Checking a refresh toggle starts a
 * Handler loop that asks the listener to refresh every 30 seconds while the screen is kept on.
 */
package cz.ixvovo.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import cz.ixvovo.android.R;

/**
 * Map menu view
 */
public class MapMenu extends RelativeLayout implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
    /**
     * Menu main mode
     *
     */
    public enum MapMenuMode 
    {
        /**
         * Each constant has its own branch both in setUpForMode and in the show-menu switch of
         * onCheckedChanged, so a new mode needs a case in both places.
         */
        position, track, traffic, simpleTrack, morePositions, nearestUnitPosition, trafficCustomMap
    }

    /**
     * Mode passed to the last setUpForMode call; it is null until then, and the show-menu branch
     * of onCheckedChanged switches on it.
     */
    private MapMenuMode mMode;
    /**
     * Receiver of all menu actions; it may be null, so every callback below is guarded.
     */
    private MapMenuListener mListener;
	private ImageButton toggleLayers, mapMyLocation, mapNavigate;
	/**
	 * Public fields: code outside this class can read or change these two toggles, which are still
	 * wired to onCheckedChanged here.
	 */
	public ToggleButton mapSearch, mapRefresh;
	private ToggleButton toggleFullscreen, toggleMenu, mapTrafficRefresh, mapTrafficSettings;
	private ToggleButton toggleDistance;
	private Button showTrack, showPosition;
	private DistanceSettingsView distanceView;
	private SpeedLegend legend;
	
    /**
     * Created in onFinishInflate and bound to the thread that inflates the view, so refresh runs
     * are posted back onto that thread.
     */
    private Handler mHandler;
    
	public MapMenu(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	/**
	 * Public wrapper around the package-private stop method; it only removes pending runs and
	 * leaves the refresh toggle's checked state and the keep-screen-on flag as they are.
	 */
	public void stopAutorefreshingMap(){
	    stopAutorefreshMap();
	}
	
	@Override
    protected void onFinishInflate(){
        super.onFinishInflate();
    
    	// Must exist before a refresh toggle is checked, because mHandlerTask posts through it
    	// without a null check.
    	mHandler = new Handler();
    	
    	//	Clickable buttons
    	mapMyLocation = (ImageButton) findViewById(R.id.showMyLocation); 
    	// Each lookup is null-checked because findViewById returns null when the layout lacks that
    	// ID; such a button gets no listener and is skipped by setVisibilitySafe.
    	if(mapMyLocation != null) mapMyLocation.setOnClickListener(this);

    	toggleLayers = (ImageButton) findViewById(R.id.toogleLayers);
    	if(toggleLayers != null) toggleLayers.setOnClickListener(this);
    	
    	mapSearch = (ToggleButton) findViewById(R.id.mapSearch);
    	if(mapSearch != null) mapSearch.setOnCheckedChangeListener(this);
    	
    	mapNavigate = (ImageButton) findViewById(R.id.mapNavigate);
    	if(mapNavigate != null) mapNavigate.setOnClickListener(this);
    	
    	toggleMenu = (ToggleButton) findViewById(R.id.menuToogle);
    	// The menu toggle falls through to the final else branch of onCheckedChanged, which hides
    	// the whole menu or rebuilds it for mMode.
    	if(toggleMenu != null) toggleMenu.setOnCheckedChangeListener(this);
    	
    	// visible only on position/track map    	
   		showTrack = (Button) findViewById(R.id.showTrack);
   		if(showTrack != null) showTrack.setOnClickListener(this);

		showPosition = (Button) findViewById(R.id.showPosition);
		if(showPosition != null) showPosition.setOnClickListener(this);
		
    	toggleFullscreen = (ToggleButton) findViewById(R.id.fullscreenMap);
    	if(toggleFullscreen != null) toggleFullscreen.setOnCheckedChangeListener(this);
    	
    	// visible only on position/track map
    	mapRefresh = (ToggleButton) findViewById(R.id.refreshMap);
    	if(mapRefresh != null) mapRefresh.setOnCheckedChangeListener(this);
    	
    	// traffic
    	mapTrafficRefresh = (ToggleButton) findViewById(R.id.refreshTrafficMap);
    	if(mapTrafficRefresh != null) mapTrafficRefresh.setOnCheckedChangeListener(this);
    	
    	mapTrafficSettings = (ToggleButton) findViewById(R.id.mapTrafficSettings);
    	if(mapTrafficSettings != null) mapTrafficSettings.setOnCheckedChangeListener(this);
    	
    	// The legend and distanceView are only shown or hidden, so they get no listener.
    	legend = (SpeedLegend) findViewById(R.id.speedLegend);
		
		// distance from ref. point is visible only on traffic map  	
    	distanceView = (DistanceSettingsView) findViewById(R.id.distanceView);
		
    	toggleDistance = (ToggleButton) findViewById(R.id.mapDistanceSettings);
		// Uses its own listener instead of this object, so checking it only shows or hides
		// distanceView and never reaches onCheckedChanged.
		if(toggleDistance != null) toggleDistance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {					
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                setVisibilitySafe(distanceView, (checked ? View.VISIBLE : View.GONE));
            }
        });
		    	
    }
	
	/**
	 * Run map autorefreshing
	 */
	void startAutorefreshMap(){
	    // Runs the task once, right away, on the calling thread: the map refreshes immediately and
	    // the task schedules its next run itself.
	    if (mHandlerTask != null) mHandlerTask.run();
	    
	}
	
    /**
     * Stop map autorefreshing 
     */
    void stopAutorefreshMap(){
        // removeCallbacks drops the pending post of mHandlerTask, which ends the loop because each
        // run is what schedules the next one.
        if(mHandler != null && mHandlerTask != null) mHandler.removeCallbacks(mHandlerTask);
    }
    
 // Task for automatic map refreshing
    Runnable mHandlerTask = new Runnable() 
    {
         @Override
         public void run() 
         {
             if(mListener != null) mListener.refreshMap();

             // Re-posts itself, so the listener is asked to refresh every 30000 ms (30 s) until
             // stopAutorefreshMap removes the pending post.
             mHandler.postDelayed(mHandlerTask, 30000L);
         }
    };
	
	/**
	 * Set map menu listener
	 * @param listener			Listener
	 */
	public void setMapMenuListener(MapMenuListener listener)
	{
		// A null listener turns off all callbacks, while the buttons still change their own icons
		// and visibility.
		this.mListener = listener;
	}
	
	/**
	 * Get distance settings view
	 * @return distance settings view
	 */
	public DistanceSettingsView getDistanceView(){
	    return distanceView;
	}
	
	@Override
	public void onClick(View v)
	{
		// Read on every click so that the re-anchoring below follows the current rotation.
		int screenOrientation = getResources().getConfiguration().orientation;
		
		switch(v.getId())
		{
            // Each case calls the listener only when one is set; the showPosition and showTrack
            // cases also move the fullscreen toggle.
            case R.id.mapNavigate:
                if(mListener != null) mListener.navigateToPosition();
                break;
            case R.id.refreshMap:
            case R.id.refreshTrafficMap:
                if(mListener != null) mListener.refreshMap(); 
                break;
            case R.id.showMyLocation:
                if(mListener != null) mListener.showMyLocation();
                break;
            case R.id.showPosition:
                if(mListener != null) mListener.showPosition();
                
                // In portrait the fullscreen toggle is anchored above the navigate button; addRule
                // replaces any earlier ABOVE anchor instead of adding a second one.
                if(screenOrientation != Configuration.ORIENTATION_LANDSCAPE){
                    LayoutParams params = (LayoutParams) toggleFullscreen.getLayoutParams();                        
                    params.addRule(RelativeLayout.ABOVE, R.id.mapNavigate);                            
                    toggleFullscreen.setLayoutParams(params);
                }
                break;
            case R.id.showTrack:
                if(mListener != null) mListener.showTrack();
                 if(screenOrientation != Configuration.ORIENTATION_LANDSCAPE) {
                     LayoutParams params = (LayoutParams) toggleFullscreen.getLayoutParams();                        
                     // For the track view, the toggle sits above the search toggle instead.
                     params.addRule(RelativeLayout.ABOVE, R.id.mapSearch);                             
                     toggleFullscreen.setLayoutParams(params);
                 }
                break;
            case R.id.toogleLayers:
                if(mListener != null) mListener.toggleMapLayers();
                break;
		}
	
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	{
		// Both refresh toggles share one task, so checking either one starts the loop and
		// unchecking either one stops it for both.
		if(buttonView.getId() == R.id.refreshMap || buttonView.getId() == R.id.refreshTrafficMap){
		    // getContext() must be an Activity, or the cast throws ClassCastException;
		    // FLAG_KEEP_SCREEN_ON keeps the display awake while the loop runs and is cleared when
		    // the loop stops.
		    if(isChecked){    // start autorefreshing map
	            // disable auto-lock screen while refreshing the map
	            ((Activity) getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	            startAutorefreshMap();
	        }else{
	            // enable auto-lock screen again
	              ((Activity) getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	              
	              stopAutorefreshMap();
	        }
		}else{
		    // Here the toggle only swaps its background drawable; the listener decides what
		    // fullscreen means.
		    if(buttonView.getId() == R.id.fullscreenMap){   // menu toggle (fullscreen)
                // setup fullscreen toggle button
                buttonView.setBackgroundResource(isChecked ? R.drawable.fullscreen_inverse_btn : R.drawable.fullscreen_btn);
                
                if(mListener != null) mListener.showFullscreen(isChecked);
            }else{
                // Swaps the traffic icon and passes the new checked state to showTraffic.
                if(buttonView.getId() == R.id.mapTrafficSettings){  // menu toggle traffic
                    //  setup traffic toggle button
                    buttonView.setBackgroundResource(isChecked ? R.drawable.doprava_icon_active : R.drawable.doprava_icon);	
                  
                    if(mListener != null) mListener.showTraffic(isChecked);
                }else{
                    // Checking calls search() and unchecking calls stopSearch(); the icon swaps
                    // even when no listener is set.
                    if(buttonView.getId() == R.id.mapSearch){   // search toggle
                        buttonView.setBackgroundResource(isChecked ? R.drawable.maptools_search_icon_active2x : R.drawable.maptools_search_icon2x);
                        
                        if(mListener != null){
                            if(isChecked){  // search turned on
                                mListener.search();
                            }else{  // search turned off
                                mListener.stopSearch();
                            } 
                        }
                        
                    }else{
                    	// Only the menu toggle reaches this branch, since every other toggle
                    	// registered with this object is matched above. Hiding sets every menu
                    	// view except the menu toggle to GONE, including views the current mode
                    	// never shows, so the show branch starts from a fully hidden menu.
                    	if(!isChecked){	// hide menu
        					// search visible only on position/track maps					
        					setVisibilitySafe(mapSearch, GONE);
        					
        					setVisibilitySafe(mapNavigate, GONE);
        					
        					setVisibilitySafe(mapMyLocation, GONE);
        					
        					setVisibilitySafe(toggleLayers, GONE);
        					
        					// visible only on track map
        					setVisibilitySafe(showTrack, GONE);
        					setVisibilitySafe(showPosition, GONE);
        					
        					// visible only on track map
        					setVisibilitySafe(legend, GONE);
        					
        					// visible only on traffic map
        					setVisibilitySafe(toggleDistance, GONE);
        					setVisibilitySafe(distanceView, GONE);
        					
        					setVisibilitySafe(toggleFullscreen, GONE);
        
        					// visible only on position/track map				
        					setVisibilitySafe(mapRefresh, GONE);
        					
        					// visible only on traffic map
        					setVisibilitySafe(mapTrafficRefresh, GONE);
        					
        					setVisibilitySafe(mapTrafficSettings, GONE);
        				}
        				else	// show menu and set its correct state
        				{
        					// Throws NullPointerException if setUpForMode was never called,
        					// because switching on a null enum does. Each case sets only some
        					// views, and the rest keep their previous visibility, which after a
        					// hide is GONE: for example, morePositions never shows mapNavigate or
        					// mapRefresh.
        					switch (mMode)
        					{
        					// The position case leaves the legend untouched, so after a hide the
        					// legend stays hidden.
        					case position:		// standard position map
        						// search visible only on position/track maps					
        						setVisibilitySafe(mapSearch, VISIBLE);
        						
        						setVisibilitySafe(mapNavigate, VISIBLE);
        						
        						setVisibilitySafe(mapMyLocation, VISIBLE);
        						
        						// visible only on track map
        						setVisibilitySafe(showTrack, VISIBLE);
        						setVisibilitySafe(showPosition, VISIBLE);
        						
        						setVisibilitySafe(toggleFullscreen, VISIBLE);
        
        						// visible only on position/track map				
        						setVisibilitySafe(mapRefresh, VISIBLE);

        						setVisibilitySafe(mapTrafficSettings, VISIBLE);
        						
        						setVisibilitySafe(toggleLayers, VISIBLE);
        						
        						break;
        					case morePositions: // more positions - like nearest unit position
        						// search visible only on position/track maps					
                                setVisibilitySafe(mapSearch, VISIBLE);
                                
                                setVisibilitySafe(mapMyLocation, VISIBLE);
                                
                                // visible only on track map
                                setVisibilitySafe(showTrack, GONE);
                                setVisibilitySafe(showPosition, GONE);
                                
                                setVisibilitySafe(toggleFullscreen, VISIBLE);
                                
                                setVisibilitySafe(toggleLayers, VISIBLE);
                                
                                setVisibilitySafe(mapTrafficSettings, VISIBLE);
        					    break;
        					// Same buttons as morePositions, plus the navigate button.
        					case nearestUnitPosition:   // nearest unit position (from morePositions)
                                setVisibilitySafe(mapSearch, VISIBLE);
                                setVisibilitySafe(mapMyLocation, VISIBLE);
                                setVisibilitySafe(mapNavigate, VISIBLE);
                                setVisibilitySafe(toggleLayers, VISIBLE);
                                
                                // visible only on track map
                                setVisibilitySafe(showTrack, GONE);
                                setVisibilitySafe(showPosition, GONE);
                                
                                setVisibilitySafe(toggleFullscreen, VISIBLE);
                                
                                setVisibilitySafe(mapTrafficSettings, VISIBLE);
                                break;
        					case track: // track
        						// search visible only on position/track maps					
        						setVisibilitySafe(mapSearch, VISIBLE);
        						
        						// visible only on track map
        						setVisibilitySafe(legend, VISIBLE);
        						
        						setVisibilitySafe(mapMyLocation, VISIBLE);
        						
        						setVisibilitySafe(toggleLayers, VISIBLE);
        						
        						// visible only on track map
        						setVisibilitySafe(showTrack, VISIBLE);
        						setVisibilitySafe(showPosition, VISIBLE);
        						
        						setVisibilitySafe(toggleFullscreen, VISIBLE);
        
        						// visible only on position/track map				
        						setVisibilitySafe(mapRefresh, VISIBLE);			
        						
        						setVisibilitySafe(mapTrafficSettings, VISIBLE);
        						
        						break;
        					// Hides the navigate, view-switch and search buttons and the traffic
        					// settings, and never touches mapRefresh, so only location, layers,
        					// legend and fullscreen remain.
        					case simpleTrack: // simpleTrack
        						setVisibilitySafe(mapNavigate, GONE);
        						
        						setVisibilitySafe(showTrack, GONE);
        						setVisibilitySafe(showPosition, GONE);
        						
        						setVisibilitySafe(mapSearch, GONE);
        						
        						setVisibilitySafe(mapMyLocation, VISIBLE);
        						
        						setVisibilitySafe(toggleLayers, VISIBLE);
        						
        						// visible only on track map
        						setVisibilitySafe(legend, VISIBLE);
        
        						setVisibilitySafe(toggleFullscreen, VISIBLE);
        						
        						// no traffic settings
        						setVisibilitySafe(mapTrafficSettings, GONE);
        						break;
        					case traffic:	// traffic menu
        						//  my location
        					    setVisibilitySafe(mapMyLocation, VISIBLE);
        					    
        					    setVisibilitySafe(toggleLayers, VISIBLE);
        						
        						// distanceSettings toggle; distance view shown only when the toggle is checked
        						setVisibilitySafe(toggleDistance, VISIBLE);
        						// toggleDistance has no null check here, so a traffic layout must
        						// contain it; distanceView comes back only if its toggle was left
        						// checked.
        						if(toggleDistance.isChecked()) setVisibilitySafe(distanceView, VISIBLE);
        						
        						// not visible on traffic map
        						setVisibilitySafe(showTrack, GONE);
        						setVisibilitySafe(showPosition, GONE);
        						setVisibilitySafe(mapSearch, GONE);
        
        						setVisibilitySafe(toggleFullscreen, VISIBLE);
        						
        						setVisibilitySafe(mapTrafficRefresh, VISIBLE);
        						
        						setVisibilitySafe(mapTrafficSettings, VISIBLE);
        						
        						break;
        					// Same as traffic, but without the distance controls and the traffic
        					// refresh toggle.
        					case trafficCustomMap:  // traffic menu
        					    //  my location
                                setVisibilitySafe(mapMyLocation, VISIBLE);
                                
                                setVisibilitySafe(toggleLayers, VISIBLE);
                                
                                // not visible on traffic map
                                setVisibilitySafe(showTrack, GONE);
                                setVisibilitySafe(showPosition, GONE);
                                setVisibilitySafe(mapSearch, GONE);
        
                                setVisibilitySafe(toggleFullscreen, VISIBLE);
                                
                                setVisibilitySafe(mapTrafficSettings, VISIBLE);
                                
                                break;
                            
        					}
        				}
                    }
                }
            }
		}
		
	}
	
	/**
     * Set view visibility safely (check for null)
     * @param view
     * @param visibility
     */
    public void setVisibilitySafe(View view, int visibility){
        // Every visibility change in this class goes through this check, because the fields stay
        // null for IDs the layout lacks.
        if(view != null) view.setVisibility(visibility);
    }
    
    /**
     * Setup speed legend by actual speedLimit
     * @param actualSpeedLimit
     */
    public void setupSpeedLegend(double actualSpeedLimit){
        // Delegates to the legend with no null check, so the layout must contain a speedLegend
        // view.
        legend.setupSpeedLegend(actualSpeedLimit);
    }
        
    
	/**
	 * Setup menu for actual map
	 * @param mapName	Actual map name
	 * @param mode		Menu mode (see MapMenuMode)
	 */
	public void setUpForMode(String mapName, MapMenuMode mode)
	{
		int screenOrientation = getResources().getConfiguration().orientation;
		
		// toggle menu state -> setup visibility of buttons
		switch(mode)
		{
		case position: // standard position map
			// The buttons a mode needs are shown only while the menu is open, and the views a mode
			// must not show are hidden either way.
			if(toggleMenu.isChecked())
			{
				// setup visibility of navigation buttons								
				setVisibilitySafe(mapNavigate, View.VISIBLE);

				setVisibilitySafe(showTrack, View.VISIBLE);
				setVisibilitySafe(showPosition, View.VISIBLE);							

				// visible only on position/track maps				
				setVisibilitySafe(mapRefresh, View.VISIBLE);
			}
			
			// The legend is hidden even while the menu is closed, so it cannot remain from an
			// earlier track mode.
			setVisibilitySafe(legend, View.GONE);

			break;
		case track: // track map
			if(toggleMenu.isChecked())
			{
				// visible only on track maps
				setVisibilitySafe(legend, View.VISIBLE);
								
				setVisibilitySafe(showTrack, View.VISIBLE);
				setVisibilitySafe(showPosition, View.VISIBLE);
				
				// Same portrait anchoring as the showTrack click: the fullscreen toggle goes above
				// search.
				if(screenOrientation != Configuration.ORIENTATION_LANDSCAPE) {
				    LayoutParams params = (LayoutParams) toggleFullscreen.getLayoutParams();                        
				    params.addRule(RelativeLayout.ABOVE, R.id.mapSearch);                             
				    toggleFullscreen.setLayoutParams(params);
				}
				
				// visible only on position/track maps				
				setVisibilitySafe(mapRefresh, View.VISIBLE);
			}
			
			setVisibilitySafe(mapNavigate, View.GONE);		
			
			break;
		case simpleTrack: // simple track map - no search, no icons, 
			// only track playing, speed graph, my position 
					
			setVisibilitySafe(mapNavigate, View.GONE);		

			setVisibilitySafe(showTrack, View.GONE);
			setVisibilitySafe(showPosition, View.GONE);
			setVisibilitySafe(mapSearch, View.GONE);
			
			// no traffic settings
			setVisibilitySafe(mapTrafficSettings, View.GONE);
											
			
			if(toggleMenu.isChecked())
			{
				setVisibilitySafe(legend, View.VISIBLE);
			}
			
			// mapName is used only here: in portrait it picks the anchor, above menuToogle for
			// "OpenLayersTrackMap" and above toogleLayers otherwise, and it must be non-null on
			// this path because equals is called on it.
			if(screenOrientation != Configuration.ORIENTATION_LANDSCAPE) {
			    LayoutParams params = (LayoutParams) toggleFullscreen.getLayoutParams();  
			    if(mapName.equals("OpenLayersTrackMap")) params.addRule(RelativeLayout.ABOVE, R.id.menuToogle);
			    else params.addRule(RelativeLayout.ABOVE, R.id.toogleLayers);                      
			    toggleFullscreen.setLayoutParams(params);
			}
			
			
			break;
		case nearestUnitPosition: // more positions - like nearest unit position
            if(toggleMenu.isChecked())
            {
                // setup visibility of mapSearch and navigation buttons                               
                setVisibilitySafe(mapSearch, View.VISIBLE);
                
                setVisibilitySafe(mapNavigate, View.VISIBLE);
            }
            
            setVisibilitySafe(legend, View.GONE);

            setVisibilitySafe(showTrack, View.GONE);
            setVisibilitySafe(showPosition, View.GONE);
            
            break;
		case traffic: // traffic map
		    if(toggleMenu.isChecked()){
                setVisibilitySafe(toggleDistance, VISIBLE);
                
                // visibility of distance settings depends on distanceSettings toggle (checked time)
                if(toggleDistance.isChecked()) setVisibilitySafe(distanceView, VISIBLE);
                
            }
            
			// Follows the menu toggle both ways, so a closed menu keeps the traffic refresh toggle
			// hidden.
			setVisibilitySafe(mapTrafficRefresh, (toggleMenu.isChecked() ? View.VISIBLE : View.GONE));				
			
            if(screenOrientation != Configuration.ORIENTATION_LANDSCAPE) {
                LayoutParams params = (LayoutParams) toggleFullscreen.getLayoutParams();                        
                params.addRule(RelativeLayout.ABOVE, R.id.toogleLayers);                            
                toggleFullscreen.setLayoutParams(params);
            }
            
            break;
		case morePositions:
            if(toggleMenu.isChecked())
            {
                // setup visibility of mapSearch                               
                setVisibilitySafe(mapSearch, View.VISIBLE);
                
            }
            
            setVisibilitySafe(legend, View.GONE);

            setVisibilitySafe(showTrack, View.GONE);
            setVisibilitySafe(showPosition, View.GONE);
            
            if(screenOrientation != Configuration.ORIENTATION_LANDSCAPE) {
                LayoutParams params = (LayoutParams) toggleFullscreen.getLayoutParams();                        
                params.addRule(RelativeLayout.ABOVE, R.id.mapSearch);                            
                toggleFullscreen.setLayoutParams(params);
            }
            
		    break;
		// Changes only the fullscreen anchor; which buttons are visible is left to the menu
		// toggle's show branch.
		case trafficCustomMap: // traffic map
		    if(screenOrientation != Configuration.ORIENTATION_LANDSCAPE) {
		        LayoutParams params = (LayoutParams) toggleFullscreen.getLayoutParams();                        
		        params.addRule(RelativeLayout.ABOVE, R.id.toogleLayers);                              
		        toggleFullscreen.setLayoutParams(params);
		    }
		    
			break;
		}
		
		// Stored last, so the next time the menu toggle is checked it rebuilds the menu for this
		// mode.
		mMode = mode;
	}
	
	/**
	 * 	Map menu listener interface
	 *
	 */
	public interface MapMenuListener
	{
		/**
		 * Called on each run of the autorefresh task and from the refresh cases of onClick.
		 */
		public void refreshMap();
		public void showMyLocation();
		public void navigateToPosition();
		public void showTrack();
		public void showPosition();
		/**
		 * search and stopSearch follow the search toggle's checked and unchecked states.
		 */
		public void search();
		public void stopSearch();
		/**
		 * Receive the new checked state of the fullscreen toggle and the traffic settings toggle.
		 */
		public void showFullscreen(boolean fullscreen);
		public void showTraffic(boolean show);
		public void toggleMapLayers();
	}

}
