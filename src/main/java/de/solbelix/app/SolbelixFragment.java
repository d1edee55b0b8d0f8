/*
 * Web screen registered as WEB that opens the site's start page with JavaScript, zoom and
 * scrollbars on and the navigation buttons hidden.
 */
package de.solbelix.app;

public class SolbelixFragment extends WebFragment
{
	@Override
	public FragmentID GetFragmentID() { return FragmentID.WEB; }
	@Override
	protected int GetWebViewID() { return R.id.webview; }
    @Override
    protected String GetInitURL() { return "https://www.eventapp.example"; }
	@Override
	protected boolean EnableJavascript() { return true; }
	@Override
	protected boolean EnableZoom() { return true; }
	@Override
    protected boolean EnableScrollbars() { return true; }
	@Override
	protected boolean ShowNavButtons() { return false; }
}
