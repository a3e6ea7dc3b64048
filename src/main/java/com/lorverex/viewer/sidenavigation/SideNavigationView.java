/*
 * Right-hand sliding menu. It inflates its layout, shows or hides the menu panel with animations,
 * and lists a SideMenuProvider's rows through an inner adapter. A row tap passes that row's id to
 * the registered callback. When the callback is this view, the id is matched back to an item,
 * handed to the provider, and the list is redrawn. fillMenuFromProvider must run before clicks or
 * clearPredefinedViewSelection, since both use the provider and the adapter it sets.
 */
package com.lorverex.viewer.sidenavigation;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorverex.viewer.R;

import java.util.List;

public class SideNavigationView extends LinearLayout implements SideNavigationCallback {

    private static final String LOG_TAG = "SideNavigationView";

    /**
     * This is the provider's own list object, so provider changes show after notifyDataSetChanged.
     */
    private List<SideNavigationItem> menuItems;
    private LinearLayout navigationMenu;
    private ListView listView;
    private View outsideView;
    private SideNavigationCallback callback;
    private SideMenuProvider sideMenuProvider;

    public SideNavigationView(Context context) {
        super(context);
        load();
    }

    public SideNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        load();
    }

    private void load() {
        // In a layout editor nothing is inflated and the child view fields stay null.
        if (isInEditMode())
            return;

        initView();
    }

    private void initView() {
        // Clears any children so the inflated layout is the only content.
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(R.layout.side_navigation_right, this, true);

        navigationMenu = (LinearLayout) findViewById(R.id.side_navigation_menu);
        listView = (ListView) findViewById(R.id.side_navigation_listview);

        outsideView = findViewById(R.id.side_navigation_outside_view);
        outsideView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenu();
            }
        });

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (callback != null) {
                        // Passes the id rather than the position: in VIEWS role the Top row sits
                        // at position 1 with id 0, and user views start at id 100.
                        callback.onSideNavigationItemClick(menuItems.get(position).getId());
                    }
                }
            });
    }

    public void setMenuClickCallback(SideNavigationCallback c) {
        callback = c;
    }

    @Override
    public void setBackgroundResource(int resId) {
        // Only the list takes the background; the outside view and the panel keep theirs.
        listView.setBackgroundResource(resId);
    }

    public void showMenu() {
        outsideView.setVisibility(VISIBLE);
        outsideView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.side_navigation_fade_in));

        navigationMenu.setVisibility(VISIBLE);
        navigationMenu.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.side_navigation_in_from_right));
    }

    public void hideMenu() {
        outsideView.setVisibility(GONE);
        outsideView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.side_navigation_fade_out));

        navigationMenu.setVisibility(GONE);
        navigationMenu.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.side_navigation_out_to_right));
    }

    public void toggleMenu() {
        // Follows the panel's visibility through the isShown override.
        if (isShown()) {
            hideMenu();
        } else {
            showMenu();
        }
    }

    @Override
    public boolean isShown() {
        // Reports the panel's state rather than this whole view's.
        return navigationMenu.isShown();
    }

    public void fillMenuFromProvider(SideMenuProvider provider) {
        List<SideNavigationItem> items = provider.getItemsList();
        // An empty list keeps whatever provider, items and adapter were set before.
        if (items == null || items.isEmpty()) {
            return;
        }
        sideMenuProvider = provider;
        menuItems = items;
        // A new adapter is set each time so the list rebinds to the new items.
        listView.setAdapter(new SideNavigationAdapter());
    }

    public SideMenuProvider getProvider() { return sideMenuProvider; }

    @Override
    public void onSideNavigationItemClick(int id) {
        // The lookup stops at the first match. Headers share id -1, so a header tap reaches the
        // provider as the first header, which it ignores in VIEWS role.
        for(SideNavigationItem item : menuItems) {
            if(item.getId() == id) {
                sideMenuProvider.itemClicked(item);
                ((SideNavigationAdapter)listView.getAdapter()).notifyDataSetChanged();
                break;
            }
        }
    }

    public void clearPredefinedViewSelection() {
        // sideMenuProvider stays null until fillMenuFromProvider has accepted a non-empty list.
        if (sideMenuProvider.clearPredefinedViewSelection()) {
            ((SideNavigationAdapter)listView.getAdapter()).notifyDataSetChanged();
        }
    }

    private class SideNavigationAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public SideNavigationAdapter() {
            inflater = LayoutInflater.from(getContext());
        }

        @Override
        public int getCount() {
            return menuItems.size();
        }

        @Override
        public Object getItem(int position) {
            // The click listener reads menuItems by position and ignores the id argument, which is
            // 0 here.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SideNavigationItem item = menuItems.get(position);
            ViewHolder holder = null;
            LinearLayout.LayoutParams lp = null;

            if (convertView == null) {
                // Inflated without a parent, so the root layout parameters from the row XML are
                // dropped.
                convertView = inflater.inflate(R.layout.side_navigation_item, null);
                holder = new ViewHolder();
                holder.snitemTextView = (TextView) convertView.findViewById(R.id.side_navigation_item_text);
                holder.snitemImageView = (ImageView) convertView.findViewById(R.id.side_navigation_item_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Fetched for recycled rows too, so the margin below follows this item's level.
            lp = (LinearLayout.LayoutParams) holder.snitemImageView.getLayoutParams();

            holder.snitemTextView.setText(item.getText());

            // Headers get a tinted background and extra top and bottom padding; plain rows have no
            // vertical padding.
            if (item.getHeaderStatus())
                {
                convertView.setBackgroundColor(getResources().getColor(R.color.side_navigation_item_header_back_color));

                convertView.setPadding(getResources().getDimensionPixelSize(R.dimen.side_navigation_item_padding_leftright),
                        getResources().getDimensionPixelSize(R.dimen.side_navigation_header_padding_topbottom),
                        getResources().getDimensionPixelSize(R.dimen.side_navigation_item_padding_leftright),
                        getResources().getDimensionPixelSize(R.dimen.side_navigation_header_padding_topbottom));
            } else {
                // A recycled header row gets the plain row's look back.
                convertView.setBackgroundResource(0);
                convertView.setPadding(getResources().getDimensionPixelSize(R.dimen.side_navigation_item_padding_leftright), 0,
                        getResources().getDimensionPixelSize(R.dimen.side_navigation_item_padding_leftright), 0);
            }

            // The indent grows by 12 per level below 1. Level 3 gives 24, which pxToDp turns into
            // a 12 pixel margin at density 2.0; level 0 gives -12.
            int nestingPadding = (item.getNestingLevel() - 1) * 12;
            holder.snitemPadding = pxToDp(nestingPadding);


            // An icon of -1 hides the image, and the margin is then left as it was.
            if (item.getIcon() != -1) {
                holder.snitemImageView.setVisibility(ImageView.VISIBLE);
                holder.snitemImageView.setImageResource(item.getIcon());

                if (lp != null) {
                    lp.setMargins(holder.snitemPadding, 0, 0, 0);
                }
            } else {
                holder.snitemImageView.setVisibility(ImageView.GONE);
            }

            return convertView;
        }

        class ViewHolder {
            TextView snitemTextView;
            ImageView snitemImageView;
            int snitemPadding = 0;
        }

        public int pxToDp(int px) {
            DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
            // Divides by the system density and truncates, so 12 at density 1.5 gives 8.
            int dp = (int) (px / displayMetrics.density);
            return dp;
        }
    }
}
