/*
 * The fallback fragment that WebFragment opens on a page load error. It shows noweb.html from
 * MakeLocalURL, with JavaScript, zoom controls and scrollbars all off.
 */
package de.solbelix.app;

public class NoInternetFragment extends WebFragment
{
	@Override
	public FragmentID GetFragmentID() { return FragmentID.NOWEB; }
	@Override
	protected int GetWebViewID() { return R.id.webview; }
    @Override
    protected String GetInitURL() { return MakeLocalURL("noweb.html"); }
	@Override
	protected boolean EnableJavascript() { return false; }
	@Override
	protected boolean EnableZoom() { return false; }
	@Override
    protected boolean EnableScrollbars() { return false; }
}
