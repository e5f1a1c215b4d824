package cz.ixvovo.android.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import cz.ixvovo.android.R;
import cz.ixvovo.android.common.GAHelper;
import cz.ixvovo.android.common.GAScreen;

/**
 * Header bar shared by many screens. Each setupFor* method decides which of the left and right
 * buttons, the small button, the logo and the traffic toggle strip are shown. Clicks go to
 * whichever listener is set; with no listener the click does nothing, except that the traffic
 * toggles still update their checked state and send analytics.
 */
public class FragHeader extends Fragment implements View.OnClickListener {

    private Button left, right;
    private ImageButton small;
    private HeaderListener hListener;
    private EditListener eListener;
    private TrafficListener tListener;

    private View logo;
    private View trafficContainer;
    private ToggleButton mapa,  useky, oblibene;

    public FragHeader() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All fields are bound here. The setupFor* methods, clickMap, clickUseky and onResume
        // dereference them, so they may only be called after onCreateView has run.
        View view = inflater.inflate(R.layout.header, container, false);
        left = (Button) view.findViewById(R.id.leftHeaderBtn);
        left.setOnClickListener(this);
        right = (Button) view.findViewById(R.id.rightHeaderBtn);
        right.setOnClickListener(this);
        small = (ImageButton) view.findViewById(R.id.rightHeaderSmallBtn);
        small.setOnClickListener(this);

