package com.elvobex.totalmobile.sync;

import android.content.Context;
import android.util.Log;

import com.elvobex.log.TaggedLogger;
import com.elvobex.model.ReportSyncInfo;
import com.elvobex.totalmobile.TOTALMobileConstants;
import com.elvobex.totalmobile.sync.drive.DriveFileItem;
import com.elvobex.totalmobile.sync.submit.FNCFileItem;
import com.elvobex.totalmobile.sync.submit.FNCSettings;
import com.elvobex.totalmobile.sync.total.MobileCloudAPI;
import com.elvobex.totalmobile.sync.total.MobileFileItem;
import com.elvobex.util.LangUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registry of the sync services; also creates the sync {@link FileItem} for a given file.
 * **/
public class SyncServiceRegistry
{
	private static final TaggedLogger log = TaggedLogger.forTag("ServiceFactory");
	private static Map<String, ServiceEntry> services = new HashMap<String, ServiceEntry>();
	
	/**
	 * Checks all registered services and if any are available, returns true.
	 * **/
	public static boolean hasActiveService()
	{
		// With no registered services this stays false.
		boolean result = false;
		
		//Check whether each service is available.
		for (ServiceEntry entry : services.values())
		{
			// Uses |= so every service's isAvailable is called, with no short-circuit.
			result |= entry.service.isAvailable();
		}		
		return result;
	}
	
	protected static FileItem createFileItem(File file)
	{
		return createFileItemFor(file, ReportSyncInfo.fromFile(file));
	}
	
	protected static FileItem createFileItemFor(File file, ReportSyncInfo info)
	{
		//FNC items and inspections go to the FNC service.
		if (LangUtils.stringsEqual("fnc", info.getServiceId()) || info.isInspection())
		{
			return new FNCFileItem(file);
		}
		else if (TOTALMobileConstants.showElogs && com.elvobex.totalmobile.sync.drive.DriveApi.getSyncMethod() == SyncConstants.SyncMethod.TitanDrive)
		{
			return new DriveFileItem(file);
		}
		else if (com.elvobex.totalmobile.sync.drive.DriveApi.getSyncMethod() == SyncConstants.SyncMethod.TotalForMobileCloud)
		{
			return new MobileFileItem(file);
		}
		else
		{
			return new MobileFileItem(file);
		} 
	}
	
	
	public static SyncService getService(String serviceId)
	{
		ServiceEntry serviceEntry = services.get(serviceId);
		// Null for an unknown id or an entry with a null service.
		return serviceEntry != null && serviceEntry.service != null ? serviceEntry.service : null;
	}
	
	/**
	 * Enumerates all services to return synchronization activities which have a task registered
	 * for them.
	 * **/
	protected static List<Class<? extends SyncTask>> getEnabledServiceClasses()
	{
		List<Class<? extends SyncTask>> serviceClasses = new ArrayList<Class<? extends SyncTask>>();
		
		//Make sure each service is enabled & add it's associated class.
		for (ServiceEntry entry : services.values())
		{
			// A service registered as null would throw here; registered services must be non-null.
			if (entry.service.isAvailable())
			{
				Class<? extends SyncTask> cls = entry.service.getActivityClass();
				if (cls != null)
				{
					serviceClasses.add(cls);
				}
			}
		}
		
		return serviceClasses;
	}
	
	/**
	 * Registers the Drive (when Titan Drive is active), cloud and FNC sync providers.
	 * **/
	public static void registerServices()
	{
		if (com.elvobex.totalmobile.sync.drive.DriveApi.isTitanDriveActive())
			com.elvobex.totalmobile.sync.drive.DriveApi.registerProvider();

		MobileCloudAPI.registerSyncProvider();
		FNCSettings.registerShareHandler();
	}
	
	public static String runServiceAction(Context ctx, 
						FileItem file,
						int option,
						String tag)
	{
		ServiceEntry service = services.get(file.serviceId());
		// Returns null when the item's service is unknown or has no action handler.
		if (service != null && service.service.getActionHandler() != null)
		{
			return service.service.getActionHandler().performAction(ctx, file, option, tag);
		}
		
		return null;
	}
	
	
	public static void registerService(String name, SyncService service)
	{
		if (log.isLoggable(Log.INFO))
			log.info("registerService:" + name);
		// Registering the same name again replaces the earlier entry.
		services.put(name, new ServiceEntry(name, service));
	}
	
	private static class ServiceEntry
	{
		public SyncService service;
		
		/**
		 * The name is not stored.
		 */
		public ServiceEntry(String name, SyncService service)
		{
			this.service = service;
		}
	}
	
	public interface ServiceActionHandler
	{
		String performAction(Context ctx, FileItem file, int option, String tag);
	}
	
	
	
}
