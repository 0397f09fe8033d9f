package com.elvobex.sketcher;

import java.util.EventListener;

/**
 * Interface for listening to the end of the tap timer.
 */
public interface TapListener extends EventListener
{
	/**
	 * Fires when the tap timer expires; carries no arguments.
	 */
	void onTapTimeout();
}
