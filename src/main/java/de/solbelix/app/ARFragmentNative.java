package de.solbelix.app;

import android.Manifest;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvivo.EvvivoSDK;
import com.evvivo.EvvivoSDKStartupConfiguration;
import com.evvivo.camera.CameraManagerListener;
import com.evvivo.common.camera.CameraSettings;
import com.evvivo.common.rendering.RenderExtension;
import com.evvivo.common.tracking.RecognizedTarget;
import com.evvivo.rendering.InternalRendering;
import com.evvivo.tracker.ClientTracker;
import com.evvivo.tracker.ClientTrackerEventListener;
import com.evvivo.tracker.Tracker;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ARFragmentNative extends BaseActivity implements InternalRendering, ClientTrackerEventListener, View.OnTouchListener, CameraManagerListener {

	/**
	 * This is cleared on pause, stop, destroy and back press.
	 */
	static boolean active = false;
	
    private EvvivoSDK _evvivoSDK;
	private CustomRenderExtension _renderExtension;

    private ProgressBar progress_bar;
    private TextView usage_text_view;
    
    private Handler zoom_handler = null;
    private long zoom_start_time = 0;
    private float current_zoom = 0.0f;
    /**
     * The delay is in seconds and counts down inside the tick.
     */
    private float zoom_change_delay = 0.0f;
    private float zoom_target = 0.0f;
    private float max_zoom = 1.0f;
    private float zoom_ref_x = 0.0f;
    private float zoom_ref_y = 0.0f;
    /**
     * A value of -1 means no manual zoom reference is recorded.
     */
    private float referenze_zoom = -1.0f;
    private boolean zoom_touching = false;
    
    private float display_scale = 1.0f;
    
    private boolean camera_okay = false;
    
    private boolean isTracking = false;
    
    @Override
	protected String[] GetPermissions()
	{
		return new String[]{Manifest.permission.CAMERA};
	}
    
    // Update the zoom level.
    private void UpdateZoom()
    {
    	// The applied level runs from 1 to 1 + max_zoom. With max_zoom 11 and current_zoom 0.5, z
    	// is 0.25 and the level is 1 + 11*0.25 = 3.75.
    	if (camera_okay)
    	{
    		// Keep the zoom level within a range of 0 to 1
    		if (current_zoom < 0.0f)
    			current_zoom = 0.0f;
    		else if (current_zoom > 1.0f)
    			current_zoom = 1.0f;
    		
    		// Square it to make the change nonlinear
    		float z = current_zoom*current_zoom;
    		
    		// Apply the zoom factor
    		_evvivoSDK.getCameraManager().setZoomLevel(1.0f + max_zoom*z);
    	}
    }
    
    // Reset all zoom data and set the zoom level to the base
    // level.
    private void ResetZoom()
    {
    	if (_evvivoSDK != null)
    	{
    		// Reset the zoom scale
            StopZoom();
            zoom_target = 0.0f;
            current_zoom = 0.0f;
            zoom_touching = false;
            referenze_zoom = -1.0f;
            // This applies level 1.0, but only while the camera is open.
            UpdateZoom();
    	}
    }
    
    // Stop the active animation for zooming
    private void StopZoom()
    {
		if (zoom_handler != null)
		{
			// Stop the handler from running at a later point
			zoom_handler.removeCallbacksAndMessages(null);
	
			// Reset the handler and pause value
			zoom_handler = null;
		}
        
        // Clearing the delay lets the next AutoZoom apply its own delay instead of cancelling one.
        zoom_change_delay = 0;
    }
    
    // Zoom automatically to the desired level specified.
    private void AutoZoom(float target, float delay, boolean p_is_touching)
    {
		zoom_touching = p_is_touching;

		// zoom_touching is updated before this check, so a repeat call with the same target still
		// changes how the animation ends.
		if (!camera_okay || zoom_target == target)
			return;
    	
        // A pending delay is cancelled rather than restarted. A release during the 0.25 s press
        // delay therefore starts zooming out at once, while a release after zooming has begun
        // waits the full 1 s first.
        if (zoom_change_delay <= 0.0f)
        	zoom_change_delay = delay;
        else
        	zoom_change_delay = 0.0f;
        
    	zoom_target = target;
        zoom_start_time = System.currentTimeMillis();

    	// Start the process if we don't already have it running
    	if (zoom_handler == null)
    	{
    		// A Handler created without a Looper binds to the calling thread, here the thread
    		// delivering touch events.
    		zoom_handler = new Handler();
    		// The tick reschedules itself every 10 ms until it stops. StopZoom removes pending
    		// ticks and nulls the handler, which ends the loop.
    		zoom_handler.postDelayed(new Runnable()
    		{
    			@Override
    			public void run()
    			{
    				// Make sure the handler is good to go
    				if (zoom_handler != null)
    				{
    					boolean stop = false;
    					
    					long current_time = System.currentTimeMillis();
    					// This is the elapsed time in seconds since the previous tick. At about 10
    					// ms per tick that is 0.01 s, so a full 0 to 1 zoom-in takes about 1.5 s
    					// at 0.65 per second, and zooming out takes about 0.83 s at 1.2 per
    					// second.
    					float elapsed_zoom_time = 0.001f * (current_time - zoom_start_time);
    					// The start time is moved forward every tick, so elapsed time is a
    					// per-tick delta and not the total since AutoZoom.
    					zoom_start_time = current_time;
    		            
    			        // If it's a restricted auto zoom then wait for the delay...
    			        if (zoom_change_delay > 0.0f)
    			        {
    			        	zoom_change_delay -= elapsed_zoom_time;
    						if (zoom_change_delay < 0.0f)
    							zoom_change_delay = 0.0f;
    			        }
    			        else
    			        {
							if (current_zoom < zoom_target)
							{
								current_zoom += 0.65f*elapsed_zoom_time;
								if (current_zoom >= zoom_target)
								{
									// If not touching then stop the process
									if (!zoom_touching)
										stop = true;
									else
									    zoom_target = 0.2f;		// Head back down to a low zoom level while still touching
								}
							}
							else
							{
								current_zoom -= 1.20f*elapsed_zoom_time;
								if (current_zoom <= zoom_target)
								{
									// If not touching then stop the process
									if (!zoom_touching)
										stop = true;
									else
										zoom_target = 1.0f;		// Set the target to the maximum once we lower the level completely
								}
							}
    						
    						// Do not apply to zoom level if tracking is active
    						if (isTracking)
    							stop = true;
    						else
    						{
	    						// Snapping to the target avoids overshoot from the last step.
	    						if (stop)
	    							current_zoom = zoom_target;
	    		
	    						UpdateZoom();
    						}
    			        }

    			        // Stop zooming if OK, otherwise continue
    			        if (stop)
    			            StopZoom();
    			        else
    			        	zoom_handler.postDelayed(this, 10);
    				}
    			}
    		}, 10);        	
    	}
    }
    
    // Update the camera settings once it is open
    @Override
    public void onCameraOpen(Camera camera)
    {
    	// The maximum is capped at 12 and then reduced by 1, so the extra zoom spans 0 to 11. A
    	// camera reporting a maximum of 1 gives 0, and the usage text is then left empty.
    	camera_okay = true;
    	
		// Get the maximum zoom level value
    	max_zoom = _evvivoSDK.getCameraManager().getMaxZoomLevel();
		
		// Trim the value to a reasonable amount
		if (max_zoom > 12.0f)
			max_zoom = 12.0f;
		
		// Remove 1 from it because the calculations will be offset by 1
		max_zoom--;

    	// Update the usage text view if it's okay to zoom
		if (max_zoom > 0.1f)
			usage_text_view.setText("Touch and hold to auto-zoom on marker\nor touch and slide to zoom manually.");
    }

    // Stop zooming when the camera is closed
    @Override
    public void onCameraReleased()
    {
    	// With camera_okay false, UpdateZoom and AutoZoom do nothing, and StopZoom drops any
    	// queued ticks.
    	camera_okay = false;
        StopZoom();
    }

    // Called when the camera failed to open
    @Override
    public void onCameraOpenFailure()
    {
    	camera_okay = false;
    }
    
    // All touch events should be forwarded here
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
    	// Get the x and y positions of the touch event and scale the values
    	float current_x = motionEvent.getRawX() / display_scale,
    		current_y = motionEvent.getRawY() / display_scale;
		
		switch (motionEvent.getAction())
		{
		case MotionEvent.ACTION_DOWN:
            // While held, the animation starts after 0.25 s and keeps cycling between the top and
            // 0.2 until release.
            AutoZoom(1.0f, 0.25f, true);
            zoom_ref_x = current_x;
            zoom_ref_y = current_y;
            referenze_zoom = -1.0f;
			break;

		case MotionEvent.ACTION_UP:
    		AutoZoom(0.0f, 1.0f, false);
    		referenze_zoom = -1.0f;
			break;

		case MotionEvent.ACTION_CANCEL:
    		AutoZoom(0.0f, 1.0f, false);
			break;

		case MotionEvent.ACTION_MOVE:
    		// Calculate the distance between the touch event ending position
    		// vs starting position to drive the slider.
    		float delta_x = current_x - zoom_ref_x,
    			delta_y = current_y - zoom_ref_y;
    		float distance = (float)Math.sqrt(delta_x*delta_x + delta_y*delta_y);
    		
    		// A negative reference means no manual drag is active. DOWN and UP clear it, and
    		// ResetZoom sets it back to -1.
    		if (referenze_zoom < 0.0f)
    		{
    			// If we exceed 8% of the smaller screen dimension then start recording a reference point
    			// for the zoom and stop any further automatic zooming.
    			if (distance > 0.08f)
    			{
        			// Manual dragging cancels the auto zoom. Re-anchoring the reference at the
        			// current touch point keeps the zoom from jumping when the drag takes over.
        			StopZoom();
    				referenze_zoom = current_zoom;
    				zoom_ref_x = current_x;
    				zoom_ref_y = current_y;
    			}
    		}
    		else if (referenze_zoom >= 0.0f)
    		{
    			// Use the larger value of the two to avoid a bouncy affect if we swipe diagonally
    			float delta = (Math.abs(delta_x) > Math.abs(delta_y)) ? delta_x : delta_y;

    			// Apply the delta to the zoom if one is being recorded
    			float move_scale = 4.0f;
    			// A drag of a quarter of the smaller side moves the full 0 to 1 range, and
    			// UpdateZoom clamps anything past it. Dragging right or down raises the zoom.
    			current_zoom = referenze_zoom + move_scale*delta;
    			UpdateZoom();
    		}

			break;
		}
		
		// All events are consumed so the view keeps receiving MOVE and UP for the gesture.
		return true;
    }
    
    // Called when the activity is shown or brought back into view.
    @Override
    public void onResume()
    {
        super.onResume();
        if ( this._evvivoSDK != null ) {
            this._evvivoSDK.onResume();
        }
    }

    // Called when the activity is suspended.
    @Override
    public void onPause()
    {
        super.onPause();
        if ( this._evvivoSDK != null ) {
        	// The zoom is reset before the SDK is paused, while the camera can still take the
        	// level.
        	ResetZoom();
            this._evvivoSDK.onPause();
        }
        active = false;
    }

    // Called when the activity is terminated.
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
        if ( this._evvivoSDK != null )
        {
        	ResetZoom();
            this._evvivoSDK.onDestroy();
            // Clearing the field makes the other lifecycle methods skip the SDK, and it lets the
            // delayed tracker setup return early.
            this._evvivoSDK = null;
        }
        active = false;
    }
    
    // Called when the activity is stopped.
    @Override
    public void onStop()
    {
    	super.onStop();

    	if ( this._evvivoSDK != null )
        {
    		ResetZoom();
        }
        active = false;
    }
    
    // This function is called whenever the back button is pressed
    @Override
    public void onBackPressed()
    {
    	active = false;
    	SwitchToActivity(MainActivity.class, true);
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate( final Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Check for any permissions required
        if (!RequestPermissions())
        	finish();
        else
        {
        	// Initialize a relative layout for the base view
        	RelativeLayout layout = new RelativeLayout(this);

        	// Add a progress bar on top for loading
        	progress_bar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        	progress_bar.setIndeterminate(true);
        	ShowProgressBar(true, progress_bar);
        	
        	// Add the usage details for the view
        	usage_text_view = new TextView(this);
        	usage_text_view.setText("");
        	usage_text_view.setTextColor(Color.WHITE);
        	usage_text_view.setShadowLayer(10, 5, 5, 0xff505050);
        	
            // Create Evvivo SDK instance.
            this._evvivoSDK = new EvvivoSDK(this);
            
            // Register for events
            _evvivoSDK.getCameraManager().setListener(this);

            // Start up evvivo services.
            final EvvivoSDKStartupConfiguration startupConfiguration = new EvvivoSDKStartupConfiguration("YOUR_EVVIVO_LICENSE_KEY", CameraSettings.CameraPosition.BACK, CameraSettings.CameraFocusMode.CONTINUOUS );
            this._evvivoSDK.onCreate( this.getApplicationContext(), this, startupConfiguration );
            
            // Get the AR view
            View arview = this._evvivoSDK.setupEvvivoGLSurfaceView();
            
            // Add the AR view
            layout.addView(arview);            

            // Add the progress view in place
            RelativeLayout.LayoutParams layout_params = new RelativeLayout.LayoutParams(
            		PtToPixels(50), PtToPixels(50));
            layout_params.addRule(RelativeLayout.CENTER_IN_PARENT);
        	layout.addView(progress_bar, layout_params);  

        	// Add the usage text layout
            layout_params = new RelativeLayout.LayoutParams(
            	RelativeLayout.LayoutParams.WRAP_CONTENT,
            	RelativeLayout.LayoutParams.WRAP_CONTENT);
            layout_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            usage_text_view.setGravity(Gravity.CENTER_HORIZONTAL);
            int spacing = PtToPixels(15);
            layout_params.setMargins(0, spacing, 0, 0);
        	layout.addView(usage_text_view, layout_params);
        	
            // Set the main view
            this.setContentView(layout);
            
            // Assigned after the view has been set
            arview.setOnTouchListener(this);  
            
            // Get the screen dimensions
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            // Compute the scale required to adjust the movement of touch events on screen
            display_scale = size.x + 1;
            if (display_scale > size.y + 1)
            	display_scale = size.y + 1;

            // Wait a little time and then start the tracker
            Handler h = new Handler();
            Runnable r = new Runnable()
            {
				@Override
				public void run()
				{
					// The activity may have been destroyed in the meantime
					if (_evvivoSDK == null)
						return;

					// Create an image recognition tracker instance
		            final ClientTracker tracker = _evvivoSDK.getTrackerManager().create2dClientTracker("file:///android_asset/tracker.wtc");
		            
		            // We want to be notified about certain SDK-events
		            tracker.registerTrackerEventListener(ARFragmentNative.this);
				}
            };
            // The tracker is created 400 ms after onCreate. The runnable checks for a destroyed
            // SDK first.
            h.postDelayed(r, 400);
        }
    }

    @Override
    public RenderExtension provideRenderExtension()
    {
        // The renderer is kept so tracker callbacks can hand it the current target and texture
        // requests.
        this._renderExtension = new CustomRenderExtension();
        return this._renderExtension;
    }

    @Override
    public void onTargetRecognized( final Tracker tracker_, final String targetName_ )
    {
    	// This is set for any recognized target, even one SetMarkerID rejects. It ends the
    	// auto-zoom animation at its next tick without applying the level.
    	isTracking = true;
    	
    	// Check if the tracker is found in the database
    	if (MarkerInfoActivity.SetMarkerID(targetName_))
    	{
	    	// Download the texture... we have some time anyway
	    	_renderExtension.DownloadTexture(targetName_);
	        
			// Hide the progress bar
	        ShowProgressBar(false, progress_bar);
	        
	        // Perform an artificially short delay to show the image
	        // then switch to the info screen
	        Handler h = new Handler(Looper.getMainLooper());
	        Runnable r = new Runnable()
	        {
				@Override
				public void run()
				{
			        // Switch to info screen
			    	SwitchToActivity(MarkerInfoActivity.class, false);
				}
	        };
	        // Posting on the main looper runs the activity switch on the UI thread, 1.5 s after
	        // recognition.
	        h.postDelayed(r, 1500);    		
    	}
    }

    @Override
    public void onTargetLost( final Tracker tracker_, final String targetName_ )
    {
    	isTracking = false;
    	
        // A null target stops onDrawFrame from drawing the marker.
        this._renderExtension.setCurrentlyRecognizedTarget(null);
    }

    @Override
    public void onTracking( final Tracker tracker_, final RecognizedTarget recognizedTarget_ )
    {
        this._renderExtension.setCurrentlyRecognizedTarget(recognizedTarget_);
    }

    @Override
    public void onExtendedTrackingQualityUpdate( final Tracker tracker_, final String targetName_, final int oldTrackingQuality_, final int newTrackingQuality_ )
    {

    }

    @Override
    public void onErrorLoading( ClientTracker clientTracker_, String errorMessage_ )
    {
    	ShowProgressBar(false, progress_bar);
    }

    @Override
    public void onTrackerFinishedLoading( ClientTracker clientTracker_, String trackerFilePath_ )
    {
    	ShowProgressBar(false, progress_bar);
    }

    private class CustomRenderExtension implements GLSurfaceView.Renderer, RenderExtension {
        private RecognizedTarget _currentlyRecognizedTarget = null;
		private ARMarker marker;
        
		CustomRenderExtension()
		{

		}
		
		@Override
        public void onDrawFrame( final GL10 gl ) {
            // marker is created in onSurfaceCreated, so drawing needs the GL surface to exist.
            if ( _currentlyRecognizedTarget != null) {
            	marker.onDrawFrame(_currentlyRecognizedTarget);
            }
        }

        @Override
        public void onSurfaceChanged( final GL10 gl, final int width, final int height ) {
            
        }

        @Override
        public void onSurfaceCreated( final GL10 gl, final EGLConfig config ) {
    		marker = new ARMarker();
        }

        @Override
        public void onResume() {

        }

        @Override
        public void onPause() {

        }
        
        void setCurrentlyRecognizedTarget( final RecognizedTarget currentlyRecognizedTarget_ ) {
            this._currentlyRecognizedTarget = currentlyRecognizedTarget_;
        }
        
        void DownloadTexture(String for_marker)
        {
        	// This needs onSurfaceCreated to have run, because marker is null until then.
        	marker.DownloadTexture(for_marker);
        }
    }
}
