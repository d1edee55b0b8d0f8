/*
 * A web fragment for the remote page appProgram.php, with JavaScript and scrollbars on and zoom
 * controls off; the navigation buttons stay visible by default.
 */
package de.solbelix.app;

public class ProgramFragment extends WebFragment
{
	@Override
	public FragmentID GetFragmentID() { return FragmentID.PROGRAM; }
	@Override
	protected int GetWebViewID() { return R.id.webview; }
    @Override
    protected String GetInitURL() { return MakeRemoteURL("appProgram.php"); }
	@Override
	protected boolean EnableJavascript() { return true; }
	@Override
	protected boolean EnableZoom() { return false; }
	@Override
    protected boolean EnableScrollbars() { return true; }
}
