/*
 * Stand-in for BottomBar's com.roughike.bottombar.OnTabReselectListener: part of a small working
 * replacement written for this project, because the BottomBar library is not served (see
 * ../shared/PROJECT.md).
 */
package com.roughike.bottombar;

public interface OnTabReselectListener {

    /** Called with the id of the selected tab when it is selected again. */
    void onTabReSelected(int tabId);
}
