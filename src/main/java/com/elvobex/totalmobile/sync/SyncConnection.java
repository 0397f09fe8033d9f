package com.elvobex.totalmobile.sync;

/**
 * This is an interface of the connection to a given service. Each sync service
 * provides its own implementation of this interface.
 * **/
public interface SyncConnection
{
	boolean isConnected();
	String getName();
	String getUrl();
	String getToken();
	/**
	 * The data is an untyped Object; callers must cast to the stored type.
	 */
	public void setData(Object object);
	public Object getData();
	
	void start();
	void stop();
}
