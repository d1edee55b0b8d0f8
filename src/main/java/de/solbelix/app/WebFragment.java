/*
 * The base of the fragments that each show one web page. Subclasses only answer which view, start
 * URL and settings to use. onCreateView applies these answers, wires the back and forward buttons
 * to the page history, and loads either an overriding start URL or the subclass's own. The
 * WebViewClient turns links that name a fragment into navigation to that fragment. It also shows
 * the progress bar while a page loads, copies the page title to the activity, and falls back to
 * the no-internet fragment on load errors.
 */
package de.solbelix.app;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

abstract class WebFragment extends BaseFragment
{
	protected abstract int GetWebViewID();
	protected abstract String GetInitURL();
	protected abstract boolean EnableJavascript();
	protected abstract boolean EnableZoom();
	protected abstract boolean EnableScrollbars();
	protected boolean ShowNavButtons() { return true; }

	/**
	 * Null until onCreateView runs, which is why GetTitle, Reload and OverrideStartURL check it
	 * first.
	 */
	private WebView web_view = null;

	@Override
	protected int GetContentLayout() { return R.layout.fragment_web; }

	@Override
	public String GetTitle()
	{
		return (web_view != null) ? web_view.getTitle() : null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);

		web_view = view.findViewById(GetWebViewID());
		WebSettings settings = web_view.getSettings();
		settings.setJavaScriptEnabled(EnableJavascript());
		settings.setBuiltInZoomControls(EnableZoom());
		web_view.setVerticalScrollBarEnabled(EnableScrollbars());
		web_view.setHorizontalScrollBarEnabled(EnableScrollbars());
		web_view.setWebViewClient(new CommandClient());

		view.findViewById(R.id.nav_buttons).setVisibility(ShowNavButtons() ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.nav_back).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(web_view.canGoBack()) { web_view.goBack(); }
			}
		});
		view.findViewById(R.id.nav_forward).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(web_view.canGoForward()) { web_view.goForward(); }
			}
		});

		// A start URL overridden before the view existed takes the place of GetInitURL here.
		web_view.loadUrl((override_start_url != null) ? override_start_url : GetInitURL());
		return view;
	}

	@Override
	protected void Reload(boolean p_clear)
	{
		if(web_view != null)
		{
			// With p_clear, the WebView's cache is cleared before the reload, so the page is
			// fetched again instead of being served from cache.
			if(p_clear) { web_view.clearCache(true); }
			web_view.reload();
		}
	}

	@Override
	void OverrideStartURL(String url)
	{
		super.OverrideStartURL(url);

		// If the view already exists, the new start URL loads at once instead of waiting for the
		// next onCreateView.
		if((web_view != null) && (override_start_url != null))
		{
			web_view.loadUrl(override_start_url);
		}
	}

	private class CommandClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Marker links leave the web pages and switch to ARFragmentNative. Returning true
			// keeps the WebView from loading them itself.
			if(FragmentID.MARKER.MatchesURL(url))
			{
				((BaseActivity) main_activity).SwitchToActivity(ARFragmentNative.class, false);
				return true;
			}

			BaseFragment frag = GetFragmentByURL(url);
			if(frag == null)
			{
				// Returning false lets the WebView load links that name no fragment as usual.
				return false;
			}

			// A command link may carry the address to open after the command: app.web/http%3A//...
			String command = frag.GetFragmentID().GetURL();
			// Everything after the fragment's own command text is taken as the address. An empty
			// remainder keeps that fragment's current start URL.
			String address = url.substring(url.indexOf(command) + command.length());
			if(address.startsWith("/")) { address = address.substring(1); }
			if(!address.isEmpty()) { frag.OverrideStartURL(address); }

			frag.NavigateHere(1);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			((BaseActivity) main_activity).ShowProgressBar(true, null);
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			((BaseActivity) main_activity).ShowProgressBar(false, null);

			// isVisible keeps a fragment that is not shown from changing the activity's title.
			if(isVisible() && (view.getTitle() != null))
			{
				main_activity.setTitle(view.getTitle());
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			// Any reported load error sends the user to the fallback fragment.
			GetFragmentByID(FragmentID.NOWEB).NavigateHere(1);
		}
	}
}
