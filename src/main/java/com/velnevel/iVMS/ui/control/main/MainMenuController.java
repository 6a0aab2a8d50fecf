package com.velnevel.iVMS.ui.control.main;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.velnevel.iVMS.R;
import com.velnevel.iVMS.app.CustomApplication;
import com.velnevel.iVMS.business.event.login.LoginState;
import com.velnevel.iVMS.business.event.login.LoginStateListener;
import com.velnevel.iVMS.business.ezviz.EzvizManager;
import com.velnevel.iVMS.common.DoubleSignAppHelper;
import com.velnevel.iVMS.common.base.config.FeatureSwitch;
import com.velnevel.iVMS.core.alarm.AlarmMessageManager;
import com.velnevel.iVMS.core.message.UnreadMessageSource;
import com.velnevel.iVMS.core.playback.PlaybackSessionManager;
import com.velnevel.iVMS.ui.component.MyFrameLayout;
import com.velnevel.iVMS.ui.component.NumberIndicatorsView;
import com.velnevel.iVMS.ui.component.SlidingPaneLayout;
import com.velnevel.iVMS.ui.control.alarm.AlarmFragment;
import com.velnevel.iVMS.ui.control.config.LocalConfigFragment;
import com.velnevel.iVMS.ui.control.devices.LocalDeviceListFragment;
import com.velnevel.iVMS.ui.control.ezviz.EZVIZFragment;
import com.velnevel.iVMS.ui.control.images.PictureVideoFragment;
import com.velnevel.iVMS.ui.control.liveview.LiveViewFragment;
import com.velnevel.iVMS.ui.control.playback.PlaybackFragment;

import java.util.ArrayList;

public class MainMenuController implements MainBackListener {
    public static FrameLayout maskLayout;
    private MainHost host;
    private FragmentManager fragmentManager;
    private SlidingPaneLayout slidingPaneLayout;
    private ListView menuListView;
    private FrameLayout menuListLayout;
    private FrameLayout wrapLayout;
    private MyFrameLayout contentLayout;
    private ImageView menuButton;
    private String[] menuTitles;
    private TypedArray menuIcons;
    private ArrayList<MenuItem> menuItems;
    private MenuAdapter menuAdapter;
    private NumberIndicatorsView unreadView;
    private InputMethodManager inputMethodManager;
    private MenuStateListener listener;
    private boolean returningToLiveView = false;
    private int selectedIndex = BaseFragment.MENU_NONE;
    private int activeIndex = BaseFragment.MENU_NONE;
    private FragmentTransaction transaction;
    private Fragment liveViewFragment;
    private Fragment newOtherFragment;
    private Fragment otherFragment;
    private Handler handler = null;
    private UnreadMessageSource.Listener unreadListener;
    private LoginStateListener stateListener;

    public MainMenuController(MainHost host) {
        this.host = host;

        bindViews();
        setListeners();

        handler = new Handler();

        otherFragment = this.fragmentManager.findFragmentByTag("other_fragment");
        liveViewFragment = this.fragmentManager.findFragmentByTag("liveview_fragment");
        if (!FeatureSwitch.CLOSE_DOUBLE_SIGN_APP.isEnabled()) {
            DoubleSignAppHelper.check(this.host.getContext());
        }
        if (liveViewFragment != null) {
            ((LiveViewFragment) liveViewFragment).setPageVisible(true);
            if (otherFragment != null) {
                ((LiveViewFragment) liveViewFragment).setPageVisible(false);
            }
            setListener((BaseFragment) liveViewFragment);

            ((LiveViewFragment) liveViewFragment).setMenuController(this);
        } else {
            transaction = this.fragmentManager.beginTransaction();
            liveViewFragment = new LiveViewFragment();
            transaction.add(R.id.content_layout, liveViewFragment, "liveview_fragment").commit();
            setListener((BaseFragment) liveViewFragment);

            ((LiveViewFragment) liveViewFragment).setMenuController(this);

            LoginState state = EzvizManager.getInstance().getLoginState();
            MenuItem item = menuItems.get(BaseFragment.MENU_EZVIZ);
            if (state == LoginState.EZVIZ_LOGIN) {
                item.setIconRes(R.mipmap.menu_cloud);
            } else if (state == LoginState.EZVIZ_LOGOUT) {
                item.setIconRes(R.mipmap.menu_cloud_unlogin);
            }
            menuAdapter.notifyDataSetChanged();
        }
    }

    private void highlightItem(int selectedIndex) {
        for (int i = 0; i < menuItems.size(); i++) {
            MenuItem item = menuItems.get(i);
            if (i != selectedIndex) {
                item.setSelected(false);
            } else {
                item.setSelected(true);
            }
        }
    }

