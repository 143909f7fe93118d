/*
 * Provides the shared header and paging for info screens that step through items identified by
 * GlobalTracksFilesIndex: prev and next arrows, a title dimmed for items hidden in the map, and a
 * one-based counter. Subclasses supply the data through the abstract methods: the item count, the
 * mapping between pager positions and indexes, the neighbour and end items, and one fragment per
 * position. A subclass must call setUp after setting its content view. From then on, every page
 * change and arrow tap goes through the pager into selectPage, which updates the header and
 * finally calls setCurrent. The inner adapter takes its size from the activity's getCount.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.model.GlobalTracksFilesIndex;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Util;

import unnamed.IndexedKeyBuilder;
import androidx.viewpager.widget.ViewPager.SimpleOnPageChangeListener;

/**
 * Base activity for being extended by all info activities.
 */
public abstract class InfoBaseActivity extends AppCompatActivity
{

    /**
     * Argument keys.
     */
    public static final String ARG_INDEX = "ARG_INDEX";
    public static final String ARG_FRAGMENT_POSITION = "ARG_FRAGMENT_POSITION";

    /**
     * Pagers.
     */
    protected ViewPager mPager = null;
    /**
     * Created in setUp; onResume uses it, so setUp must run before the first onResume.
     */
    protected CustomPagerAdapter mAdapter = null;


    /**
     * Required abstract methods.
     */
    public abstract String getTitle(GlobalTracksFilesIndex index);
    /**
     * getVisible sets the title's alpha through setTitle, and setColorBottomDivider is called on
     * each page selection to style the divider for that item.
     */
    public abstract boolean getVisible(GlobalTracksFilesIndex index);
    public abstract String getNothingToShowText();
    public abstract void setColorBottomDivider(GlobalTracksFilesIndex index);
    /**
     * Called by the adapter whenever the pager needs a page fragment for a position.
     */
    public abstract Fragment getNewFragment(int position);

    /**
     * getCount drives both the adapter size and the counter text; a count of 0 switches the header
     * to the nothing-to-show state.
     */
    public abstract int getCount();
    /**
     * A null from getPrev or getNext makes the matching arrow tap do nothing.
     */
    public abstract GlobalTracksFilesIndex getPrev();
    public abstract GlobalTracksFilesIndex getNext();
    public abstract GlobalTracksFilesIndex getFirst();
    public abstract GlobalTracksFilesIndex getLast();
    public abstract GlobalTracksFilesIndex getCurrent();

    /**
     * getPosition and getIndex must map pager positions and indexes onto each other; the arrow
     * handlers ignore any position outside 0 to getCount() - 1.
     */
    public abstract int getPosition(GlobalTracksFilesIndex index);
    public abstract GlobalTracksFilesIndex getIndex(int position);

    /**
     * Called last in selectPage, after the header already shows the new item.
     */
    public abstract void setCurrent(GlobalTracksFilesIndex index);


    /**
     * Buttons for navigation to prev/next info page, as well as a Textview for title.
     */
    private ImageView mImageViewPrev = null;
    private ImageView mImageViewNext = null;
    private TextView mTextViewTitle = null;
    private TextView mTextViewOrder = null;
    /**
     * Divider below the header, available to subclasses.
     */
    protected ImageView mImageViewHeaderBottomDivider = null;


