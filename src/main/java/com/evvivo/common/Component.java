package com.evvivo.common;

/**
 * Basic interface for controllable components of an AR experience
 */
public interface Component {
	/**
	 * isStarted is true only in STARTED.
	 */
	public enum State {
		STARTED, STOPPED
	}

	/**
	 * Use this method to handover a custom object in application lifecycle
	 * integration if necessary
	 * 
	 * @param customValues
	 *            object representing a custom configuration if necessary
	 * @return true if the configuration could be applied
	 */
	public boolean configure(Object customValues);

	/**
	 * Pause method
	 */
	public void pause();

	/**
	 * Release component -> cleanup
	 */
	public void release();

	/**
	 * Reset method
	 */
	public void reset();

	/**
	 * Start method
	 * 
	 * @return true when successful
	 */
	public boolean start();

	/**
	 * Stop method
	 */
	public void stop();

	/**
	 * Check current Component state
	 * 
	 * @return true if current state of component is started
	 */
	public boolean isStarted();

	/**
	 * Identifies the component; the camera implementation returns "camera".
	 */
	public String getName();

}
