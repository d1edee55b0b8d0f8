package de.solbelix.app;

class Globals
{
	// Broadcast action that makes every activity of the app finish.
	static final String TERMINATION_SIGNAL = "de.solbelix.app.TERMINATION_SIGNAL";
}
