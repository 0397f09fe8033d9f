package com.elvobex.sketcher;

import java.util.EventListener;

/**
 * Interface for listening to text entry.
 */
public interface TextListener extends EventListener
{
	/**
	 * Delivers the text as one String; no previous value is passed.
	 */
	public void onTextChanged(String newText);
}
