/*
 * Shows one tutorial page: it inflates a shared page layout and, on each resume, reveals the
 * ScrollView whose id is fragment_tutorial_p_ followed by the "index" argument.
 */
package com.briletro.mobilePS3.tutorial;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.briletro.mobilePS3.R;

public class TutorialViewFragment extends Fragment {
	private ScrollView cLayout;
	private ViewGroup rootView;
	private int idx = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = (ViewGroup)inflater.inflate(R.layout.fragment_tutorial_page, container, false);
		// Requires an arguments bundle; a missing "index" key reads as 0.
		idx = getArguments().getInt("index");
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		int id = getIdFromString("fragment_tutorial_p_"+String.valueOf(idx));
		// getIdentifier returns 0 for an unknown name, so index 3 with no fragment_tutorial_p_3 id
		// leaves the layout untouched.
		if(id>0) {
			cLayout = (ScrollView)rootView.findViewById(id);
			cLayout.setVisibility(View.VISIBLE);
		}
	}
	
    private int getIdFromString(String str)
    {
        Resources res = getResources();
        return res.getIdentifier(str, "id", rootView.getContext().getPackageName());
    }
}
