/*
 * Inflates emoji_layout, adds one tab button per page and sets a ViewPager whose adapter builds a
 * grid per page, and keeps the tabs and the pager in step in both directions. The recent page
 * shows the mutable mRecent list itself; loadRecent fills it once from preferences, and addRecent
 * reorders and saves it on every tap. The other pages read their string arrays when the pager
 * creates them. The recent page's adapter and empty notice are held only while the pager keeps
 * that page, so that a tap can refresh it in place.
 */
package io.renmefen.emoji;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Emoji picker: a tab per page (recently used, faces, nature, objects, places, symbols) above a
 * pager of grids, and a delete key. The pages are the library's R.array lists of emoji codes
 * (code points in hex joined by "_"). A tap reports each code point of the emoji to the
 * EventListener, in order, and moves the emoji to the front of the recently used ones, which are
 * kept in preferences.
 */
public class EmojiView extends FrameLayout {

    public interface EventListener {
        void onEmojiSelected(String emoji_code);

        void onBackspace();
    }

    /**
     * Preferences file and key under which the recent codes are saved, joined by commas.
     */
    private static final String PREFS_NAME = "emojicon";
    private static final String PREF_RECENT = "recent_emojis";
    /**
     * On each add, entries past the 40th are dropped from the end.
     */
    private static final int MAX_RECENT = 40;
    private static final int PAGE_RECENT = 0;

    /**
     * Indexes here match TAB_ICONS and the pager positions; index 0 must stay the recent page,
     * since PAGE_RECENT is 0.
     */
    private static final int[] PAGES = { R.array.emoji_recent, R.array.emoji_faces,
            R.array.emoji_nature, R.array.emoji_objects, R.array.emoji_places,
            R.array.emoji_symbols };
    private static final int[] TAB_ICONS = { R.drawable.ic_emoji_recent_light,
            R.drawable.ic_emoji_people_light, R.drawable.ic_emoji_nature_light,
            R.drawable.ic_emoji_objects_light, R.drawable.ic_emoji_places_light,
            R.drawable.ic_emoji_symbols_light };

    private EventListener mEventListener;
    /**
     * Shared by reference with the recent page's adapter, so changes show after
     * notifyDataSetChanged.
     */
    private final List<String> mRecent = new ArrayList<String>();
    private EmojiAdapter mRecentAdapter;
    private View mNoRecent;
    private ImageButton[] mTabs;

    public EmojiView(Context context) {
        super(context);
        init();
    }

    public EmojiView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EmojiView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setEventListener(EventListener eventListener) {
        mEventListener = eventListener;
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Attached to this view, so the findViewById calls below find pager, tabs and back_space.
        inflater.inflate(R.layout.emoji_layout, this, true);
        // Loaded before the adapter is set, so the recent page and the choice of starting page
        // both see the saved list.
        loadRecent();

        final ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new EmojiPagerAdapter());

