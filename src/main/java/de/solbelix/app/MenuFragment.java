/*
 * A web fragment for the remote page appMenu.php, with JavaScript and scrollbars on and zoom
 * controls off; the navigation buttons stay visible by default.
 */
package de.solbelix.app;

public class MenuFragment extends WebFragment
{
	@Override
	public FragmentID GetFragmentID() { return FragmentID.MENU; }
	@Override
	protected int GetWebViewID() { return R.id.webview; }
    @Override
    protected String GetInitURL() { return MakeRemoteURL("appMenu.php"); }
	@Override
	protected boolean EnableJavascript() { return true; }
	@Override
	protected boolean EnableZoom() { return false; }
	@Override
    protected boolean EnableScrollbars() { return true; }
}
