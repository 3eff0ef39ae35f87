/*
 * Runs a full-screen, swipeable tutorial: a ViewPager fed by TutorialAdapter, a circle indicator
 * bound to it, and one button that advances a page or ends the tutorial. One page-change listener,
 * shared by the pager and the indicator, swaps the button icon between next and done as pages
 * scroll. The last-page button and the back key both go through closeHelp, which finishes the
 * activity only from the onClose of the callback it hands to App.actRoot.loadAd.
 */
package com.briletro.mobilePS3.tutorial;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.briletro.mobilePS3.App;
import com.briletro.mobilePS3.R;
import com.viewpagerindicator.CirclePageIndicator;

public class TutorialActivity extends FragmentActivity {
	private String TAG = "TUTORIAL";
	private FragmentActivity activity;
    private TutorialAdapter mAdapter;
    private ViewPager mPager;
    private ViewPager.OnPageChangeListener mPageChangeListener;
    private ImageButton bNext;
    private int cPage = 0;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window feature requests once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_tutorial);
		activity = this;
		
		mPager = (ViewPager) findViewById(R.id.act_tutorial_viewpager);
		bNext = (ImageButton)findViewById(R.id.act_tutorial_next);
        // Keeps up to four pages on each side of the current one alive while swiping.
        mPager.setOffscreenPageLimit(4);
        mAdapter = new TutorialAdapter(getSupportFragmentManager());
        mPager.setAdapter(mAdapter);
        bNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With five pages, positions 0 to 3 advance by one, and only position 4, the last,
				// calls closeHelp.
				if(mPager.getCurrentItem()<mAdapter.getCount()-1)
					mPager.setCurrentItem(mPager.getCurrentItem()+1);
				else
					closeHelp();
			}
        });
        
        mPageChangeListener = new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				// Reads the pager's current item rather than the callback arguments, so the icon
				// shows done while the last page is current.
				cPage = mPager.getCurrentItem();
				if(cPage<mAdapter.getCount()-1)
					bNext.setImageResource(R.drawable.ic_tutorial_next);
				else
					bNext.setImageResource(R.drawable.ic_tutorial_done);
			}

			@Override
			public void onPageSelected(int arg0) {}
        };
        
        mPager.setOnPageChangeListener(mPageChangeListener);

        //Bind the circle indicator to the pager
        CirclePageIndicator indicator = (CirclePageIndicator)findViewById(R.id.act_tutorial_indicator);
        indicator.setViewPager(mPager);
        indicator.setOnPageChangeListener(mPageChangeListener);
        indicator.setFillColor(getResources().getColor(R.color.blue));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		closeHelp();
	}
	
	private void closeHelp() {
		App.actRoot.loadAd(new IDialogCallback(){
			@Override
			public void onClose() {
				activity.finish();
			};
		});
	}

	/**
	 * Zoom-out page transition: pages within one page width of the centre shrink to no less than
	 * 85% and fade to no less than 50% opacity.
	 */
	public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
		private static final float MIN_SCALE = 0.85f;
		private static final float MIN_ALPHA = 0.5f;

	    public void transformPage(View view, float position) {
	        int pageWidth = view.getWidth();
	        int pageHeight = view.getHeight();
	 
	        if (position < -1) { // [-Infinity,-1)
	            // This page is way off-screen to the left.
	            view.setAlpha(0);
	 
	        } else if (position <= 1) { // [-1,1]
	            // Modify the default slide transition to shrink the page as well
	            float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
	            // For position 0.1 on a 600x1000 page, scale is 0.9, vertMargin 50 and horzMargin
	            // 30, so translationX is -30 + 25 = -5 and alpha is 0.5 + 0.05/0.15*0.5 ≈ 0.67;
	            // from |position| 0.15 up, scale and alpha stay at 0.85 and 0.5.
	            float vertMargin = pageHeight * (1 - scaleFactor) / 2;
	            float horzMargin = pageWidth * (1 - scaleFactor) / 2;
	            if (position < 0) {
	                view.setTranslationX(horzMargin - vertMargin / 2);
	            } else {
	                view.setTranslationX(-horzMargin + vertMargin / 2);
	            }
	 
	            // Scale the page down (between MIN_SCALE and 1)
	            view.setScaleX(scaleFactor);
	            view.setScaleY(scaleFactor);
	 
	            // Fade the page relative to its size.
	            view.setAlpha(MIN_ALPHA +
	                    (scaleFactor - MIN_SCALE) /
	                    (1 - MIN_SCALE) * (1 - MIN_ALPHA));
	 
	        } else { 
	            view.setAlpha(0);
	        }
	    }
	}
}
