/*
 * Robolectric tests that run ErrorLog against a local test server. A record sent while the
 * shadowed network is up arrives at once. One logged while it is down is written as a .ulg file
 * and sent later by sendQueuedLogs. A queued record survives a failed send and goes out on the
 * next try. setUp starts the app and the server and points the elog.url system property at it;
 * tearDown stops the server and clears the property.
 */
package com.elvobex.log;

import static com.elvobex.totalmobile.sync.SyncTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.elvobex.stubs.ELogStandIn;
import com.elvobex.totalmobile.TOTALMobileConstants;
import com.elvobex.totalmobile.sync.SyncTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/** E-log records reach the logging server, or wait on disk while offline and are sent later. */
@RunWith(RobolectricTestRunner.class)
public class ErrorLogTest
{
	private ELogStandIn server;

	@Before
	public void setUp() throws Exception
	{
		SyncTestSupport.startApp();
		server = (ELogStandIn) new ELogStandIn().start();
		// The tests steer ErrorLog to an endpoint by changing this property, as the failing-upload
		// test does.
		System.setProperty("elog.url", server.url() + "elogsvc/logging.asmx");
	}

	@After
	public void tearDown()
	{
		server.stop();
		System.clearProperty("elog.url");
	}

	private static int queued()
	{
		// The queue size is the number of .ulg files in the log directory; a missing directory
		// lists as null and counts 0.
		File[] files = ErrorLogContext.getInstance().getLogDirectory().listFiles((d, n) -> n.endsWith(".ulg"));
		return files == null ? 0 : files.length;
	}

	@Test
	public void recordIsSentOrQueuedOfflineAndSentLater() throws Exception
	{
		ErrorLog.logMessage("ErrorLogTest", "online", TOTALMobileConstants.LogActivityType.ActivityTypeUploadFiles.getResult(), "P2ID-1", false);
		await(() -> server.records().size() == 1);
		// The fourth argument to logMessage arrives at the server as the strMessage field.
		assertEquals("P2ID-1", server.records().get(0).get("strMessage"));

		ConnectivityManager cm = (ConnectivityManager) ErrorLogContext.getInstance().getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		// A null active network makes the next log call queue the record; the original network
		// info is kept so it can be restored.
		shadowOf(cm).setActiveNetworkInfo(null);
		ErrorLog.logMessage("ErrorLogTest", "offline", TOTALMobileConstants.LogActivityType.ActivityTypeUploadFiles.getResult(), "P2ID-2", false);
		// This is checked without waiting, so the offline record must already be on disk when
		// logMessage returns.
		assertEquals(1, queued());
		assertEquals(1, server.records().size());

		shadowOf(cm).setActiveNetworkInfo(online);
		ErrorLog.sendQueuedLogs(ErrorLogContext.getInstance().getAppContext());
		// Waits for both the delivery and the removal of the queued file.
		await(() -> server.records().size() == 2 && queued() == 0);
		assertEquals("P2ID-2", server.records().get(1).get("strMessage"));
	}

	@Test
	public void queuedRecordIsKeptWhenItsUploadFails() throws Exception
	{
		ConnectivityManager cm = (ConnectivityManager) ErrorLogContext.getInstance().getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		ErrorLog.logMessage("ErrorLogTest", "offline", TOTALMobileConstants.LogActivityType.ActivityTypeUploadFiles.getResult(), "P2ID-3", false);
		shadowOf(cm).setActiveNetworkInfo(online);

		// An endpoint the server does not serve makes the send fail; the test then waits for an
		// "insertLog" line under the ErrorLog tag as the sign that the attempt has ended.
		System.setProperty("elog.url", server.url() + "elogsvc/missing.asmx");
		ErrorLog.sendQueuedLogs(ErrorLogContext.getInstance().getAppContext());
		await(() -> ShadowLog.getLogsForTag("ErrorLog").stream().anyMatch(l -> l.msg.startsWith("insertLog")));

		System.setProperty("elog.url", server.url() + "elogsvc/logging.asmx");
		ErrorLog.sendQueuedLogs(ErrorLogContext.getInstance().getAppContext());
		// The server had no records before, so this one can only be the record kept from the
		// failed attempt.
		await(() -> server.records().size() == 1 && queued() == 0);
		assertEquals("P2ID-3", server.records().get(0).get("strMessage"));
	}
}
