/*
 * Hosts one of three child fragments in the R.id.trafficSubContent container: FragTrafficMap,
 * FragTrafficUseky or FragTrafficFavourites. Fragment transactions swap the children. The mode
 * field remembers which child is shown and guards each show method, so asking again for the
 * current mode does nothing. Every switch saves the mode's ordinal under MODE. On start the
 * fragment registers with the header fragment as its TrafficListener and, if the container is
 * empty, restores the saved mode.
 */
package cz.ixvovo.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cz.ixvovo.android.common.SharedSettingsHelper;
import cz.ixvovo.android.view.FragHeader;

public class FragTraffic extends Fragment implements
        FragHeader.TrafficListener{

    /**
     * The placeholder argument makes getArguments() return a Bundle instead of null.
     */
    public static FragTraffic newInstance(){
        FragTraffic fragTraffic = new FragTraffic();
        Bundle args = new Bundle();
        args.putBoolean("dummy", false);
        fragTraffic.setArguments(args);
        return fragTraffic;
    }

    /**
     * Only the ordinals are persisted (mapa 0, useky 1, oblibene 2), so reordering the constants
     * changes how saved values are read back.
     */
    public static enum TrafficMode{
        mapa, useky, oblibene
    }

    /**
     * Shared settings key under which the current mode's ordinal is stored.
     */
    public static final String MODE = "FragTraffic.mode";
    /**
     * Null until a show method runs and again after hideAll; each show method compares it to skip
     * a replacement of the child already shown.
     */
    private TrafficMode mode;
    private FragHeader header;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.e("Test dopravy", "FragTraffic onCreateView");
        View view = inflater.inflate(R.layout.fragment_traffic, container, false);
        Log.e("FragOthers.IS_TRAFFIC_MAP", "FragTraffic onCreateView - set true"); 
        // Records in shared settings that the traffic screen is the one in use.
        SharedSettingsHelper.INSTANCE.saveValueBoolean("isTrafficMap", true);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The header is looked up in the activity's fragment manager only once per instance and
        // then reused.
        if (header == null)
            header = (FragHeader) getActivity().getSupportFragmentManager().findFragmentById(R.id.header);
        header.setTrafficListener(this);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        
        if (fragmentManager.findFragmentById(R.id.trafficSubContent) == null)  {
            int modeIndex = SharedSettingsHelper.INSTANCE.getValueInt(MODE);
            // This local shadows the field, so the field stays unchanged and the chosen show
            // method's guard still compares against the field's own value.
            TrafficMode mode = TrafficMode.values()[modeIndex];

            switch (mode) {
                case mapa:
                    showMap();
                    break;
                case useky:
                    showUseky();
                    break;
                case oblibene:
                    showFavourites();
                    break;

                default:
                    showMap();
                    break;
            }
        }
        else {
            // When a child already exists, the matching show method runs again to set the field. A
            // FragTrafficMap child matches neither test, so it is left as it is and the field is
            // not touched.
            if (fragmentManager.findFragmentById(R.id.trafficSubContent) instanceof FragTrafficUseky)
                showUseky();
            else if (fragmentManager.findFragmentById(R.id.trafficSubContent) instanceof FragTrafficFavourites)
                showFavourites();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Removes the current child. In map mode the child is cast to FragTrafficMap and hideMap()
     * runs first. No mode is left, so any show method fills the container again.
     */
    public void hideAll() {
        
        Fragment child = getFragmentManager().findFragmentById(R.id.trafficSubContent);
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        // The cast holds only while the mode field and the real child agree; hideMap runs before
        // the removal is committed.
        if (mode == TrafficMode.mapa)
            ((FragTrafficMap) child).hideMap();

        ft.remove(getFragmentManager().findFragmentById(R.id.trafficSubContent));
        ft.commit();
        mode = null;
    }

    @Override
    public void showMap() {
        // From null the mode becomes mapa and execution continues to the replacement; only a map
        // already shown returns early.
        if (mode == null)
            mode = TrafficMode.mapa;
        else if (mode == TrafficMode.mapa)
            return;

        Log.e("FragOtherOrMap", "showTraffic - showMap");
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.trafficSubContent, FragTrafficMap.newInstance());
        ft.commit();

        mode = TrafficMode.mapa;

        // Saved after the transaction so that a later onStart with an empty container restores
        // this child.
        SharedSettingsHelper.INSTANCE.saveValueInt(MODE, mode.ordinal());
    }

    @Override
    public void showUseky() {
        if (mode == TrafficMode.useky)
            return;

		Log.e("FragTrafficUseky", "showUseky (ve FragTraffic)");
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.trafficSubContent, FragTrafficUseky.newInstance());
        ft.commit();

        mode = TrafficMode.useky;
        SharedSettingsHelper.INSTANCE.saveValueInt(MODE, mode.ordinal());
    }

    @Override
    public void showFavourites() {
        if (mode == TrafficMode.oblibene)
            return;

        Log.e("FragOtherOrMap", "showTraffic - showFavourites");
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.trafficSubContent, FragTrafficFavourites.newInstance());
        ft.commit();

        mode = TrafficMode.oblibene;

        SharedSettingsHelper.INSTANCE.saveValueInt(MODE, mode.ordinal());
    }

}
