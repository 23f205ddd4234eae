/*
 * Stand-in for BottomBar's com.roughike.bottombar.BottomBar: a small working replacement written
 * for this project, because the BottomBar library is not served (see ../shared/PROJECT.md). Only
 * the members the app calls.
 *
 * A horizontal bar whose tabs are its child views, in layout order: each child's android:id is the
 * tab id the listeners receive, and a tap on it selects it. The selected tab is marked selected
 * (View.setSelected) and drawn fully opaque. The first tab is selected at start; setting the
 * select listener reports the current tab to it at once.
 */
package com.roughike.bottombar;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BottomBar extends LinearLayout {

    private static final String STATE_SUPER = "superState";
    private static final String STATE_POSITION = "currentTabPosition";

    private final List<View> tabs = new ArrayList<>();
    private int currentTabPosition = 0;
    private OnTabSelectListener onTabSelectListener;
    private OnTabReselectListener onTabReselectListener;

    /**
     * Only the inflation constructor exists here; the real BottomBar also has a Context-only
     * constructor for building it in code.
     */
    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Tabs are the children present at inflation, taken once; the real BottomBar builds its
        // tabs from the resource named by bb_tabXmlResource.
        for (int i = 0; i < getChildCount(); i++) {
            final View tab = getChildAt(i);
            tabs.add(tab);
            tab.setClickable(true);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTabAtPosition(tabs.indexOf(v));
                }
            });
        }
        markSelected();
    }

    /** Applies a text appearance to the tab titles (the TextViews among the tabs). */
    public void setTabTitleTextAppearance(int textAppearance) {
        for (View tab : tabs) {
            applyTextAppearance(tab, textAppearance);
        }
    }

    private void applyTextAppearance(View view, int textAppearance) {
        if (view instanceof TextView) {
            ((TextView) view).setTextAppearance(textAppearance);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyTextAppearance(group.getChildAt(i), textAppearance);
            }
        }
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        onTabSelectListener = listener;
        if (listener != null && !tabs.isEmpty()) {
            listener.onTabSelected(tabs.get(currentTabPosition).getId());
        }
    }

    public void setOnTabReselectListener(OnTabReselectListener listener) {
        onTabReselectListener = listener;
    }

    public int getCurrentTabPosition() {
        return currentTabPosition;
    }

    /**
     * Selects the tab at this position. A different tab is reported to the select listener, the
     * current one to the reselect listener; getCurrentTabPosition already gives the new position
     * while they run.
     */
    public void selectTabAtPosition(int position) {
        int tabId = tabs.get(position).getId();
        boolean reselected = position == currentTabPosition;
        currentTabPosition = position;
        markSelected();
        if (!reselected) {
            if (onTabSelectListener != null) {
                onTabSelectListener.onTabSelected(tabId);
            }
        } else if (onTabReselectListener != null) {
            onTabReselectListener.onTabReSelected(tabId);
        }
    }

    private void markSelected() {
        for (int i = 0; i < tabs.size(); i++) {
            boolean selected = i == currentTabPosition;
            tabs.get(i).setSelected(selected);
            tabs.get(i).setAlpha(selected ? 1f : 0.6f);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable(STATE_SUPER, super.onSaveInstanceState());
        state.putInt(STATE_POSITION, currentTabPosition);
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            int position = bundle.getInt(STATE_POSITION, 0);
            if (position >= 0 && position < tabs.size()) {
                currentTabPosition = position;
                markSelected();
            }
            super.onRestoreInstanceState(bundle.getParcelable(STATE_SUPER));
            return;
        }
        super.onRestoreInstanceState(state);
    }
}
