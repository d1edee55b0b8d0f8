/*
 * A web fragment for the remote page appMy.php, with JavaScript and scrollbars on and built-in
 * zoom controls off; the navigation buttons stay visible by default.
 */
package de.solbelix.app;

public class MySolbelixFragment extends WebFragment
{
	@Override
	public FragmentID GetFragmentID() { return FragmentID.MYDIGILITY; }
	@Override
	protected int GetWebViewID() { return R.id.webview; }
    @Override
    protected String GetInitURL() { return MakeRemoteURL("appMy.php"); }
	@Override
	protected boolean EnableJavascript() { return true; }
	@Override
	protected boolean EnableZoom() { return false; }
	@Override
    protected boolean EnableScrollbars() { return true; }
}
