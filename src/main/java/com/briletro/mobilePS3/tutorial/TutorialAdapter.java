/*
 * Supplies the tutorial pager with a fixed number of pages. Each requested position gets a fresh
 * TutorialViewFragment, with that position passed in its arguments under the key index.
 */
package com.briletro.mobilePS3.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class TutorialAdapter extends FragmentPagerAdapter {
	// one page for each fragment_tutorial_p_N layer
	private static final int PAGES = 5;

	public TutorialAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		TutorialViewFragment page = new TutorialViewFragment();
		Bundle args = new Bundle();
		// Positions run from 0 to 4, since the pager asks only for positions below getCount.
		args.putInt("index", position);
		page.setArguments(args);
		return page;
	}

	@Override
	public int getCount() {
		return PAGES;
	}
}