        LinearLayout tabs = (LinearLayout) findViewById(R.id.tabs);
        mTabs = new ImageButton[PAGES.length];
        for (int i = 0; i < PAGES.length; i++) {
            // Final copy of i for the click listener.
            final int page = i;
            ImageButton tab = new ImageButton(getContext());
            tab.setImageResource(TAB_ICONS[i]);
            tab.setBackgroundResource(R.drawable.tab_btn_bg);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(page);
                }
            });
            // Zero width with weight 1 gives all tabs the same width.
            tabs.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            mTabs[i] = tab;
        }
        // Keeps the highlight on the shown page after swipes, and after tab clicks too, since
        // those go through setCurrentItem.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });

        findViewById(R.id.back_space).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEventListener != null) {
                    mEventListener.onBackspace();
                }
            }
        });

        // with nothing used yet the picker opens on the faces
        int first = mRecent.isEmpty() ? PAGE_RECENT + 1 : PAGE_RECENT;
        pager.setCurrentItem(first);
        // Called directly as well, so the highlight is right even when no page change is reported
        // for the first page.
        selectTab(first);
    }

    private void selectTab(int position) {
        for (int i = 0; i < mTabs.length; i++) {
            mTabs[i].setSelected(i == position);
        }
    }

    private SharedPreferences preferences() {
        return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The saved list, or R.array.emoji_recent before anything has been picked. */
    private void loadRecent() {
        // Cleared first so that loading again cannot duplicate entries.
        mRecent.clear();
        String saved = preferences().getString(PREF_RECENT, null);
        // A missing key means nothing was ever saved, so the default list comes from resources; an
        // empty saved string leaves the list empty instead of adding the single empty code that
        // split would give.
        if (saved == null) {
            mRecent.addAll(Arrays.asList(getResources().getStringArray(R.array.emoji_recent)));
        } else if (saved.length() > 0) {
            mRecent.addAll(Arrays.asList(saved.split(",")));
        }
    }

    private void addRecent(String code) {
        // Removing first moves a repeat to the front instead of listing it twice; for example, [a,
        // b, c] plus b gives [b, a, c].
        mRecent.remove(code);
        mRecent.add(0, code);
        while (mRecent.size() > MAX_RECENT) {
            mRecent.remove(mRecent.size() - 1);
        }
        // apply writes in the background; the codes are joined with commas to match the split in
        // loadRecent.
        preferences().edit().putString(PREF_RECENT, TextUtils.join(",", mRecent)).apply();
        // Null while the pager has dropped the recent page; the list still changes, and a
        // recreated page reads it.
        if (mRecentAdapter != null) {
            mRecentAdapter.notifyDataSetChanged();
        }
        if (mNoRecent != null) {
            mNoRecent.setVisibility(GONE);
        }
    }

    private void onEmojiClicked(String code) {
        if (mEventListener != null) {
            // "1f1ea_1f1f8" is two code points; a keycap's "0023" needs U+20E3 after it
            for (String codePoint : code.split("_")) {
                mEventListener.onEmojiSelected(codePoint);
                // Only single code point codes get the keycap; "0023" sends "0023" and then
                // "20e3", while "1f600" sends itself only.
                if (code.indexOf('_') < 0
                        && EmojiconHandler.isKeycapBase(Integer.parseInt(codePoint, 16))) {
                    mEventListener.onEmojiSelected("20e3");
                }
            }
        }
        // Recorded even when no listener is set.
        addRecent(code);
    }

    private class EmojiPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return PAGES.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View page;
            final EmojiAdapter adapter;
            if (position == PAGE_RECENT) {
                page = inflater.inflate(R.layout.emoji_recent, container, false);
                // The recent page uses mRecent itself, not a copy, so addRecent changes show
                // there.
                adapter = new EmojiAdapter(mRecent);
                mRecentAdapter = adapter;
                mNoRecent = page.findViewById(R.id.no_recent);
                // The no_recent notice shows only while the list is empty; addRecent hides it.
                mNoRecent.setVisibility(mRecent.isEmpty() ? VISIBLE : GONE);
            } else {
                page = inflater.inflate(R.layout.emoji_gridview, container, false);
                // The other pages get a fixed list that is read fresh each time the page is
                // created.
                adapter = new EmojiAdapter(
                        Arrays.asList(getResources().getStringArray(PAGES[position])));
            }
            GridView grid = (GridView) page.findViewById(R.id.gridview);
            grid.setAdapter(adapter);
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Here position is the grid cell, which shadows the page position.
                    onEmojiClicked(adapter.getItem(position));
                }
            });
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            if (position == PAGE_RECENT) {
                // Dropping the references keeps addRecent from updating a page the pager has
                // removed.
                mRecentAdapter = null;
                mNoRecent = null;
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    private class EmojiAdapter extends BaseAdapter {
        private final List<String> mCodes;

        EmojiAdapter(List<String> codes) {
            mCodes = codes;
        }

        @Override
        public int getCount() {
            return mCodes.size();
        }

        @Override
        public String getItem(int position) {
            return mCodes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells are reused, and only their image is replaced.
            View cell = convertView;
            if (cell == null) {
                cell = LayoutInflater.from(getContext()).inflate(R.layout.emoji_cell, parent, false);
            }
            ImageView image = (ImageView) cell.findViewById(R.id.imageView);
            image.setImageResource(EmojiconHandler.getEmojiResource(getItem(position)));
            return cell;
        }
    }
}
