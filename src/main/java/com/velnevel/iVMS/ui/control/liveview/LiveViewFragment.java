/*
 * Draws the live view page as a two-by-two grid of framed surfaces and names the tapped window in
 * the control bar. Fields hold the menu's settings before the views exist: every setter stores its
 * value and touches views only if they were made, and onCreateView applies the stored values once
 * it builds them. The screen monitor drives surface release when the screen goes off and a redraw
 * when it comes back.
 */
package com.velnevel.iVMS.ui.control.liveview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnevel.iVMS.R;
import com.velnevel.iVMS.app.CustomApplication;
import com.velnevel.iVMS.ui.control.main.BaseFragment;

/**
 * The live view page: four preview windows, each with its surface, and a control bar that names the
 * selected window. The menu sets its state before its views exist, so every member keeps its state and
 * applies it to the views when they are there.
 */
public class LiveViewFragment extends BaseFragment implements ScreenStateListener {
    private static final int WINDOW_COUNT = 4;
    /**
     * Filled in onCreateView; entries stay null until then, which every method checks before use.
     */
    private final FrameLayout[] windows = new FrameLayout[WINDOW_COUNT];
    private final SurfaceView[] surfaces = new SurfaceView[WINDOW_COUNT];
    private View rootView;
    private TextView controlBar;
    private boolean pageVisible = true;
    private boolean active = false;
    private boolean firstEnter = true;
    private boolean returnFromMenu = false;
    /**
     * -1 means no window is selected; otherwise the value is 0 to 3, in row-major order.
     */
    private int selectedWindowIndex = -1;
    private int menuIndex = MENU_LIVE_VIEW;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and removed in onDestroy, so it spans view re-creations;
        // onScreenStateChanged may run while the views are still null.
        CustomApplication.getInstance().getScreenStateMonitor().addListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.liveview_page, container, false);
        controlBar = (TextView) rootView.findViewById(R.id.liveview_control_bar);
        LinearLayout grid = (LinearLayout) rootView.findViewById(R.id.liveview_windows);
        // One density-independent pixel in pixels, truncated: density 2.0 gives 2, so margins are
        // 2 px and padding 4 px; density 1.5 gives 1.
        int gap = (int) getResources().getDisplayMetrics().density;
        for (int row = 0; row < 2; row++) {
            LinearLayout line = new LinearLayout(getActivity());
            grid.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
            for (int column = 0; column < 2; column++) {
                // Row-major index: row 1, column 0 is window 2, which the bar shows as 3.
                final int index = row * 2 + column;
                windows[index] = new FrameLayout(getActivity());
                windows[index].setPadding(2 * gap, 2 * gap, 2 * gap, 2 * gap);
                surfaces[index] = new SurfaceView(getActivity());
                windows[index].addView(surfaces[index]);
                // A disabled window (see setActive) gets no clicks, so an inactive page cannot
                // change the selection.
                windows[index].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setSelectedWindowIndex(index);
                        refreshControlBar();
                    }
                });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.MATCH_PARENT, 1f);
                params.setMargins(gap, gap, gap, gap);
                line.addView(windows[index], params);
            }
        }
        // Replays the state the menu set before these views existed, in the same way the setters
        // would.
        setPageVisible(pageVisible);
        setActive(active);
        refreshViews();
        refreshControlBar();
        return rootView;
    }

    @Override
    public void onDestroy() {
        CustomApplication.getInstance().getScreenStateMonitor().removeListener(this);
        super.onDestroy();
    }

    @Override
    protected int getMenuIndex() {
        return menuIndex;
    }

    public void setMenuIndex(int menuIndex) {
        this.menuIndex = menuIndex;
    }

    public void setPageVisible(boolean visible) {
        pageVisible = visible;
        if (rootView != null) {
            // INVISIBLE rather than GONE keeps the page's space in the layout.
            rootView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void setActive(boolean active) {
        this.active = active;
        for (FrameLayout window : windows) {
            if (window != null) {
                window.setEnabled(active);
            }
        }
    }

    public void setFirstEnter(boolean firstEnter) {
        this.firstEnter = firstEnter;
    }

    public void setReturnFromMenu(boolean returnFromMenu) {
        this.returnFromMenu = returnFromMenu;
    }

    public void setSelectedWindowIndex(int index) {
        // Stored even before the views exist; -1 or any out-of-range value leaves every window
        // unframed.
        selectedWindowIndex = index;
        for (int i = 0; i < WINDOW_COUNT; i++) {
            if (windows[i] != null) {
                windows[i].setBackgroundResource(i == index ? R.color.liveview_window_selected
                        : R.color.liveview_window);
            }
        }
    }

    public void hideAllWindows() {
        for (FrameLayout window : windows) {
            if (window != null) {
                window.setVisibility(View.INVISIBLE);
            }
        }
    }

    /** Drops the windows' surfaces (a gone SurfaceView gives its Surface back). */
    public void releaseSurfaces() {
        for (SurfaceView surface : surfaces) {
            if (surface != null) {
                // Only refreshViews brings them back, which makes the SurfaceViews create new
                // surfaces.
                surface.setVisibility(View.GONE);
            }
        }
    }

    /** Back from the menu the preview starts over: no window selected, fresh surfaces. */
    public void resetPreview() {
        if (returnFromMenu) {
            // Cleared first, so a second call does nothing until setReturnFromMenu(true) is called
            // again.
            returnFromMenu = false;
            setSelectedWindowIndex(-1);
            refreshViews();
        }
    }

    /** Shows the windows and their surfaces, the selected window framed. */
    public void refreshViews() {
        for (int i = 0; i < WINDOW_COUNT; i++) {
            if (windows[i] != null) {
                windows[i].setVisibility(View.VISIBLE);
                surfaces[i].setVisibility(View.VISIBLE);
            }
        }
        // Reapplies the stored selection so the frame survives the visibility reset.
        setSelectedWindowIndex(selectedWindowIndex);
    }

    public void refreshControlBar() {
        if (controlBar == null) {
            return;
        }
        if (selectedWindowIndex >= 0) {
            // Index 0 shows 1, because the bar counts windows from one.
            controlBar.setText(getString(R.string.main_liveview_window, selectedWindowIndex + 1));
        } else {
            // With no selection, firstEnter picks the first-visit hint over the no-window message.
            controlBar.setText(firstEnter ? R.string.main_liveview_hint : R.string.main_liveview_no_window);
        }
    }

    @Override
    public void onScreenStateChanged(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            releaseSurfaces();
        } else if (pageVisible) {
            refreshViews();
        }
    }
}
