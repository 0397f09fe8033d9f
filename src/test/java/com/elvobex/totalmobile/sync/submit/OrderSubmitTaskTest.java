package com.elvobex.totalmobile.sync.submit;

import static com.elvobex.totalmobile.sync.SyncTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.elvobex.stubs.PortalStandIn;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.TOTALMobileApplication;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.totalmobile.sync.SyncTestSupport;
import com.elvobex.totalmobile.sync.TransferService;
import com.elvobex.model.TotalXML;
import com.elvobex.util.FilePaths;
import com.elvobex.util.PathType;

import pdf.converter.PdfConverter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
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

	private int submit(File xap) throws Exception
	{
		int before = finished.size();
		Robolectric.buildService(TransferService.class).create().get()
				.onStartCommand(TransferService.createUploadIntent(app, new FNCFileItem(xap), true), 0, 1);
		await(() -> finished.size() > before);
		return finished.get(before).getIntExtra(TransferService.TRANSFER_RESULT, Integer.MIN_VALUE);
	}

	private void logIn(String user, String password) throws Exception
	{
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		LoginDialogFragment login = new LoginDialogFragment();
		login.show(activity.getSupportFragmentManager(), "FNCCREDS");
		await(() -> login.getDialog() != null || login.getView() != null);
		android.view.View root = login.getView() != null ? login.getView() : login.getDialog().getWindow().getDecorView();
		((EditText) root.findViewById(R.id.ipUsername)).setText(user);
		((EditText) root.findViewById(R.id.ipPassword)).setText(password);
		root.findViewById(R.id.ipConfirmButton).performClick();
	}

	/** The HTML-to-PDF engine's stand-in draws with WebView and PdfDocument, which have no native side here. */
	@Implements(PdfConverter.class)
	public static class ShadowPdfConverter
	{
		@Implementation
		public void convert(Context context, String url, File target) throws Exception
		{
			String html = new String(Files.readAllBytes(new File(url.replace("file:///", "/")).toPath()), StandardCharsets.UTF_8);
			Files.write(target.toPath(), ("%PDF-1.4\n% " + html.length() + " characters\n%%EOF\n").getBytes(StandardCharsets.US_ASCII));
		}
	}

	/** An order assigned by the portal: the order group, with the portal's order id, in the report and the library. */
	private static File newOrder(String name, String orderId) throws Exception
	{
		File xap = SyncTestSupport.newReport(name);
		// the layout's own group list: the library's groups and the order group
		TotalXML report = TotalXML.openFromPath(xap.getAbsolutePath(), false);
		String layout = report.getLayout().getName();
		report.close();
		String library = new String(Files.readAllBytes(new File(FilePaths.getDirectory(PathType.FormsDirectory) + "Field/Groups.xml").toPath()), StandardCharsets.UTF_8);
		File groups = new File(FilePaths.getDirectory(PathType.LayoutsDirectory), layout + "/Field/Groups.xml");
		groups.getParentFile().mkdirs();
		Files.write(groups.toPath(), library.replace("</Groups>", "<Group GUID=\"" + ORDER_GROUP + "\" Name=\"Assignment\"><Properties>"
				+ "<Property Name=\"TopLevel\" Value=\"True\"/></Properties></Group>\n</Groups>").getBytes(StandardCharsets.UTF_8));
		File pdf = new File(FilePaths.getDirectory(PathType.LayoutsDirectory), layout + "/pdf");
		pdf.mkdirs();
		Files.write(new File(pdf, "pdf_pre.html").toPath(), "<html><body><pre>".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(pdf, "pdf_post.html").toPath(), "</pre></body></html>".getBytes(StandardCharsets.UTF_8));

		// the report inside the XAP gets the order group's instance
		String room = "<ROOM INSTANCEGUID=\"order-1\" TYPEGUID=\"" + ORDER_GROUP + "\" IPORDERID=\"" + orderId + "\"/>";
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		try (ZipInputStream in = new ZipInputStream(new java.io.FileInputStream(xap)); ZipOutputStream zip = new ZipOutputStream(out))
		{
			for (ZipEntry e; (e = in.getNextEntry()) != null; )
			{
				byte[] data = in.readAllBytes();
				if (e.getName().equalsIgnoreCase("report.xml"))
				{
					String text = new String(data, StandardCharsets.UTF_8);
					text = text.replaceFirst("<ROOMS([^>/]*)/>", "<ROOMS$1></ROOMS>").replaceFirst("<ROOMS([^>/]*)>", "<ROOMS$1>" + room);
					assertTrue(text.contains(room));
					data = text.getBytes(StandardCharsets.UTF_8);
				}
				zip.putNextEntry(new ZipEntry(e.getName()));
				zip.write(data);
			}
		}
		Files.write(xap.toPath(), out.toByteArray());
		return xap;
	}

	private static final String ORDER_GROUP = "68fbc599-0c24-4cc1-8be6-fc1d656aa1c4";

	@Test
	@Config(shadows = ShadowPdfConverter.class, instrumentedPackages = "pdf.converter")
	public void orderGoesToThePortalAsJsonAndPdf() throws Exception
	{
		File xap = newOrder("Order77", "ORD-77");
		FNCSettings.setUsername("inspector");
		FNCSettings.setPassword("secret");
		assertEquals(0, submit(xap));
		File order = new File(portal.folder, "ORD-77");
		assertEquals("50", portal.documentType("ORD-77", "ORD-77.json"));
		assertEquals("3", portal.documentType("ORD-77", "ORD-77.pdf"));
		assertTrue(new String(Files.readAllBytes(new File(order, "ORD-77.json").toPath()), StandardCharsets.UTF_8).startsWith("{"));
		assertTrue(new String(Files.readAllBytes(new File(order, "ORD-77.pdf").toPath()), StandardCharsets.US_ASCII).startsWith("%PDF"));
	}

	@Test
	public void asksForTheLoginThenGetsAndKeepsABearerToken() throws Exception
	{
		File xap = SyncTestSupport.newReport("Inspection");
		assertEquals(16, submit(xap));		// no portal login yet: the login dialog is shown
		assertNull(FNCSettings.getBearerToken());

		logIn("inspector", "wrong");
		assertTrue(FNCSettings.hasCredentials());
		assertEquals(-8, submit(xap));		// refused by the portal
		assertNull(FNCSettings.getBearerToken());

		logIn("inspector", "secret");
		// the token is kept for a day; this report holds no order id, so nothing is sent
		assertEquals(19, submit(xap));
		await(() -> FNCSettings.getBearerToken() != null);
		assertNotNull(FNCSettings.getBearerToken());
		assertTrue(FNCSettings.getTokenExpires() > System.currentTimeMillis() + 23 * 3600 * 1000L);
	}
}
