/*
 * Receives the id of a clicked side-menu row, not its list position.
 */
package com.lorverex.viewer.sidenavigation;

public interface SideNavigationCallback {

    void onSideNavigationItemClick(int id);
}
