/*
 * Stand-in for BottomBar's com.roughike.bottombar.OnTabSelectListener: part of a small working
 * replacement written for this project, because the BottomBar library is not served (see
 * ../shared/PROJECT.md).
 */
package com.roughike.bottombar;

public interface OnTabSelectListener {

    /** Called with the id of the tab that became selected. */
    void onTabSelected(int tabId);
}