    private void bindViews() {
        this.fragmentManager = host.getSupportFragmentManager();
        slidingPaneLayout = (SlidingPaneLayout) host.findViewById(R.id.sliding_pane_layout);
        slidingPaneLayout.setSliderFadeColor(Color.TRANSPARENT);
        menuListLayout = (FrameLayout) host.findViewById(R.id.menu_list_layout);
        contentLayout = (MyFrameLayout) host.findViewById(R.id.content_layout);

        int paneWidth;
        if (CustomApplication.getInstance().getAppConfig().isLandscape()) {
            paneWidth = host.getContext().getResources().getDisplayMetrics().heightPixels;
        } else {
            paneWidth = host.getContext().getResources().getDisplayMetrics().widthPixels;
        }
        menuListLayout.setLayoutParams(new SlidingPaneLayout.LayoutParams((paneWidth * 3) / 4,
                SlidingPaneLayout.LayoutParams.MATCH_PARENT));
        menuButton = (ImageView) host.findViewById(R.id.sliding_left_button);

        unreadView = (NumberIndicatorsView) host.findViewById(R.id.show_unread_message_view);
        unreadView.setStyle(0);
        refreshUnreadBadge();

        wrapLayout = (FrameLayout) host.findViewById(R.id.wrap_layout);
        menuListView = (ListView) host.findViewById(R.id.menu_control_list);
        maskLayout = (FrameLayout) host.findViewById(R.id.mask_layout);
        // Disable the list item selection manually
        menuListView.setEnabled(false);
        inputMethodManager = (InputMethodManager) host.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        initMenu();
    }

    private void initMenu() {
        menuTitles = host.getContext().getResources().getStringArray(R.array.menu_titles);
        menuIcons = host.getContext().getResources().obtainTypedArray(R.array.menu_icons);
        menuItems = new ArrayList<MenuItem>();
        for (int i = 0; i < menuTitles.length; i++) {
            menuItems.add(new MenuItem(menuTitles[i], menuIcons.getResourceId(i, -1), false));
        }
        menuIcons.recycle();
        menuAdapter = new MenuAdapter(host.getContext(), menuItems);
        menuListView.setAdapter(menuAdapter);
        menuAdapter.notifyDataSetChanged();
    }

