/*
 * Declares one method that returns a customer number as a string.
 */
package com.elvobex.model;

public interface Resettable
{
	public String getCustomerNumber();
}
