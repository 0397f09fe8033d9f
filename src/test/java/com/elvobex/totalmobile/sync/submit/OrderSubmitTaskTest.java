/*
 * Submits reports to the inspection portal through TransferService uploads of FNCFileItem, against
 * a PortalStandIn server whose host setUp stores under the "inspectionporthost" preference. Each
 * submit waits for the next completed-transfer intent and returns its result code. One test sets
 * the portal credentials directly and checks the stored JSON and PDF documents. The other follows
 * the result codes from no login, through a refused login, to a kept bearer token.
 */
package com.elvobex.totalmobile.sync.submit;

import static com.elvobex.totalmobile.sync.SyncTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.elvobex.stubs.PortalStandIn;
import com.elvobex.totalmobile.TOTALMobileApplication;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.totalmobile.sync.SyncTestSupport;
import com.elvobex.totalmobile.sync.TransferService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Submitting an order to the inspection portal: the login it needs and the bearer token it keeps. */
@RunWith(RobolectricTestRunner.class)
public class OrderSubmitTaskTest
{
	private TOTALMobileApplication app;
	private PortalStandIn portal;
	private final List<Intent> finished = new ArrayList<>();

	@Before
	public void setUp() throws Exception
	{
		app = SyncTestSupport.startApp();
		portal = (PortalStandIn) new PortalStandIn(SyncTestSupport.newFolder("portal")).start();
		portal.addAccount("inspector", "secret");
		TOTALMobilePreferences.getPreferences().getSharedPreferences().edit().putString("inspectionporthost", portal.host()).commit();
		SyncTestSupport.collectFinishedTransfers(finished);
	}

	@After
	public void tearDown()
	{
		portal.stop();
	}

	/**
	 * Returns the TRANSFER_RESULT of the first intent finished after the start, or
	 * Integer.MIN_VALUE if it has none.
	 */
	private int submit(File xap) throws Exception
	{
		int before = finished.size();
		Robolectric.buildService(TransferService.class).create().get()
				.onStartCommand(TransferService.createUploadIntent(app, new FNCFileItem(xap), true), 0, 1);
		await(() -> finished.size() > before);
		return finished.get(before).getIntExtra(TransferService.TRANSFER_RESULT, Integer.MIN_VALUE);
	}

	/**
	 * The dialog needs the fragment manager of a fully set-up activity; SyncTestSupport then
	 * enters the user and password into it.
	 */
	private void logIn(String user, String password) throws Exception
	{
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		LoginDialogFragment login = new LoginDialogFragment();
		login.show(activity.getSupportFragmentManager(), "FNCCREDS");
		SyncTestSupport.logIn(login, user, password);
	}

	@Test
	public void orderGoesToThePortalAsJsonAndPdf() throws Exception
	{
		File xap = SyncTestSupport.newOrder("Order77", "ORD-77");
		FNCSettings.setUsername("inspector");
		FNCSettings.setPassword("secret");
		assertEquals(0, submit(xap));
		// The portal keeps each order's documents in a folder named after the order id.
		File order = new File(portal.folder, "ORD-77");
		// Document types are compared as the strings the portal recorded: 50 for the JSON, 3 for
		// the PDF.
		assertEquals("50", portal.documentType("ORD-77", "ORD-77.json"));
		assertEquals("3", portal.documentType("ORD-77", "ORD-77.pdf"));
		// the JSON document carries the subject's address from the Property group
		JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(order, "ORD-77.json").toPath()), StandardCharsets.UTF_8));
		assertEquals("12 Elm Street", json.getJSONObject("property").getJSONObject("address").getString("streetAddress"));
		// Every PDF file begins with %PDF, so this shows that a PDF was sent rather than the JSON
		// or the raw report.
		assertTrue(new String(Files.readAllBytes(new File(order, "ORD-77.pdf").toPath()), StandardCharsets.US_ASCII).startsWith("%PDF"));
	}

	@Test
	public void asksForTheLoginThenGetsAndKeepsABearerToken() throws Exception
	{
		File xap = SyncTestSupport.newReport("Inspection");
		assertEquals(16, submit(xap));		// no portal login yet: the login dialog is shown
		assertNull(FNCSettings.getBearerToken());

		logIn("inspector", "wrong");
		// The dialog keeps the typed credentials without checking them; only the portal refuses
		// them, on submit.
		assertTrue(FNCSettings.hasCredentials());
		assertEquals(-8, submit(xap));		// refused by the portal
		assertNull(FNCSettings.getBearerToken());

		logIn("inspector", "secret");
		// the token is kept for a day; this report holds no order id, so nothing is sent
		assertEquals(19, submit(xap));
		// The token may be stored after the finished intent, so the test waits for it.
		await(() -> FNCSettings.getBearerToken() != null);
		assertNotNull(FNCSettings.getBearerToken());
		// 23 hours rather than 24 leaves slack for the time between issue and this check: a token
		// issued at T and expiring at T+24h passes while the clock is under T+1h.
		assertTrue(FNCSettings.getTokenExpires() > System.currentTimeMillis() + 23 * 3600 * 1000L);
	}
}
