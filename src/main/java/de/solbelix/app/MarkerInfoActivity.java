/*
 * Shows the remote info page for one marker. SetMarkerID checks a name and stores it in a static
 * field, and onCreate turns it into the query, so ab_12 loads appMarker.php?ab=12.
 */
package de.solbelix.app;

import android.os.Bundle;
import android.webkit.WebView;

public class MarkerInfoActivity extends BaseActivity
{
	private static String marker_id = null;

	// Marker names have the form key_value; the page asks for key=value.
	static boolean SetMarkerID(String p_marker_id)
	{
		if((p_marker_id == null) || !p_marker_id.matches("[A-Za-z0-9]+_[A-Za-z0-9]+"))
		{
			return false;
		}

		marker_id = p_marker_id;
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_marker_info);

		WebView web_view = findViewById(R.id.webview);
		web_view.loadUrl(BaseFragment.MakeRemoteURL("appMarker.php?" + marker_id.replace('_', '=')));
	}
}
