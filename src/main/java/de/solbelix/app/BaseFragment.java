/*
 * Keeps one shared set of eight fragments and switches which one is visible in the activity's
 * fragment container. Init must run first: it fills the static registry, gives each fragment the
 * activity and stores the FragmentManager used by every transition. GoToFragment posts a
 * transaction to the main looper that hides all other fragments, shows or adds the target, sets
 * the activity title and records the previous screen, which GoBack later follows. FragmentID ties
 * each screen to a URL marker so web links can be mapped to screens.
 */
package de.solbelix.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

abstract class BaseFragment extends Fragment
{
	public enum FragmentID
	{
		LOGIN("app.login"),
		NOWEB("app.noweb"),
		ERROR("app.error"),
		MENU("app.menu"),
		WEB("app.web"),
		PROGRAM("app.program"),
		SPEAKER("app.speaker"),
		MYDIGILITY("app.my"),
		MARKER("app.marker"),

		/**
		 * Stands for no screen: GoToFragment refuses it, and no registered fragment has it.
		 */
		MAX_FRAGMENT_ID("");

		private final String url;
		FragmentID(String p_url)
		{
			url = p_url;
		}
		/**
		 * Substring test, so the first registered fragment whose marker occurs anywhere in p_url
		 * wins.
		 */
		public boolean MatchesURL(String p_url)
	    {
			return p_url.contains(url);
		}
		public String GetURL()
		{
			return url;
		}
	}
	public abstract FragmentID GetFragmentID();

	private static final int FRAGMENT_TARGET_AREA = R.id.fragments;
	
	private static final int MAX_FRAGMENTS = 8;
	private static BaseFragment[] fragments = new BaseFragment[MAX_FRAGMENTS];
	private static FragmentManager fragment_manager = null;
	private static FragmentID current_fragment_id = FragmentID.MAX_FRAGMENT_ID;

	static void Init(Activity p_act, FragmentManager p_mgr)
	{
		fragment_manager = p_mgr;

		fragments[0] = new LoginFragment();
		fragments[1] = new NoInternetFragment();
		fragments[2] = new ErrorFragment();
		fragments[3] = new MenuFragment();
		fragments[4] = new SolbelixFragment();
		fragments[5] = new ProgramFragment();
		fragments[6] = new SpeakerFragment();
		fragments[7] = new MySolbelixFragment();

		for(int t=0;t<fragments.length;t++)
		{
			fragments[t].main_activity = p_act;
		}

		current_fragment_id = FragmentID.MAX_FRAGMENT_ID;
	}
	static void UnInit()
	{
		for(int t=0;t<fragments.length;t++) { fragments[t] = null; }

		fragment_manager = null;
	}
	/**
	 * Falls back to the first registered fragment, the login screen, when no fragment has p_id;
	 * MARKER, for example, has no registry entry and yields the login fragment.
	 */
	static BaseFragment GetFragmentByID(FragmentID p_id)
	{
		for(int t=0;t<fragments.length;t++)
		{
			if(fragments[t].GetFragmentID() == p_id)
			{
				return fragments[t];
			}
		}

		return fragments[0];
	}
	static BaseFragment GetFragmentByURL(String p_url)
	{
		for(int t=0;t<fragments.length;t++)
		{
			if(fragments[t].GetFragmentID().MatchesURL(p_url))
			{
				return fragments[t];
			}
		}

		// No match gives null, unlike GetFragmentByID.
		return null;
	}


