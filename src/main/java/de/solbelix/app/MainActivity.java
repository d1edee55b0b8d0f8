/*
 * Sets up the shared fragment navigation and opens the login fragment first. It undoes the
 * navigation on destroy and sends the termination signal when back has nowhere left to go.
 */
package de.solbelix.app;

import android.os.Bundle;

public class MainActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		BaseFragment.Init(this, getSupportFragmentManager());
		BaseFragment.GetFragmentByID(BaseFragment.FragmentID.LOGIN).NavigateHere(1);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		BaseFragment.UnInit();
	}

	@Override
	public void onBackPressed()
	{
		if(!BaseFragment.GoBack())
		{
			SendTermSignal();
		}
	}
}
