/*
 * Pages through the media records of one chat in a ViewPager, starting at the record whose path
 * matches the "path" extra. onCreate loads rows from ChatMessagesHelper into a list of MediaItem,
 * sets NUM_PAGES and the start page, and finishes at once if there are no rows. The adapter builds
 * one fragment per position from that list. A page listener updates the edge arrows and the "n of
 * total" counter.
 */
package com.galrerel.geeveeapp.ui.components;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.ChatMessagesHelper;
import com.galrerel.geeveeapp.ui.BaseFragmentActivity;
import com.galrerel.geeveeapp.ui.components.media.ScreenSlidePageFragment;
import com.galrerel.geeveeapp.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class MediaGallery extends BaseFragmentActivity{

	String jid;
	boolean isprivategallery;
	/**
	 * Zero-based start page; it stays 1 when no row's path matches.
	 */
	int firstpos=1;
	private ViewPager mPager;
    private ScreenSlidePagerAdapter mPagerAdapter;
    String path;
    private TextView txt_arrow_left,txt_arrow_right,txt_count;
    
    public class MediaItem{
    	private String uri;
    	private int type;
    	/**
    	 * onCreate always passes null for this.
    	 */
    	private String previewUri;
    
    public MediaItem(String uri,int type,String previewUri){
    	this.uri=uri;
    	this.type=type;
    	this.previewUri=previewUri;
    }
	public String getUri() {
		return uri;
	}
	public void setUri(String uri) {
		this.uri = uri;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getPreviewUri() {
		return previewUri;
	}
	public void setPreviewUri(String previewUri) {
		this.previewUri = previewUri;
	}
    
    
    }
    private List<MediaItem> list;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		jid=this.getIntent().getStringExtra("jid");
		path=this.getIntent().getStringExtra("path");
		isprivategallery=this.getIntent().getBooleanExtra("isprivate", false);
		
		if(isprivategallery){
			// A private gallery locks the screen orientation before its layout is set.
			lockScreenOrientation(this);	
		}
		setContentView(R.layout.layout_media_gallery);
		txt_count=(TextView)findViewById(R.id.txt_media_count);
		txt_arrow_left=(TextView)findViewById(R.id.txt_media_arrow_left);
		txt_arrow_right=(TextView)findViewById(R.id.txt_media_arrow_right);
		mPager = (ViewPager) findViewById(R.id.pager);
		list=new ArrayList<MediaItem>();
		// Column 0 is read as the path and column 1 as the type.
		Cursor c=ChatMessagesHelper.getHelper(this).getMediaRecords(jid,isprivategallery);
		if(c.moveToFirst()){
			// NUM_PAGES belongs to this instance and holds the count of this gallery's records.
			// getCount and the counter text read it.
			NUM_PAGES = c.getCount();
			do{
				list.add(new MediaItem(c.getString(0),c.getInt(1),null));
				Logger.d("File","path: "+c.getString(0)+" path2: "+path);
				// Exact string match; if several rows match, the last one sets the start page.
				if(c.getString(0).equals(path)){
					firstpos=c.getPosition();
				}
			} while(c.moveToNext());
			mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
	        mPager.setAdapter(mPagerAdapter);
	        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
	            @Override
	            public void onPageSelected(int position) {
	            	// At each edge only one arrow is hidden. With 5 pages, position 0 hides the
	            	// left arrow, position 4 hides the right, and positions 1 to 3 show both.
	            	if(position==0){
	            		txt_arrow_left.setVisibility(View.INVISIBLE);
	            	} else if (position==NUM_PAGES-1) {
	            		txt_arrow_right.setVisibility(View.INVISIBLE);
	            	}
	            	else {
	            		txt_arrow_left.setVisibility(View.VISIBLE);
	            		txt_arrow_right.setVisibility(View.VISIBLE);
	            	}
	            	Logger.d("Pager Selected", "number: "+position);
	            	// Shows a 1-based index: position 2 of 5 reads "3", the of-text, then "5".
	            	txt_count.setText((position+1)+ " "+getString(R.string.text_of) + " "+NUM_PAGES);
	            }
	            @Override
            	public void onPageScrollStateChanged(int state) {
	            	 if (state == ViewPager.SCROLL_STATE_DRAGGING) {
	            		 Logger.d("Pager Scroll", "Dragging"+state);
	            	 } else if (state == ViewPager.SCROLL_STATE_IDLE) {
	            		 Logger.d("Pager Scroll", "Idle"+state);
	                 } else {
	                     // The pager is settling
	                	 Logger.d("Pager Scroll", "Settling"+state);
	                 }
            	}
	        });

	        // The depth transformer uses View properties that exist only since Honeycomb.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        	mPager.setPageTransformer(true, new DepthPageTransformer());
	        }
	        // The counter for the start page is set here directly.
	        txt_count.setText((firstpos+1)+ " "+getString(R.string.text_of) + " "+NUM_PAGES);
		     mPager.setCurrentItem(firstpos);
		} else finish();
		
	}
	 /**
	  * Declared after onCreate but set there before the adapter exists, so getCount sees the row
	  * count for any gallery that is shown.
	  */
	 private int NUM_PAGES = 0;
	 
	 private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
	        public ScreenSlidePagerAdapter(FragmentManager fm) {
	            super(fm);
	        }

	        @Override
	        public Fragment getItem(int position) {
	        	// Returns a new fragment on each request; FragmentStatePagerAdapter saves and
	        	// drops pages that are off screen.
	        	return new ScreenSlidePageFragment(position,list.get(position));
	        }

	        @Override
	        public int getCount() {
	            return NUM_PAGES;
	        }
	    }
	 @SuppressLint("NewApi")
	public class DepthPageTransformer implements ViewPager.PageTransformer {
	        /**
	         * The smallest scale, reached by a page one full width to the right.
	         */
	        private static final float MIN_SCALE = 0.75f;

	        @Override
	        public void transformPage(View view, float position) {
	            int pageWidth = view.getWidth();

	            // position is the page's offset from the current page in page widths: 0 is
	            // centred, -1 is one page left, 1 is one page right.
	            if (position < -1) { // [-Infinity,-1)
	                // This page is way off-screen to the left.
	            	view.setAlpha(0);
	            } else if (position <= 0) { // [-1,0]
	                // Use the default slide transition when moving to the left page
	            	view.setAlpha(1);
	            	view.setTranslationX(0);
	            	view.setScaleX(1);
	            	view.setScaleY(1);

	            } else if (position <= 1) { // (0,1]
	                // Fade the page out.
	                view.setAlpha(1 - position);

	                // Counteract the default slide transition
	                view.setTranslationX(pageWidth * -position);

	                // Scale the page down (between MIN_SCALE and 1)
	                float scaleFactor = MIN_SCALE
	                        + (1 - MIN_SCALE) * (1 - Math.abs(position));
	                view.setScaleX(scaleFactor);
	                view.setScaleY(scaleFactor);

	            } else { // (1,+Infinity]
	                // This page is way off-screen to the right.
	            	view.setAlpha(0);
	            }
	        }
	    }

}