    /**
     * Checks whether any data to show exist.
     * If no data exist, prev/next buttons are disabled and the no data text is shown.
     * @return True if nothing to show exists
     */
    private boolean checkNothingToShow()
    {
        // Nothing is shown when no tracks files are loaded, even if the subclass reports items, or
        // when the subclass count is 0.
        int count = getCount();
        boolean nothingToShow = ((AppState.getInstance().getAllTracksFiles().mTracksFiles.size() == 0) || (count == 0));

        if (nothingToShow)
        {
            // Both arrows keep their drawables but get the disabled tint and stop responding, and
            // the counter reads 0/0.
            mImageViewPrev.setImageDrawable(getDrawable(2131230852));
            mImageViewPrev.setColorFilter(AppSettings.getInstance().getColor(R.attr.info_arrow_disabled));
            mImageViewPrev.setEnabled(false);
            mImageViewNext.setImageDrawable(getDrawable(2131230853));
            mImageViewNext.setColorFilter(AppSettings.getInstance().getColor(R.attr.info_arrow_disabled));
            mImageViewNext.setEnabled(false);
            mTextViewTitle.setText(getNothingToShowText());
            // Alpha is reset to full because setTitle may have dimmed the title for a hidden item.
            mTextViewTitle.setAlpha(1.0f);
            mTextViewOrder.setText("0/0");
        }

        return nothingToShow;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Window mode is reapplied on every resume, before the adapter refresh.
        Util.setWindowMode(this);

        mAdapter.notifyDataSetChanged();
    }


    @Override
    public void onPause()
    {
        super.onPause();

        // App state is saved whenever the info screen leaves the foreground.
        AppState.getInstance().saveState();
    }


    /**
     * Sets up the specific page properly with title, navigation etc.
     * @param index Active page index
     */
    public void selectPage(GlobalTracksFilesIndex index)
    {
        // check whether anything exists to show, and update UI wrt this
        if (checkNothingToShow())
            return;

        // Reached only when there is something to show; a null index still exits before the header
        // is touched.
        int itemsCount = getCount();
        if ((index == null) || (itemsCount <= 0))
            return;


        // update ui - title, prev/next buttons etc.
        setTitle(getTitle(index), getVisible(index));
        // The counter is one-based: position 0 of 5 items shows 1/5.
        mTextViewOrder.setText((getPosition(index) + 1) + "/" + itemsCount);

        // The prev arrow is disabled only on the first item and the next arrow only on the last,
        // so a single item disables both.
        if (index.equals(getFirst()))
        {
            mImageViewPrev.setImageDrawable(getDrawable(2131230852));
            mImageViewPrev.setColorFilter(AppSettings.getInstance().getColor(R.attr.info_arrow_disabled));
            mImageViewPrev.setEnabled(false);
        }
        else
        {
            mImageViewPrev.setImageDrawable(getDrawable(2131230852));
            mImageViewPrev.setColorFilter(AppSettings.getInstance().getColor(R.attr.info_arrow));
            mImageViewPrev.setEnabled(true);
        }

        if (index.equals(getLast()))
        {
            mImageViewNext.setImageDrawable(getDrawable(2131230853));
            mImageViewNext.setColorFilter(AppSettings.getInstance().getColor(R.attr.info_arrow_disabled));
            mImageViewNext.setEnabled(false);
        }
        else
        {
            mImageViewNext.setImageDrawable(getDrawable(2131230853));
            mImageViewNext.setColorFilter(AppSettings.getInstance().getColor(R.attr.info_arrow));
            mImageViewNext.setEnabled(true);
        }

        setColorBottomDivider(index);

        // The subclass learns of the new current item only after the whole header has been updated
        // for it.
        setCurrent(index);
    }


    /**
     * Sets title with an info whether it is visible in map or not.
     * @param title Page title
     * @param visible Whether the selected page is visible in a map or not
     */
    public void setTitle(String title, boolean visible)
    {
        mTextViewTitle.setText(title);
        // Items not visible in the map get a dimmed title at 60% opacity.
        mTextViewTitle.setAlpha(visible ? 1.0f : 0.6f);
    }


