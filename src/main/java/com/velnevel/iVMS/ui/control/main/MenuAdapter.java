package com.velnevel.iVMS.ui.control.main;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.velnevel.iVMS.R;
import com.velnevel.iVMS.core.alarm.AlarmMessageManager;
import com.velnevel.iVMS.core.message.UnreadMessageSource;
import com.velnevel.iVMS.ui.component.AlwaysMarqueeTextView;
import com.velnevel.iVMS.ui.component.NumberIndicatorsView;

import java.util.List;

public class MenuAdapter extends BaseAdapter {
    private Context context;
    private List<MenuItem> items;
    private NumberIndicatorsView unreadIndicator;
    /** One listener for the adapter's life, added once however often the row is drawn. */
    private final UnreadMessageSource.Listener unreadListener = new UnreadMessageSource.Listener() {
        @Override
        public void onUnreadCountChanged() {
            unreadIndicator.post(new Runnable() {
                @Override
                public void run() {
                    refreshUnreadBadge();
                }
            });
        }
    };

    public MenuAdapter(Context context, List<MenuItem> items) {
        this.context = context;
        this.items = items;
    }

    public void unregisterUnreadListener() {
        AlarmMessageManager.getInstance().removeUnreadListener(unreadListener);
    }

    private void refreshUnreadBadge() {
        int unreadMessageCount = AlarmMessageManager.getInstance().getUnreadCount();
        if (unreadMessageCount == 0) {
            unreadIndicator.setVisibility(View.GONE);
        } else {
            unreadIndicator.setNum(unreadMessageCount);
            unreadIndicator.setVisibility(View.VISIBLE);
        }
    }

    public MenuItem getMenuItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getMenuItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View resultView = convertView;
        if (null == resultView) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            resultView = inflater.inflate(R.layout.menu_list_item, null);
        }
        ImageView iconView = (ImageView) resultView.findViewById(R.id.menu_item_icon);
        AlwaysMarqueeTextView titleView = (AlwaysMarqueeTextView) resultView.findViewById(R.id.menu_item_title);
        // The alarm row carries the unread message badge
        if (position == BaseFragment.MENU_ALARM) {
            unreadIndicator = (NumberIndicatorsView) resultView.findViewById(R.id.menu_list_show_unread_message_view);
            unreadIndicator.setStyle(1);
            refreshUnreadBadge();
            AlarmMessageManager.getInstance().addUnreadListener(unreadListener);
        } else {
            // Another row drawn in the fourth row's recycled view shows no badge.
            resultView.findViewById(R.id.menu_list_show_unread_message_view).setVisibility(View.GONE);
        }
        MenuItem item = getMenuItem(position);
        iconView.setImageResource(item.getIconRes());
        titleView.setText(item.getTitle());
        if (item.isSelected()) {
            resultView.setBackgroundColor(context.getResources().getColor(R.color.list_background_pressed));
            titleView.setTextColor(context.getResources().getColor(R.color.list_item_title_pressed));
        } else {
            resultView.setBackgroundColor(Color.TRANSPARENT);
            titleView.setTextColor(context.getResources().getColor(R.color.list_item_title));
        }
        resultView.invalidate();
        return resultView;
    }
}
