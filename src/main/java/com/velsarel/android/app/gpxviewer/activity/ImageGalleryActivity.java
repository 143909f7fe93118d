/*
 * Shows the links passed in the starting intent as a swipeable pager of ImageGalleryFragment
 * pages, with a one-based counter and, when a link's metadata has exactly six parts, Flickr
 * attribution whose author and title open links in a browser. onCreate reads the extras into
 * mLinks and mLinksMetadata, which both the activity and its inner adapter read. The adapter turns
 * each position into fragment arguments, and the pager's page listener calls selectPage to refresh
 * the header views and mCurrentLink. Back presses finish the activity, and an instance recreated
 * from saved state finishes itself at the end of onCreate.
 */
package com.velsarel.android.app.gpxviewer.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velsarel.android.app.gpxviewer.MainApplication;
import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.enumeration.AppTheme;
import com.velsarel.android.app.gpxviewer.fragment.ImageGalleryFragment;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.util.ArrayList;

import androidx.activity.OnBackPressedCallback;

/**
 * Activity for showing images.
 */
public class ImageGalleryActivity extends AppCompatActivity
{

    /**
     * Starting activity with intent, this defines the extras needed.
     */
    public static final String EXTRA_LINKS_ARRAY = "EXTRA_LINKS_ARRAY";
    /**
     * Each metadata entry pairs with the link at the same position; to show attribution it must
     * hold exactly six newline-separated parts, of which the first four are author, author link,
     * title and title link.
     */
    public static final String EXTRA_LINKS_METADATA_ARRAY = "EXTRA_LINKS_METADATA_ARRAY";
    /**
     * Zero-based position of the page to open first; when the extra is absent it reads as -1.
     */
    public static final String EXTRA_SHOW_LINK = "EXTRA_SHOW_LINK";
    /**
     * Passed unchanged to every page fragment as ARG_TRACKS_FILE_PATH, and stays null when the
     * extra is absent.
     */
    public static final String EXTRA_TRACKS_FILE_PATH = "EXTRA_TRACKS_FILE_PATH";


    /**
     * Root layout, which is given window insets only on API level 35 and above.
     */
    private RelativeLayout mRelativeLayoutImageGallery = null;

    /**
     * Views for order and for flickr attribution info.
     */
    private TextView mTextViewImageOrder = null;
    private ImageView mImageViewFlickrLogo = null;
    private TextView mTextViewFlickrCopyright = null;
    private TextView mTextViewFlickrPhotoAuthor = null;
    private TextView mTextViewFlickrPhotoTitle = null;

    private ViewPager mPager = null;
    private CustomPagerAdapter mAdapter = null;

    private String mTracksFilePath = null;
    /**
     * Links and their info to show.
     */
    private ArrayList<String> mLinks = new ArrayList<>();
    private ArrayList<String> mLinksMetadata = new ArrayList<>();
    /**
     * Zero-based index of the page shown; selectPage updates it only for indexes inside mLinks,
     * and it stays -1 until a page is chosen.
     */
    private int mCurrentLink = -1;

    /**
     * Back pressed handler, closing this.
     */
    private OnBackPressedCallback backPressedHandler = new OnBackPressedCallback(true)
    {
        @Override
        public void handleOnBackPressed()
        {
            // Finishing here takes the place of the default back handling, so back always closes
            // the gallery.
            ImageGalleryActivity.this.finish();
        }
    };


