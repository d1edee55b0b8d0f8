/*
 * Shared base for the app's activities: it registers a broadcast receiver so one termination
 * broadcast closes them all, offers progress-bar and fade-out helpers, and coordinates runtime
 * permission checks across an activity switch. Static fields carry this state between activities.
 * SwitchToActivity records the caller and target, and the target's RequestPermissions asks that
 * caller to request missing permissions. The caller's onRequestPermissionsResult then switches
 * again once all are granted.
 */
package de.solbelix.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;

class BaseActivity extends AppCompatActivity
{
	/**
	 * Static so the values pass from the activity that switches to the one that checks
	 * permissions.
	 */
	static Class<?> last_active_activity_class = null;
	private static Class<?> request_okay_activity_class = null;
	private static BaseActivity calling_activity = null;

	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        InstallTermSignal();
    }

    /**
     * Posts to the UI thread, so any thread may call it; a null bar falls back to the layout's
     * progress_spinner, and hiding fades the bar out instead of removing it at once.
     */
    void ShowProgressBar(final boolean p_show, final ProgressBar p_progressBar)
    {
        runOnUiThread(new Runnable()
        {
			@Override
			public void run()
			{
				ProgressBar progressBar = p_progressBar;
				if(progressBar == null)
				{
					progressBar = findViewById(R.id.progress_spinner);
				}
				if(progressBar != null)
				{
					if (p_show)
					{
						progressBar.setVisibility(View.VISIBLE);
					}
					else
					{
						HideViewAnimated(progressBar);
					}
				}
			}
		});
	}
	@Override
    public void onDestroy()
    {
        super.onDestroy();

        UnInstallTermSignal();
    }

	@Override
    public void onResume()
	{
        super.onResume();

        // Once an activity is in front again, a pending switch is over, so RequestPermissions has
        // no caller to ask.
        calling_activity = null;
	}

    @Override
    public void onPause()
	{
        super.onPause();
	}
	
	private BroadcastReceiver term_signal_receiver = null;

    /**
     * Each activity finishes itself on TERMINATION_SIGNAL; registered in onCreate and removed in
     * onDestroy, so the receiver lives exactly as long as the activity.
     */
    private void InstallTermSignal()
	{
        if(term_signal_receiver == null)
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Globals.TERMINATION_SIGNAL);

            term_signal_receiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent) { finish(); }
			};

			registerReceiver(term_signal_receiver, intentFilter);
		}
    }
    
    private void UnInstallTermSignal()
	{
        if(term_signal_receiver != null)
		{
            unregisterReceiver(term_signal_receiver);
            
            term_signal_receiver = null;
		}
    }
    
    void SendTermSignal()
	{
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Globals.TERMINATION_SIGNAL);
        sendBroadcast(broadcastIntent);
    }

    protected String[] GetPermissions() { return null; }
    /**
     * True when every permission from GetPermissions is granted or none are listed. On the first
     * missing one it returns false, clears last_active_activity_class and, if a switch just
     * happened, has the calling activity request the whole list, so the result arrives there;
     * calling_activity is cleared either way.
     */
    boolean RequestPermissions()
    {
	    request_okay_activity_class = getClass();

        boolean allow_navigation = true;
        final String[] required_permissions = GetPermissions();
        if(required_permissions != null)
        {
	        for (String required_permission : required_permissions)
	        {
		        int permission_status = ContextCompat.checkSelfPermission(this, required_permission);
		        if (permission_status != PackageManager.PERMISSION_GRANTED)
		        {
			        allow_navigation = false;
					last_active_activity_class = null;

			        if(calling_activity != null)
			        {
				        ActivityCompat.requestPermissions(calling_activity, required_permissions, 0);
		            }
			
			        break;
		        }
	        }
	    }

        calling_activity = null;
        return allow_navigation;
	}
	void SwitchToActivity(Class<?> cls, boolean p_clear_top)
	{
        // Recorded before startActivity so the new activity's RequestPermissions can find its
        // caller.
        calling_activity = this;
		last_active_activity_class = cls;

        Intent intent = new Intent(this, cls);
		if(p_clear_top)
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		startActivity(intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		// Switches again to the activity that asked only when no result is denied; an empty
		// grantResults array also leaves fully_granted true.
		boolean fully_granted = true;
		for(int grantResult : grantResults)
		{
			if(grantResult != PackageManager.PERMISSION_GRANTED)
			{
				fully_granted = false;
				break;
			}
		}
		if(fully_granted)
		{
			if(request_okay_activity_class != null)
			{
				SwitchToActivity(request_okay_activity_class, false);
			}
		}
	}

	/**
	 * Example: v=10 at density 2 gives 10*2*2.22+0.5 = 44.9, truncated to 44 pixels; the +0.5
	 * rounds positive values to the nearest pixel.
	 */
	int PtToPixels(float v)
	{
		final float scale = getResources().getDisplayMetrics().density;
		return (int)(v * scale * 2.22f + 0.5f);
	}

	/**
	 * Fades a visible view to transparent over 500 ms and sets it GONE when the fade ends; a view
	 * that is already hidden or animating is left alone.
	 */
	void HideViewAnimated(final View v)
	{
		if(v.getVisibility() == View.VISIBLE)
		{
			if(v.getAnimation() == null)
			{
				AlphaAnimation animation;
				animation = new AlphaAnimation(1.0f, 0.0f);
				animation.setAnimationListener(new Animation.AnimationListener()
				{
					@Override
					public void onAnimationEnd(Animation animation)
					{
						v.setVisibility(View.GONE);
					}
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
				});
				animation.setDuration(500);
				v.startAnimation(animation);
			}
		}
	}

	/**
	 * Example: seconds=3 posts the fade 3000 ms later on the view's own queue; a null view does
	 * nothing.
	 */
	void HideViewAfterSeconds(final View v, int seconds)
	{
		if(v != null)
		{
			v.postDelayed
			(
				new Runnable()
				{
					@Override
					public void run()
					{
						HideViewAnimated(v);
					}
				},
				seconds * 1000
			);
		}
	}
    
}