        logo = view.findViewById(R.id.logoInstance);
        trafficContainer = view.findViewById(R.id.trafficHeaderContainer);
        mapa = (ToggleButton) view.findViewById(R.id.trafficMapBtn);
        useky = (ToggleButton) view.findViewById(R.id.trafficUsekyBtn);
        oblibene = (ToggleButton) view.findViewById(R.id.trafficFavouritesBtn);
        mapa.setOnClickListener(this);
        useky.setOnClickListener(this);
        oblibene.setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On every resume the small button is disabled for 1000 ms, so a tap landing as the screen
        // reappears never reaches hListener.
        small.setEnabled(false);
        // Posted on the button itself, so the re-enable runs on the UI thread about one second
        // later.
        small.postDelayed(new Runnable() {@Override public void run() {small.setEnabled(true);}}, 1000);
    }

    /**
     * Receives clicks on the small right button. Its meaning depends on the icon the current
     * setupFor* chose: logout or add.
     */
    public interface HeaderListener {
        void onHeaderSmallBtnClick();
    }

    public interface TrafficListener {
        void showMap();
        void showUseky();
        void showFavourites();
    }

    /**
     * Receives clicks on the left and right text buttons.
     */
    public interface EditListener {
        void onHeaderLeftBtnClick();
        void onHeaderRightBtnClick();
    }

    public void setHeaderListener(HeaderListener listener) {
        hListener = listener;
    }

    public void setEditListener(EditListener listener) {
        eListener = listener;
    }

    public void setTrafficListener(TrafficListener listener) {
        tListener = listener;
    }

    /**
     * The setupFor* methods set visibility explicitly, so the last call decides the header. An
     * element a method does not touch keeps the state left by the previous call.
     */
    public void setupForVehicle() {
        left.setVisibility(View.INVISIBLE);
        right.setVisibility(View.INVISIBLE);
        small.setVisibility(View.VISIBLE);
        logo.setVisibility(View.VISIBLE);
        small.setBackgroundResource(R.drawable.logout_btn_off);
        trafficContainer.setVisibility(View.INVISIBLE);
    }

    public void setupForLoginNoLogo() {
        left.setVisibility(View.INVISIBLE);
        right.setVisibility(View.INVISIBLE);
        small.setVisibility(View.INVISIBLE);
        logo.setVisibility(View.INVISIBLE);
        small.setBackgroundResource(R.drawable.logout_btn_off);
        trafficContainer.setVisibility(View.INVISIBLE);
    }

    public void setupForLogin() {
        left.setVisibility(View.INVISIBLE);
        right.setVisibility(View.INVISIBLE);
        small.setVisibility(View.INVISIBLE);
        logo.setVisibility(View.VISIBLE);
        small.setBackgroundResource(R.drawable.logout_btn_off);
        trafficContainer.setVisibility(View.INVISIBLE);
    }

    public void setupForMap() {
        left.setVisibility(View.INVISIBLE);
        right.setVisibility(View.INVISIBLE);
        small.setVisibility(View.VISIBLE);
        trafficContainer.setVisibility(View.INVISIBLE);
        logo.setVisibility(View.VISIBLE);
        small.setBackgroundResource(R.drawable.logout_btn_off);

    }

    public void setupForTracks() {
        left.setVisibility(View.INVISIBLE);
        right.setVisibility(View.INVISIBLE);
        small.setVisibility(View.VISIBLE);
        logo.setVisibility(View.VISIBLE);
        small.setBackgroundResource(R.drawable.logout_btn_off);
        trafficContainer.setVisibility(View.INVISIBLE);
    }

    public void setupForNotifications() {
        left.setVisibility(View.INVISIBLE);
        right.setVisibility(View.INVISIBLE);
        small.setVisibility(View.VISIBLE);
        logo.setVisibility(View.VISIBLE);
        small.setBackgroundResource(R.drawable.logout_btn_off);
        trafficContainer.setVisibility(View.INVISIBLE);
    }

    public void setupForCosts() {
        left.setVisibility(View.INVISIBLE);
        right.setVisibility(View.INVISIBLE);
        small.setVisibility(View.VISIBLE);
        logo.setVisibility(View.VISIBLE);
        // Same layout as the other main screens, but the small button shows the add icon instead
        // of logout.
        small.setBackgroundResource(R.drawable.add_btn_off);
        trafficContainer.setVisibility(View.INVISIBLE);
    }

    public void setupForOthers() {
        left.setVisibility(View.INVISIBLE);
        right.setVisibility(View.INVISIBLE);
        small.setVisibility(View.VISIBLE);
        logo.setVisibility(View.VISIBLE);
        small.setBackgroundResource(R.drawable.logout_btn_off);
        trafficContainer.setVisibility(View.INVISIBLE);
    }

    public void setupForEditCost() {
        left.setVisibility(View.INVISIBLE);
        logo.setVisibility(View.VISIBLE);
        right.setVisibility(View.VISIBLE);
        right.setBackgroundResource(R.drawable.done_btn_off);
        right.setText(R.string.done);
        small.setVisibility(View.INVISIBLE);
        trafficContainer.setVisibility(View.INVISIBLE);
    }

    public void setupForEditTrack() {
        small.setVisibility(View.INVISIBLE);
        right.setVisibility(View.VISIBLE);
        right.setBackgroundResource(R.drawable.done_btn_off);
        right.setText(R.string.done);
        logo.setVisibility(View.VISIBLE);
        trafficContainer.setVisibility(View.INVISIBLE);
    }

    public void setupForMultiCarSelect() {
        small.setVisibility(View.INVISIBLE);
        right.setVisibility(View.VISIBLE);
        right.setBackgroundResource(R.drawable.done_btn_off);
        right.setText(R.string.done);
        logo.setVisibility(View.VISIBLE);
        trafficContainer.setVisibility(View.INVISIBLE);
        left.setVisibility(View.INVISIBLE);
    }

    public void setupForEdit() {
        small.setVisibility(View.INVISIBLE);
        left.setVisibility(View.INVISIBLE);
        logo.setVisibility(View.VISIBLE);
        right.setVisibility(View.VISIBLE);
        right.setBackgroundResource(R.drawable.done_btn_off);
        right.setText(R.string.done);
        trafficContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * The small button's background is not changed here. It stays hidden and keeps whatever icon
     * the previous setup chose.
     */
    public void setupForCustomMap() {
        right.setVisibility(View.INVISIBLE);
        left.setVisibility(View.INVISIBLE);
        trafficContainer.setVisibility(View.INVISIBLE);
        small.setVisibility(View.INVISIBLE);
        logo.setVisibility(View.VISIBLE);
    }

    /**
     * Exactly one traffic toggle is checked, matching the tab shown, and the logo gives way to the
     * toggle strip.
     */
    public void setupForTrafficMap() {
        right.setVisibility(View.INVISIBLE);
        left.setVisibility(View.INVISIBLE);
        trafficContainer.setVisibility(View.VISIBLE);
        small.setVisibility(View.VISIBLE);
        logo.setVisibility(View.INVISIBLE);
        mapa.setChecked(true);
        useky.setChecked(false);
        oblibene.setChecked(false);
        small.setBackgroundResource(R.drawable.logout_btn_off);
    }

    /**
     * The small button is hidden on this tab, so hListener gets no clicks here.
     */
    public void setupForTrafficUseky() {
        right.setVisibility(View.INVISIBLE);
        left.setVisibility(View.INVISIBLE);
        small.setVisibility(View.INVISIBLE);
        logo.setVisibility(View.INVISIBLE);
        useky.setChecked(true);
        mapa.setChecked(false);
        oblibene.setChecked(false);
        trafficContainer.setVisibility(View.VISIBLE);
    }

    /**
     * The small button becomes add. onClick reports the favourites analytics event while oblibene
     * is checked.
     */
    public void setupForTrafficFavourites() {
        right.setVisibility(View.INVISIBLE);
        left.setVisibility(View.INVISIBLE);
        small.setVisibility(View.VISIBLE);
        logo.setVisibility(View.INVISIBLE);
        small.setBackgroundResource(R.drawable.add_btn_off);
        trafficContainer.setVisibility(View.VISIBLE);
        oblibene.setChecked(true);
        useky.setChecked(false);
        mapa.setChecked(false);
    }

    /**
     * A ToggleButton flips its own checked state before onClick runs. Forcing mapa back to true
     * keeps it checked even when the user taps the already-checked toggle.
     */
    public void clickMap() {
        if (tListener != null) {tListener.showMap();}
        useky.setChecked(false);
        oblibene.setChecked(false);
        mapa.setChecked(true);
        GAHelper.sendScreenName(GAScreen.DopravaMapa);
        Log.e("GAHelper", "GAScreen.DopravaMapa");
    }

    public void clickUseky() {
        if (tListener != null) {tListener.showUseky();}
        mapa.setChecked(false);
        oblibene.setChecked(false);
        useky.setChecked(true);
        GAHelper.sendScreenName(GAScreen.DopravaUseky);
        Log.e("GAHelper", "GAScreen.DopravaUseky");
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id to the listener for that header element.
        switch(v.getId()) {
            case R.id.leftHeaderBtn:
                if (eListener != null) {
                    eListener.onHeaderLeftBtnClick();
                }
                break;
            case R.id.rightHeaderBtn:
                if (eListener != null) {
                    eListener.onHeaderRightBtnClick();
                }
                break;
            case R.id.rightHeaderSmallBtn:
                if (hListener != null) {
                    // A checked oblibene means the favourites tab is showing, so this click is
                    // reported as adding a favourite before the listener runs.
                    if (oblibene != null) {
                        if (oblibene.isChecked()) {
                            GAHelper.sendScreenName(GAScreen.DopravaPridaniDoOblibenych);
                            Log.e("GAHelper", "GAScreen.DopravaPridaniDoOblibenych");
                        }
                    }
                    hListener.onHeaderSmallBtnClick();
                }
                break;
            case R.id.trafficUsekyBtn:
                clickUseky();
                break;
            case R.id.trafficMapBtn:
                clickMap();
                break;
            case R.id.trafficFavouritesBtn:
                if (tListener != null) {tListener.showFavourites();}
                useky.setChecked(false);
                mapa.setChecked(false);
                oblibene.setChecked(true);
                GAHelper.sendScreenName(GAScreen.DopravaOblibene);
                Log.e("GAHelper", "GAScreen.DopravaOblibene");
                break;
            default:
                break;
        }
    }

    /**
     * Attaches a one-entry argument bundle. FragHeader itself never reads it.
     */
    public static FragHeader newInstance() {
        FragHeader f = new FragHeader();
        Bundle args = new Bundle();
        args.putString("dummy", "");
        f.setArguments(args);
        return f;
    }
}
