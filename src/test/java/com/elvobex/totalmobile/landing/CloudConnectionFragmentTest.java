package com.elvobex.totalmobile.landing;

import static com.elvobex.totalmobile.sync.SyncTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.elvobex.stubs.CloudStandIn;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.totalmobile.sync.SyncTestSupport;
import com.elvobex.totalmobile.sync.total.PairingHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The cloud connection screen pairs with the desktop program through the cloud stand-in, and breaks it. */
@RunWith(RobolectricTestRunner.class)
public class CloudConnectionFragmentTest
{
	/**
	 * Joins the texts of the four digit views; the leading "" makes + concatenate the
	 * CharSequences into a String.
	 */
	private static String digits(View v)
	{
		// The code counts as shown once the joined text has four characters.
		return "" + ((TextView) v.findViewById(R.id.sync_pairing_digit1)).getText() + ((TextView) v.findViewById(R.id.sync_pairing_digit2)).getText()
				+ ((TextView) v.findViewById(R.id.sync_pairing_digit3)).getText() + ((TextView) v.findViewById(R.id.sync_pairing_digit4)).getText();
	}

	@Test
	public void showsTheCodeAndPairsWhenTheDesktopConfirmsIt() throws Exception
	{
		SyncTestSupport.startApp();
		CloudStandIn cloud = (CloudStandIn) new CloudStandIn(SyncTestSupport.newFolder("cloud")).start();
		try
		{
			TOTALMobilePreferences.getPreferences().getSharedPreferences().edit().putString("syncurl", cloud.url()).commit();
			ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
			FragmentActivity activity = controller.get();

			CloudConnectionFragment screen = CloudConnectionFragment.newInstance(null);
			screen.show(activity.getSupportFragmentManager(), "cloud");
			await(() -> screen.getView() != null && digits(screen.getView()).length() == 4);
			View view = screen.getView();
			assertEquals(View.VISIBLE, view.findViewById(R.id.cloud_connect).getVisibility());

			assertTrue(cloud.confirmPairing(digits(view)));
			await(() -> view.findViewById(R.id.cloud_success).getVisibility() == View.VISIBLE);
			assertTrue(PairingHelper.isPaired());
			screen.dismiss();

			// opened again when paired, it offers to disconnect
			CloudConnectionFragment again = CloudConnectionFragment.newInstance(null);
			again.show(activity.getSupportFragmentManager(), "cloud2");
			await(() -> again.getView() != null && again.getView().findViewById(R.id.cloud_disconnect).getVisibility() == View.VISIBLE);
			again.getView().findViewById(R.id.pairbreak_disconnect).performClick();
			// the app goes to the background before the server answers
			controller.pause().stop();
			await(() -> !PairingHelper.isPaired());
			assertFalse(cloud.isPaired(PairingHelper.getPairingGuid()));
		}
		finally
		{
			cloud.stop();
		}
	}
}
