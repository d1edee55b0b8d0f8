/*
 * Web screen registered as ERROR that loads the remote login-error page with JavaScript on and
 * zoom and scrollbars off.
 */
package de.solbelix.app;

public class ErrorFragment extends WebFragment
{
	@Override
	public FragmentID GetFragmentID() { return FragmentID.ERROR; }
	@Override
	protected int GetWebViewID() { return R.id.webview; }
    @Override
    protected String GetInitURL() { return MakeRemoteURL("appLoginError.php"); }
	@Override
	protected boolean EnableJavascript() { return true; }
	@Override
	protected boolean EnableZoom() { return false; }
	@Override
    protected boolean EnableScrollbars() { return false; }
}
