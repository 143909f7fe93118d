/*
 * Builds the About screen: it inflates the layout, fills in fixed text and attaches click
 * listeners, all in one pass inside onCreateView. Each link view opens a URL or e-mail address
 * held in a string resource, through Util. The author line uses the current calendar year. The
 * version and build lines come from Util queries made at view creation. The listeners read
 * getActivity() when they are clicked, not when they are created, so they always use the activity
 * attached at that moment.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.util.Calendar;

//--------------------------------------------------------------------------------------------------
// Displays application and developer information
//
//--------------------------------------------------------------------------------------------------
public class AboutFragment extends Fragment
{
	// Views
	private ImageView mImageViewFacebook = null;
	private ImageView mImageViewInstagram = null;

	private TextView mTextViewAuthorValue = null;
	private TextView mTextViewWebsiteValue = null;
	private TextView mTextViewBlogValue = null;
	private TextView mTextViewUserGuideValue = null;
	private TextView mTextViewUserSupportValue = null;
	private TextView mTextViewForumValue = null;
	private TextView mTextViewPrivacyPolicyValue = null;
	private TextView mTextViewEmailValue = null;

	/**
	 * Root of the inflated layout, kept after onCreateView and returned as the fragment's view.
	 */
	private View mView = null;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		// Create view
		mView = inflater.inflate(R.layout.fragment_about, container, false);

		mImageViewFacebook = mView.findViewById(R.id.imageViewFacebook);
		// Every link listener follows the same pattern: at click time it reads a string resource
		// and passes it to Util with 0 as the last argument.
		mImageViewFacebook.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Open Facebook website in internet browser
				Util.openInternetBrowser(getActivity(), getActivity().getString(R.string.other_facebook_website), 0);
			}
		});

		mImageViewInstagram = mView.findViewById(R.id.imageViewInstagram);
		mImageViewInstagram.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Open Instagram website in internet browser
				Util.openInternetBrowser(getActivity(), getActivity().getString(R.string.other_instagram_website), 0);
			}
		});

		mTextViewAuthorValue = mView.findViewById(R.id.textViewAuthorValue);
		// The other_author format string takes the company name first and the current year second,
		// as an int, so its placeholders must accept them in that order.
		mTextViewAuthorValue.setText(String.format(getString(R.string.other_author), getString(R.string.other_company_name), Calendar.getInstance().get(Calendar.YEAR)));

		mTextViewWebsiteValue = mView.findViewById(R.id.textViewWebsiteValue);
		mTextViewWebsiteValue.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Open web site in internet browser
				Util.openInternetBrowser(getActivity(), getActivity().getString(R.string.other_website), 0);
			}
		});

		mTextViewBlogValue = mView.findViewById(R.id.textViewBlogValue);
		mTextViewBlogValue.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Open blog website in internet browser
				Util.openInternetBrowser(getActivity(), getActivity().getString(R.string.other_blog_website), 0);
			}
		});

		mTextViewUserGuideValue = mView.findViewById(R.id.textViewUserGuideValue);
		mTextViewUserGuideValue.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Open user guide website in internet browser
				Util.openInternetBrowser(getActivity(), getActivity().getString(R.string.other_user_guide_website), 0);
			}
		});

		mTextViewUserSupportValue = mView.findViewById(R.id.textViewUserSupportValue);
		mTextViewUserSupportValue.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Open user support website in internet browser
				Util.openInternetBrowser(getActivity(), getActivity().getString(R.string.other_user_support_website), 0);
			}
		});

		mTextViewForumValue= mView.findViewById(R.id.textViewForumValue);
		mTextViewForumValue.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Open forum website in internet browser
				Util.openInternetBrowser(getActivity(), getActivity().getString(R.string.other_forum_website), 0);
			}
		});

		mTextViewPrivacyPolicyValue = mView.findViewById(R.id.textViewPrivacyPolicyValue);
		mTextViewPrivacyPolicyValue.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Open privacy policy website in internet browser
				Util.openInternetBrowser(getActivity(), getActivity().getString(R.string.other_privacy_policy_website), 0);
			}
		});

		mTextViewEmailValue = mView.findViewById(R.id.textViewEmailValue);
		// This is the only link that goes to Util.openEmailApplication instead of the browser
		// helper; the resource holds the contact address.
		mTextViewEmailValue.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Open email application with contact address
				Util.openEmailApplication(getActivity(), getActivity().getString(R.string.other_contact_email), 0);
			}
		});

		// The version name is shown exactly as Util returns it, with no check for a missing value.
		TextView textViewVersionValue = mView.findViewById(R.id.textViewVersionValue);
		textViewVersionValue.setText(Util.getVersionName(getActivity()));

		TextView textViewBuildNumberValue = mView.findViewById(R.id.textViewBuildNumberValue);
		String buildTime = Util.getBuildTime(getActivity());
		int versionCode = Util.getVersionCode(getActivity());
		// Any version code of -1 or lower is treated as unavailable. For example, code 42 with
		// build time T shows "42 (T)", and code 42 with an empty build time shows just "42".
		if (versionCode > -1)
			textViewBuildNumberValue.setText(versionCode + (!buildTime.equals("") ? " (" + buildTime + ")" : ""));
		else
			textViewBuildNumberValue.setText(getActivity().getString(R.string.other_not_available));

		return mView;
	}
}