    @Override
    public void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);

        MainApplication.setLanguage(this, base);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // The language setting is applied both on attach and again on every configuration change
        // delivered here.
        MainApplication.setLanguage(this, getBaseContext());
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // set the theme from settings
        setTheme(AppSettings.getInstance().getThemeId(AppTheme.APP_BASE));

        // set the content view
        setContentView(R.layout.activity_image_gallery);

        // Registered with this activity as lifecycle owner, so the callback is active only while
        // the activity is at least started.
        getOnBackPressedDispatcher().addCallback(this, backPressedHandler);

        // get args from extras
        Intent intent = getIntent();
        mTracksFilePath = intent.getStringExtra(EXTRA_TRACKS_FILE_PATH);
        // Missing extras give null lists, which are replaced with empty ones below, so the size
        // and get calls in selectPage and the adapter never meet null.
        mLinks = intent.getStringArrayListExtra(EXTRA_LINKS_ARRAY);
        mLinksMetadata = intent.getStringArrayListExtra(EXTRA_LINKS_METADATA_ARRAY);
        mCurrentLink = intent.getIntExtra(EXTRA_SHOW_LINK, -1);
        if(mLinks == null)
            mLinks = new ArrayList<>();
        if(mLinksMetadata == null)
            mLinksMetadata = new ArrayList<>();

        mRelativeLayoutImageGallery = findViewById(R.id.relativeLayoutImageGallery);

        mPager = findViewById(R.id.viewPagerImage);

        mImageViewFlickrLogo = findViewById(R.id.imageViewFlickrLogo);
        mTextViewFlickrCopyright = findViewById(R.id.textViewFlickrCopyright);
        mTextViewImageOrder = findViewById(R.id.textViewImageOrder);
        mTextViewFlickrPhotoAuthor = findViewById(R.id.textViewFlickrPhotoAuthor);
        mTextViewFlickrPhotoTitle = findViewById(R.id.textViewFlickrPhotoTitle);

        // Insets are applied only on API 35 and above, and only if the layout contains the view.
        if ((mRelativeLayoutImageGallery != null) && ((Build.VERSION.SDK_INT >= 35)))
            Util.setWindowInsets(mRelativeLayoutImageGallery);
        
        // The page listener is attached before the adapter is set, so every page selection from
        // here on reaches selectPage.
        mAdapter = new CustomPagerAdapter(getSupportFragmentManager());
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                selectPage(position);
            }
        });
        mPager.setAdapter(mAdapter);

        // select the chosen page
        if(mCurrentLink > 0)
        {
            // A positive start index is handed to the pager, and its page listener fills the
            // header views through selectPage.
            mPager.setCurrentItem(mCurrentLink);
        }
        else if ((mCurrentLink > 0) && (mCurrentLink < mLinks.size()))
        {
            mPager.setCurrentItem(mCurrentLink);
        }
        else
        {
            // For a start index of 0 or the -1 default, the first page's header is filled
            // directly; with an empty list selectPage returns at once and the counter keeps its
            // layout text.
            selectPage(0);
        }

        // A recreated instance closes right after setup, so the gallery is never shown again from
        // saved state.
        if (savedInstanceState != null)
        {
            // activity is being recreated, close it
            finish();
        }
    }


    @Override
    public void onPause()
    {
        super.onPause();

        // App state is saved whenever the gallery leaves the foreground.
        AppState.getInstance().saveState();
    }


    @Override
    public void onResume()
    {
        super.onResume();

        // Makes the pager recheck the adapter on every return to the foreground.
        mAdapter.notifyDataSetChanged();
    }


    /**
     * Selects an image at specific index.
     *
     * @param index Image index
     */
    private void selectPage(int index)
    {
        if ((index < 0) || (index >= mLinks.size()))
            return;

        // The counter is one-based: index 2 with ten links shows 3/10.
        mCurrentLink = index;

        String linkMetadata = "";
        // Metadata is optional per link: when the metadata list is shorter, the remaining links
        // get an empty string.
        if (mCurrentLink < mLinksMetadata.size())
            linkMetadata = mLinksMetadata.get(mCurrentLink);

        // update the index text
        mTextViewImageOrder.setText((mCurrentLink + 1) + "/" + mLinks.size());

        // update image metadata

        String[] metadataSplit = linkMetadata.split("\n");
        // Attribution needs exactly six parts, and split drops trailing empty strings, so
        // "A\nu1\nT\nu2\n\n" gives four parts and hides it; with "A\nu1\nT\nu2\nx\ny" author A
        // opens u1 and title T opens u2, while parts 4 and 5 are not used here.
        if (linkMetadata.equals("") || metadataSplit.length != 6)
        {
            // flickr photo metadata not available
            mImageViewFlickrLogo.setVisibility(View.GONE);
            mTextViewFlickrCopyright.setVisibility(View.GONE);
            // The texts are cleared, but the author and title views stay visible and keep any
            // click listeners set for an earlier page.
            mTextViewFlickrPhotoAuthor.setText("");
            mTextViewFlickrPhotoTitle.setText("");
        }
        else
        {
            mImageViewFlickrLogo.setVisibility(View.VISIBLE);
            mTextViewFlickrCopyright.setText(getString(R.string.other_flickr_attribution));
            mTextViewFlickrCopyright.setVisibility(View.VISIBLE);

            mTextViewFlickrPhotoAuthor.setText(metadataSplit[0]);
            // The listener captures this page's split parts, so each selectPage call replaces it
            // with one bound to the new page.
            mTextViewFlickrPhotoAuthor.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Util.openInternetBrowser(ImageGalleryActivity.this, metadataSplit[1], 0);
                }
            });

            mTextViewFlickrPhotoTitle.setText(metadataSplit[2]);
            mTextViewFlickrPhotoTitle.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Util.openInternetBrowser(ImageGalleryActivity.this, metadataSplit[3], 0);
                }
            });
        }
    }


    /**
     * Fragment pager adapter that creates one ImageGalleryFragment per link from the activity's
     * lists.
     */
    private class CustomPagerAdapter extends FragmentStatePagerAdapter
    {
        /**
         * Count seen on the previous getCount call; the starting value of -1 makes the first call
         * differ.
         */
        private int lastCount = -1;


        private CustomPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }


        @Override
        public int getCount()
        {
            int newCount = ImageGalleryActivity.this.mLinks.size();

            // When the link count changes and the fragment manager check passes, the new count is
            // stored before notifyDataSetChanged, so a nested getCount call finds no change and
            // does not notify again.
            if ((newCount != this.lastCount) && (ImageGalleryActivity.this.getSupportFragmentManager() != null) && (!ImageGalleryActivity.this.getSupportFragmentManager().isDestroyed()))
            {
                this.lastCount = newCount;
                notifyDataSetChanged();
            }

            return newCount;
        }


        @Override
        public Fragment getItem(int position)
        {
            String link = "";
            String linkMetadata = "";
            // Positions beyond either list give empty strings rather than an exception.
            if (position < ImageGalleryActivity.this.mLinks.size())
                link = ImageGalleryActivity.this.mLinks.get(position);
            if (position < ImageGalleryActivity.this.mLinksMetadata.size())
                linkMetadata = ImageGalleryActivity.this.mLinksMetadata.get(position);

            // The fragment receives its link, metadata and tracks file path only through these
            // argument keys.
            Bundle args = new Bundle();
            args.putString("ARG_CURRENT_LINK", link);
            args.putString("ARG_METADATA", linkMetadata);
            args.putString("ARG_TRACKS_FILE_PATH", ImageGalleryActivity.this.mTracksFilePath);

            Fragment page = new ImageGalleryFragment();
            page.setArguments(args);
            return page;
        }
    }

}