    private void setListeners() {

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (slidingPaneLayout.isOpen()) {
                    menuButton.setImageResource(R.drawable.menu_selector);
                    slidingPaneLayout.closePane();
                    maskLayout.setVisibility(View.GONE);
                } else {
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    menuButton.setImageResource(R.mipmap.liveview_menu_btn_stay);
                    slidingPaneLayout.openPane();
                    maskLayout.setBackgroundColor(host.getContext().getResources().getColor(R.color.transparent));
                    maskLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        menuListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectMenuItem(position);
            }
        });

        slidingPaneLayout.setPanelSlideListener(new SlidingPaneLayout.PanelSlideListener() {
            @Override
            public void onPanelOpened(View panel) {
                // Enable list manually
                // when the menu panel is opened
                menuListView.setEnabled(true);
                if (null != listener) {
                    listener.setMenuOpen(true);
                }
            }

            @Override
            public void onPanelSlide(View panel, float slideOffset) {

            }

            @Override
            public void onPanelClosed(View panel) {
                // Disable list manually
                // when the menu panel is closed
                menuListView.setEnabled(false);
                if (null != listener) {
                    listener.setMenuOpen(false);
                }
            }
        });

        maskLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (slidingPaneLayout.isOpen()) {
                    slidingPaneLayout.closePane();
                    maskLayout.setVisibility(View.GONE);
                    menuButton.setImageResource(R.drawable.menu_selector);
                }
                return true;
            }
        });

        unreadListener = new UnreadMessageSource.Listener() {
            @Override
            public void onUnreadCountChanged() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshUnreadBadge();
                    }
                });
            }
        };
        AlarmMessageManager.getInstance().addUnreadListener(unreadListener);

        stateListener = new LoginStateListener() {
            @Override
            public void onLoginStateChanged(LoginState state) {
                if (state == LoginState.EZVIZ_LOADING) {
                    return;
                }
                MenuItem item = menuItems.get(BaseFragment.MENU_EZVIZ);
                if (state == LoginState.EZVIZ_LOGIN) {
                    item.setIconRes(R.mipmap.menu_cloud);
                } else if (state == LoginState.EZVIZ_LOGOUT) {
                    item.setIconRes(R.mipmap.menu_cloud_unlogin);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        menuAdapter.notifyDataSetChanged();
                    }
                });
            }
        };
        EzvizManager.getInstance().registerLoginStateListener(stateListener);
    }

    /** Pairs with setListeners: the host calls it when it is destroyed. */
    public void unregisterListeners() {
        AlarmMessageManager.getInstance().removeUnreadListener(unreadListener);
        EzvizManager.getInstance().unregisterLoginStateListener(stateListener);
        menuAdapter.unregisterUnreadListener();
    }

    private void refreshUnreadBadge() {
        int unreadMessageCount = AlarmMessageManager.getInstance().getUnreadCount();
        if (unreadMessageCount == 0) {
            unreadView.setVisibility(View.GONE);
        } else {
            unreadView.setNum(unreadMessageCount);
            unreadView.setVisibility(View.VISIBLE);
        }
    }

    public void showLiveView() {
        returningToLiveView = true;
        switchFragment(BaseFragment.MENU_LIVE_VIEW);
    }

    public void selectMenuItem(int position) {
        setActiveIndex(getSelectedIndex());
        setSelectedIndex(position);
        highlightItem(position);
        menuAdapter.notifyDataSetChanged();
        slidingPaneLayout.closePane();
        maskLayout.setVisibility(View.GONE);
        menuButton.setImageResource(R.drawable.menu_selector);
        switchFragment(position);
    }

    public void setListener(MenuStateListener listener) {
        this.listener = listener;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void switchFragment(int index) {
        if (getActiveIndex() != index) {
            transaction = fragmentManager.beginTransaction();
            if (getActiveIndex() == BaseFragment.MENU_LIVE_VIEW && liveViewFragment != null) {
                ((LiveViewFragment) liveViewFragment).hideAllWindows();
                ((LiveViewFragment) liveViewFragment).setPageVisible(false);
                ((LiveViewFragment) liveViewFragment).releaseSurfaces();
            }

            if (otherFragment != null) {
                if (getActiveIndex() == BaseFragment.MENU_PLAYBACK) {
                    ((PlaybackFragment) otherFragment).getPlayController().stop();
                    PlaybackSessionManager.getInstance().clear();
                }
                transaction.hide(otherFragment);
                transaction.remove(otherFragment);
            }

            if (BaseFragment.MENU_LIVE_VIEW == index) {
                if (liveViewFragment == null) {
                    liveViewFragment = new LiveViewFragment();
                    transaction.add(R.id.content_layout, liveViewFragment, "liveview_fragment").commit();
                } else {
                    transaction.show(liveViewFragment).commit();
                }
                if (returningToLiveView) {
                    ((LiveViewFragment) liveViewFragment).setReturnFromMenu(true);
                    ((LiveViewFragment) liveViewFragment).setFirstEnter(false);
                    ((LiveViewFragment) liveViewFragment).resetPreview();
                }
                ((LiveViewFragment) liveViewFragment).setActive(true);
                ((LiveViewFragment) liveViewFragment).setSelectedWindowIndex(-1);
                ((LiveViewFragment) liveViewFragment).setPageVisible(true);
                ((LiveViewFragment) liveViewFragment).refreshControlBar();
                ((LiveViewFragment) liveViewFragment).refreshViews();
                ((LiveViewFragment) liveViewFragment).setMenuIndex(BaseFragment.MENU_LIVE_VIEW);
                ((LiveViewFragment) liveViewFragment).setMenuController(this);
                setListener((BaseFragment) liveViewFragment);
            } else if (BaseFragment.MENU_PLAYBACK == index) {
                newOtherFragment = new PlaybackFragment();
                transaction.hide(liveViewFragment).add(R.id.content_layout, newOtherFragment, "other_fragment").commit();
            } else if (BaseFragment.MENU_DEVICES == index) {
                newOtherFragment = new LocalDeviceListFragment();
                transaction.hide(liveViewFragment).add(R.id.content_layout, newOtherFragment, "other_fragment").commit();
            } else if (BaseFragment.MENU_ALARM == index) {
                newOtherFragment = new AlarmFragment();
                transaction.hide(liveViewFragment).add(R.id.content_layout, newOtherFragment, "other_fragment").commit();
            } else if (BaseFragment.MENU_PICTURES == index) {
                newOtherFragment = new PictureVideoFragment();
                transaction.hide(liveViewFragment).add(R.id.content_layout, newOtherFragment, "other_fragment").commit();
            } else if (BaseFragment.MENU_EZVIZ == index) {
                newOtherFragment = new EZVIZFragment();
                transaction.hide(liveViewFragment).add(R.id.content_layout, newOtherFragment, "other_fragment").commit();
            } else if (BaseFragment.MENU_LOCAL_CONFIG == index) {
                newOtherFragment = new LocalConfigFragment();
                transaction.hide(liveViewFragment).add(R.id.content_layout, newOtherFragment, "other_fragment").commit();
            }
            otherFragment = newOtherFragment;
            if (newOtherFragment != null) {
                ((BaseFragment) newOtherFragment).setMenuController(this);
                setListener((BaseFragment) newOtherFragment);
            }
            newOtherFragment = null;
            returningToLiveView = false;
        }
    }

    public int getActiveIndex() {
        return activeIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public FrameLayout getWrapLayout() {
        return wrapLayout;
    }

    public void setActiveIndex(int activeIndex) {
        this.activeIndex = activeIndex;
    }

    public void resumeFragments() {
        if (otherFragment != null) {
            ((BaseFragment) otherFragment).resume();
        }
        if (liveViewFragment != null) {
            ((BaseFragment) liveViewFragment).resume();
        }
    }

    public interface MenuStateListener {
        void setMenuOpen(boolean menuOpen);
    }

    public MyFrameLayout getContentLayout() {
        return contentLayout;
    }

    @Override
    public void onBackPressed() {
        host.handleBack();
    }
}