    /**
     * Sets up info activities - buttons and pagers.
     */
    public void setUp()
    {
        // Views are looked up here, so setUp must run after the subclass sets its content view and
        // before selectPage or any arrow tap.
        mImageViewPrev = findViewById(R.id.imageViewPrev);
        mImageViewNext = findViewById(R.id.imageViewNext);
        mTextViewTitle = findViewById(R.id.textViewTitle);
        mTextViewOrder = findViewById(R.id.textViewOrder);
        mImageViewHeaderBottomDivider = findViewById(R.id.imageViewHeaderBottomDivider);

        mAdapter = new CustomPagerAdapter(getSupportFragmentManager());
        mPager = findViewById(R.id.infoPager);
        // Every page change, from a swipe or from the arrows below, maps the position to an index
        // with getIndex and reruns selectPage.
        mPager.addOnPageChangeListener(new SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                selectPage(getIndex(position));
            }
        });
        mPager.setAdapter(mAdapter);

        // set up click listeners for prev/next buttons
        IndexedKeyBuilder.applyRipple(mImageViewPrev);
        mImageViewPrev.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A tap moves one item back; a null neighbour or a position outside the adapter
                // range is ignored.
                GlobalTracksFilesIndex prevPage = getPrev();
                if (prevPage != null)
                {
                    int pageIndex = getPosition(prevPage);
                    if ((pageIndex >= 0) && (pageIndex < getCount()))
                    {
                        mPager.setCurrentItem(pageIndex);
                    }
                }
            }
        });

        mImageViewPrev.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                // A long press jumps to the first item; returning true consumes the event, so the
                // tap listener does not also fire.
                GlobalTracksFilesIndex prevPage = getFirst();
                if (prevPage != null)
                {
                    int pageIndex = getPosition(prevPage);
                    if ((pageIndex >= 0) && (pageIndex < getCount()))
                    {
                        mPager.setCurrentItem(pageIndex);
                    }
                }

                return true;
            }
        });

        IndexedKeyBuilder.applyRipple(mImageViewNext);
        mImageViewNext.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A tap moves one item forward, with the same checks as the prev arrow.
                GlobalTracksFilesIndex nextPage = getNext();
                if (nextPage != null)
                {
                    int pageIndex = getPosition(nextPage);
                    if ((pageIndex >= 0) && (pageIndex < getCount()))
                    {
                        mPager.setCurrentItem(pageIndex);
                    }
                }

            }
        });

        mImageViewNext.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                // A long press jumps to the last item and, like the prev arrow, consumes the
                // event.
                GlobalTracksFilesIndex nextPage = getLast();
                if (nextPage != null)
                {
                    int pageIndex = getPosition(nextPage);
                    if ((pageIndex >= 0) && (pageIndex < getCount()))
                    {
                        mPager.setCurrentItem(pageIndex);
                    }
                }

                return true;
            }
        });
    }


    /**
     * Fragment pager adapter whose pages and count come from the activity's abstract methods.
     */
    protected class CustomPagerAdapter extends FragmentPagerAdapter
    {
        private int lastCount = -1;


        public CustomPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // getParentFragmentManager throws IllegalStateException for a fragment not attached to
            // a manager; fm then stays null and the superclass removal is used.
            FragmentManager fm = null;

            try
            {
                fm = ((Fragment)object).getParentFragmentManager();
            }
            catch (IllegalStateException e)
            {
                // fragment has no manager, fall back to the default removal below
            }

            if (fm != null)
            {
                try
                {
                    // Builds a transaction on that manager for the page fragment; any
                    // IllegalStateException raised here also falls back to the superclass removal.
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.remove((Fragment) object);
                    transaction.commit();
                }
                catch (IllegalStateException e)
                {
                    super.destroyItem(container, position, object);
                }
            }
            else
            {
                super.destroyItem(container, position, object);
            }
        }


        @Override
        public int getCount()
        {
            // When the count changes and the fragment manager check passes, lastCount is updated
            // before notifyDataSetChanged, so the nested getCount call finds no change and stops.
            int newCount = InfoBaseActivity.this.getCount();

            if ((newCount != this.lastCount) && (InfoBaseActivity.this.getSupportFragmentManager() != null) && (!InfoBaseActivity.this.getSupportFragmentManager().isDestroyed()))
            {
                this.lastCount = newCount;
                notifyDataSetChanged();
            }

            return newCount;
        }


        @Override
        public Fragment getItem(int position)
        {
            // A new fragment is requested from the subclass each time the pager needs one.
            return getNewFragment(position);
        }
    }

}
