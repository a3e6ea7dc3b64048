/*
 * Builds the flat list of SideNavigationItem rows behind the side menu, in one of two roles, and
 * handles clicks on them. In LAYERS role a depth-first walk of JNILayer objects gives each layer a
 * nesting level and an id equal to its list position. A click then toggles the visibility of that
 * layer and its whole subtree through jnilib. In VIEWS role the list holds two header groups of
 * camera views, and a click marks one row and asks jnilib to show that view. A setData method must
 * run before any click, since the role starts null.
 */
package com.lorverex.viewer.sidenavigation;

import android.util.Log;

import com.lorverex.viewer.JNILayer;
import com.lorverex.viewer.R;
import com.lorverex.viewer.jnilib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SideMenuProvider {

    private static final String LOG_TAG = "SideMenuProvider";

    private ProviderRole providerRole;
    /**
     * In LAYERS role this starts at 0 and grows with each added row, which keeps every id equal to
     * the row's list index.
     */
    private int itemIDnumerator = 0;
    /**
     * 0 outside fillLayoutMenu, so top-level layers get level 1.
     */
    private int currentItemLevel = 0;
    /**
     * List index of the last standard view clicked; the header counts, so Top is index 1.
     */
    private int lastItemClicked;
    private List<SideNavigationItem> menuItems = new ArrayList<>();

    public boolean setDataForLayersMenu(Object[] layers) {
        setProviderRole(ProviderRole.LAYERS);
        // The role is already set when an empty array returns false.
        if (layers.length == 0) {
            return false;
        }

        // Rows are appended without clearing the list or resetting the counter, so ids match list
        // indices only when this runs on a fresh provider.
        for (Object iLayer : layers) {
            fillLayoutMenu(iLayer);
        }

        return true;
    }

    private void fillLayoutMenu(Object layerObject) {
        if (layerObject == null) {
            return;
        }

        // Raised before the try and lowered after the catch, so a failing layer still leaves the
        // level balanced for its siblings.
        currentItemLevel++;

        try {
            JNILayer layer = (JNILayer) layerObject; //Cast given jniLayer Object to JNILayer

            SideNavigationItem menuItem = new SideNavigationItem();
            boolean visibility = layer.isVisible();

            menuItem.setJniObject(layer);
            String itemName = layer.getName() == null ? "Default" : layer.getName();
            menuItem.setText(itemName);
            menuItem.setNestingLevel(currentItemLevel);
            menuItem.setId(itemIDnumerator);
            menuItem.setVisibility(visibility);

            // The id is taken before the children are visited, so a parent comes just before its
            // subtree. Example: A with children B and C, then D, gives A id 0 level 1, B id 1
            // level 2, C id 2 level 2, D id 3 level 1.
            itemIDnumerator++;
            menuItems.add(menuItem);

            if (menuItem.isEndPoint()) {
                menuItem.setIcon(visibility ? R.drawable.ic_green_dot : R.drawable.ic_orange_dot);
            } else {
                menuItem.setIcon(visibility ? R.drawable.ic_minus_green : R.drawable.ic_minus_orange);
                Object[] childLayersObj = layer.getChildLayers();
                for (Object obj : childLayersObj) {
                    fillLayoutMenu(obj);
                }
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }

        currentItemLevel--;
    }

    private void changeLayerVisibility(SideNavigationItem item, boolean value) {
        JNILayer layer = item.getJniObject();
        item.setVisibility(value);
        layer.setVisible(value);

        int icon;
        if (item.isEndPoint()) {
            icon = value ? R.drawable.ic_green_dot : R.drawable.ic_orange_dot;
        } else {
            icon = value ? R.drawable.ic_minus_green : R.drawable.ic_minus_orange;
        }
        item.setIcon(icon);

        // Pushes the changed layer to the native side after the item and layer flags are updated.
        jnilib.UpdateLayer(layer);
    }

    public void setDataForViewsMenu() {
        setProviderRole(ProviderRole.VIEWS);

        fillStandardViewsMenu(CameraPositionList.camPos);

        try {
            String[] tmpUserViews = (String[]) jnilib.GetUserViewNames();
            if (tmpUserViews.length > 0) {
                fillUserViewsMenu(tmpUserViews);
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, ex.getMessage(), ex);
        }
    }

    public void fillStandardViewsMenu(String[] cp) {
        // Standard views get ids 0 to 5 in camPos order, and SetView receives these ids.
        fillBaseViewsMenu(cp, "Standard views", 0);
    }

    public void fillUserViewsMenu(String[] uv) {
        // User views start at id 100, which itemClicked uses to tell them from standard views.
        fillBaseViewsMenu(uv, "User views", 100);
    }

    private void fillBaseViewsMenu(String[] vp, String title, int idNumerator) {
        itemIDnumerator = idNumerator;

        SideNavigationItem menuGroup = new SideNavigationItem();
        menuGroup.setText(title);
        menuGroup.setNestingLevel(0);
        // Every header shares id -1 and nesting level 0.
        menuGroup.setId(-1);
        menuGroup.setHeaderStatus(true);
        menuItems.add(menuGroup);

        for (String itemName : vp) {
            SideNavigationItem menuItem = new SideNavigationItem();
            menuItem.setText(itemName);
            menuItem.setNestingLevel(1);
            menuItem.setId(itemIDnumerator);
            menuItem.setHeaderStatus(false);
            menuItem.setIcon(R.drawable.ic_orange_dot);

            menuItems.add(menuItem);
            itemIDnumerator++;
        }
    }

    public void deselectAllViewsItems() {
        for (SideNavigationItem item : menuItems) {
            // Header rows keep their look; every other row gets the unselected dot.
            if (!item.getHeaderStatus()) {
                item.setIcon(R.drawable.ic_orange_dot);
            }
        }
    }

    public boolean clearPredefinedViewSelection() {
        // The role check keeps layer rows from receiving view icons.
        if (getProviderRole().equals(ProviderRole.VIEWS)) {
            deselectAllViewsItems();
            return true;
        } else {
            return false;
        }
    }

    public void itemClicked(SideNavigationItem clickedItem) {
        if (clickedItem == null) {
            return;
        }

        if (getProviderRole().equals(ProviderRole.LAYERS)) {
            // Children take the parent's new value instead of flipping their own, so a mixed
            // subtree becomes uniform.
            boolean visible = !clickedItem.getVisibility();

            changeLayerVisibility(clickedItem, visible);
            if (!clickedItem.isEndPoint()) { //for parents (folders)
                int itemId = clickedItem.getId();
                int itemNestingLevel = clickedItem.getNestingLevel();
                SideNavigationItem nextItem;
                // This relies on ids being list indices. In the example above, clicking A (id 0,
                // level 1) toggles B and C at indices 1 and 2, then stops at D, whose level is not
                // deeper.
                int nextItemID = itemId + 1; //index of children item

                while (true) {
                    if (nextItemID < menuItems.size()) {
                        nextItem = menuItems.get(nextItemID); //take next item from a list
                        int nextItemNestingLevel = nextItem.getNestingLevel();

                        if (nextItemNestingLevel > itemNestingLevel) { //if the item is child
                            changeLayerVisibility(nextItem, visible);
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                    nextItemID++;
                }
            }
        } else if (getProviderRole().equals(ProviderRole.VIEWS)) {
            if (clickedItem.getHeaderStatus()) {
                return;
            }

            deselectAllViewsItems();
            clickedItem.setIcon(R.drawable.ic_green_dot);
            jnilib.FitToScreen();

            // User views are selected by name, standard views by their id.
            if (clickedItem.getId() > 99) // menu item is user view
            {
                jnilib.SetUserView(clickedItem.getText());
            } else //it is standard view
            {
                lastItemClicked = menuItems.indexOf(clickedItem);
                jnilib.SetView(clickedItem.getId());
            }
        }
    }

    public List<SideNavigationItem> getItemsList() {
        // The live list is returned, not a copy, so the view sees later changes; an empty list
        // yields an immutable empty list instead.
        if (menuItems == null || menuItems.isEmpty()) {
            return Collections.emptyList();
        }
        return menuItems;
    }

    public void updateItemsList() {
        if (getProviderRole().equals(ProviderRole.VIEWS)) {
            // Built anew, so the groups are not appended a second time.
            menuItems.clear();
            setDataForViewsMenu();
        }
    }

    public ProviderRole getProviderRole() {
        return providerRole;
    }

    public void setProviderRole(ProviderRole role) {
        providerRole = role;
    }

    public int getLastItemClicked() {
        return lastItemClicked;
    }

    public static class CameraPositionList {
        private CameraPositionList() {
            // Throwing keeps this holder class from being instantiated, even through reflection.
            throw new IllegalAccessError();
        }

        /**
         * This order fixes the standard view ids: Top 0, Bottom 1, Front 2, Right 3, Left 4, Back
         * 5.
         */
        private final static String[] camPos = new String[]{
                "Top", "Bottom",
                "Front", "Right",
                "Left", "Back"
        };
    }

    public enum ProviderRole {
        LAYERS,
        VIEWS
    }
}
