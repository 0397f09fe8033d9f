/*
 * Interface exposing an IGroups value together with a boolean read-only flag.
 */
package com.elvobex.widget;

import com.elvobex.model.IGroups;

public interface GroupsSource {
	public IGroups getGroups();
	public boolean isReadOnly();
}
