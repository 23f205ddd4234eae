/*
 * Shows one of two static contact lists from Config in a RecyclerView, chosen by the boolean
 * "other_address" argument. The layout manager depends on screen size, rotation and list length. A
 * "contact" analytics event is sent to Countly each time the fragment resumes.
 */
package com.melvonor.appschov2.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvonor.appschov2.adapters.ContactAdapter;
import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.mClass.AppUtils;
import com.melvonor.appschov2.util.Config;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactFragment extends Fragment
{
    private String tag = getClass().getSimpleName();

    /**
     * Builds and returns a new fragment that carries the flag in its arguments; the instance this
     * method is called on is left unchanged.
     */
    public ContactFragment withOtherAddress(boolean addOtherAddress)
    {
        Bundle bundle = new Bundle();
        bundle.putBoolean("other_address", addOtherAddress);
        ContactFragment contactFragment = new ContactFragment();
        contactFragment.setArguments(bundle);
        return contactFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ArrayList<HashMap<String, Object>> contactList;

        // With no arguments, the key missing, or the key set to false, the list is Config.contacts; true selects
        // Config.items.
        if(getArguments() != null && getArguments().containsKey("other_address"))
        {
            contactList = getArguments().getBoolean("other_address") ? Config.items : Config.contacts;
        }
        else
        {
            contactList = Config.contacts;
        }

        View view = inflater.inflate(R.layout.fragment_contact, container, false);
        
        Context context = view.getContext();

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        if(recyclerView != null)
        {
            recyclerView.setHasFixedSize(true);
        
            // On large screens, one or two contacts get one column each (two contacts give two
            // columns). Others give three columns when rotated and two otherwise.
            if (AppUtils.isLargeScreen(context))
            {
                // An empty list falls into the else branch, so it gets the two- or three-column
                // grid; five contacts on a rotated large screen give three columns.
                int listSize = contactList.size();

                if(listSize < 3 && listSize > 0)
                {
                    if (AppUtils.isLargeScreen(context))
                    {
                        recyclerView.setLayoutManager(AppUtils.isDisplayRotated(context) ? new StaggeredGridLayoutManager(contactList.size(), StaggeredGridLayoutManager.VERTICAL) : new StaggeredGridLayoutManager(contactList.size(), StaggeredGridLayoutManager.VERTICAL));
                    }
                }
                else
                {
                    recyclerView.setLayoutManager(AppUtils.isDisplayRotated(context) ? new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL) : new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
                }
            }
            else
            {
                // Screens that are not large get a single vertical list.
                recyclerView.setHasFixedSize(true);
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            }
        
            // The adapter receives the selected Config list itself.
            ContactAdapter contactAdapter = new ContactAdapter(context, contactList);
            recyclerView.setAdapter(contactAdapter);
        }
        
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if("YOUR_COUNTLY_APP_KEY" != null)
        {
            // Record the "contact" event
            ly.count.android.sdk.Countly.sharedInstance().recordEvent("contact", 1);

            // The user data is logged under the tag "Countly" rather than this class's tag.
            Log.i("Countly", ly.count.android.sdk.Countly.userData.toString());
        }
    }
}