	protected abstract int GetContentLayout();
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(GetContentLayout(), container, false);
    }

	Activity main_activity = null;
    protected String override_start_url = null;

	public abstract String GetTitle();
    protected void Reload(boolean p_clear) { }
	protected boolean ReloadOnEnter() { return false; }

	void NavigateHere(int p_delay)
    {
		GoToFragment(GetFragmentID(), false, p_delay);
	}


	private boolean GoToFragment(final FragmentID p_to, final boolean by_back, int p_delay)
	{    
        boolean result = true;
		
		if((p_to == FragmentID.MAX_FRAGMENT_ID) || (fragment_manager == null))
		{
			result = false;
		}
		else
		{
			// current_fragment_id is set before the posted transition runs, so a second request
			// for the same screen during the delay is ignored.
			if(current_fragment_id != p_to)
			{
                final FragmentID cur_frag_id = current_fragment_id;
                current_fragment_id = p_to;

				Handler handler = new Handler(Looper.getMainLooper());
				Runnable transition = new Runnable()
				{
					public void run()
					{
						if(fragment_manager != null)
						{
							FragmentTransaction transaction = fragment_manager.beginTransaction();
							transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right, android.R.anim.slide_in_left, android.R.anim.slide_out_right);

							BaseFragment dest_frag = null;

							// Every fragment in the manager is cast to BaseFragment, so only
							// BaseFragment subclasses may be added to it.
							List<Fragment> children = fragment_manager.getFragments();
							if(children != null)
							{
								for(int t=0;t<children.size();t++)
								{
									BaseFragment child = (BaseFragment) children.get(t);
									if(child != null)
									{
										if(child.GetFragmentID() != p_to)
										{
											transaction.hide(child);
										}
										else
										{
											dest_frag = child;
										}
									}
								}
							}

                            // Leaving the no-internet screen always reloads the destination; a
                            // destination already in the manager also reloads when its
                            // ReloadOnEnter says so.
                            boolean force_reload = false;
                            if(cur_frag_id == FragmentID.NOWEB)
                            {
                                force_reload = true;
                            }

                            if(dest_frag != null)
							{
                                force_reload |= dest_frag.ReloadOnEnter();

								transaction.show(dest_frag);
							}
							else
							{
								// A destination not yet in the manager is added to the container
								// and pushed on the back stack under its URL marker.
								dest_frag = GetFragmentByID(p_to);
								if(dest_frag != null)
								{
									transaction.add(FRAGMENT_TARGET_AREA, dest_frag);
									transaction.addToBackStack(dest_frag.GetFragmentID().GetURL());
								}
							}

							if(dest_frag != null)
							{
								String l_title = dest_frag.GetTitle();
								if(l_title == null) { l_title = "..."; }

								if(dest_frag.main_activity != null)
								{
									dest_frag.main_activity.setTitle(l_title);
								}

								if(!by_back)
								{
									// LOGIN and MENU never record a previous id, so theirs stays
									// MAX_FRAGMENT_ID and GoBack from them fails.
									switch(p_to)
                                    {
										case LOGIN:
										case MENU:
											break;

										default:
											dest_frag.previous_fragment_id = cur_frag_id;
											break;
									}
								}

                                if(force_reload) { dest_frag.Reload(true); }
								current_fragment_id = p_to;
							}
							else
							{
								current_fragment_id = FragmentID.MAX_FRAGMENT_ID;
							}

							// Skipped when the activity is gone or finishing;
							// commitAllowingStateLoss avoids the exception a plain commit throws
							// after the activity state has been saved.
							if((dest_frag != null) && (dest_frag.main_activity != null) && !dest_frag.main_activity.isFinishing())
                            {
								transaction.commitAllowingStateLoss();
							}
						}
					}
				};

				// Example: 0 becomes a 400 ms delay; any value above 1 is a delay in ms, while 1
				// or less posts with no delay.
				if(p_delay == 0) { p_delay = 400; }

				if(p_delay > 1) handler.postDelayed(transition, p_delay);
				else handler.post(transition);
			}
		}		

		return result;
	}
	
	private FragmentID previous_fragment_id = FragmentID.MAX_FRAGMENT_ID;
	boolean GoBackByURLCommand()
    {
        return GoToFragment(previous_fragment_id, true, 0);
	}
	/**
	 * Returns to the screen the current one was entered from; when that fails, as on LOGIN or
	 * MENU, the current id is reset to none and false is returned.
	 */
	static boolean GoBack()
	{
		BaseFragment frag = GetFragmentByID(current_fragment_id);

		boolean result;
		if((frag != null) && frag.GoBackByURLCommand())
		{
			result = true;
		}
		else
		{
			current_fragment_id = FragmentID.MAX_FRAGMENT_ID;
			result = false;
		}
		return result;
	}

	static String MakeLocalURL(String path)
	{
		return "file:///android_asset/" + path;
	}
    static String MakeRemoteURL(String path)
    {
        return "https://www.eventapp.example/pages/" + path;
    }

	/**
	 * Replaces the container's content directly, outside GoToFragment's hide-and-show path, and
	 * leaves current_fragment_id unchanged.
	 */
	void Show(FragmentManager p_fragment_manager)
    {
		FragmentTransaction transaction = p_fragment_manager.beginTransaction();
		transaction.replace(FRAGMENT_TARGET_AREA, this);
        transaction.commit();
	}

    /**
     * Example: a%3Ab becomes a:b; only encoded colons are decoded, and null clears the override.
     */
    void OverrideStartURL(String url)
    {
        override_start_url = url;

        if(override_start_url != null)
        {
            override_start_url = override_start_url.replace("%3A", ":");
        }
    }
}
