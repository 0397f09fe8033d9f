/*
 * Decides whether features and layouts are unlocked and shows the not-available dialog when they
 * are not. One instance, made by init, is shared through getInstance. With unlockAll false the
 * constructor binds the Play billing service. Once it connects, a background thread stores the
 * owned subscription SKUs in preferences, and the enabled checks open an item when any of its
 * level values is among those stored upgrades. Feature definitions and message texts are parsed
 * lazily on first use.
 */
package com.elvobex.totalmobile.features;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.elvobex.log.TaggedLogger;
import com.elvobex.model.Layout;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.totalmobile.sync.total.PairingHelper;
import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FeatureManager {
    private static final TaggedLogger log = TaggedLogger.forTag("FeatureManager");

// set to false to turn on subscriptions
    @SuppressWarnings("ConstantConditions")
    private static boolean unlockAll = true;

    /**
     * Null until init runs, so callers of getInstance depend on init having been called first.
     */
    private static FeatureManager instance;

    private Context context;

    private IInAppBillingService billingService;
    private boolean billingConnected;
    private ServiceConnection serviceConnection;
    /**
     * Both maps stay null after a failed parse, and the accessors call loadFeatureFiles again
     * while either one is null.
     */
    private HashMap<String, FeatureInfo> featureInfos;
    private Map<String, FeatureMessage> featureMessages;

    public FeatureManager(Context context) {
        this.context = context;
        if (!unlockAll) {
            bindBillingService();
        }
    }

    /**
     * Asks billing API version 3 for the details of the tmpro subscription and logs each returned
     * JSON entry. It needs a connected billingService, and every remote or JSON error is only
     * logged.
     */
    private void queryAvailablePurchases() {
        ArrayList<String> availableSkus = new ArrayList<>();
        availableSkus.add("tmpro");

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", availableSkus);

        try {
            Bundle skuDetails = billingService.getSkuDetails(3, context.getPackageName(), "subs", querySkus);
            // Zero is the success code of this billing API; any other code skips the list.
            if (skuDetails.getInt("RESPONSE_CODE") == 0) {
                ArrayList<String> detailsList = skuDetails.getStringArrayList("DETAILS_LIST");
                for (String skuDetail : detailsList) {
                    JSONObject skuDetailObject = new JSONObject(skuDetail);
                    skuDetailObject.getString("productId");
                    skuDetailObject.getString("price");
                    if (log.isLoggable(Log.DEBUG)) {
                        log.debug("getAvailablePurchases: " + skuDetail);
                    }
                }
            }
        } catch (Throwable th) {
            log.errorWithThrowable("getAvailablePurchases", "remote exception", th);
        }
        if (log.isLoggable(Log.DEBUG)) {
            log.debug("getAvailablePurchases");
        }
    }

    public static FeatureManager getInstance() {
        return instance;
    }

    /**
     * Hands the SKUs of the subscriptions the store reports as owned to setUpgrades; a null list
     * returns early and leaves the stored upgrades as they were.
     */
    private void restorePreviousPurchases() {
        try {
            Bundle ownedItems = billingService.getPurchases(3, context.getPackageName(), "subs", null);
            ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            if (ownedSkus == null) {
                return;
            }
            HashSet<String> skus = new HashSet<>();
            skus.addAll(ownedSkus);
            TOTALMobilePreferences.getPreferences().setUpgrades(skus);
        } catch (Throwable th) {
            log.errorWithThrowable("getPreviousPurchases", "remote exception", th);
        }
    }

    /**
     * Each call builds a new instance and drops the previous one without calling its dispose.
     */
    public static void init(Context context) {
        instance = new FeatureManager(context);
    }

    /**
     * Each map is parsed only while it is still null, so a map that loaded is kept when the other
     * one fails; a failure is logged and leaves that field null.
     */
    private void loadFeatureFiles() {
        FeatureLevelsParser featureLevelsParser = new FeatureLevelsParser(context);
        FeatureMessagesParser featureMessagesParser = new FeatureMessagesParser(context);
        if (featureInfos == null) {
            try {
                featureInfos = featureLevelsParser.parse();
            } catch (Throwable th) {
                log.errorWithThrowable("parseFeatureFiles", "failed to parse features", th);
            }
        }
        if (featureMessages == null) {
            try {
                featureMessages = featureMessagesParser.parse();
            } catch (Throwable th) {
                log.errorWithThrowable("parseFeatureFiles", "failed to parse features", th);
            }
        }
    }

    /**
     * Binds to the Play Store package explicitly; billingService stays null until
     * onServiceConnected runs later on the main thread.
     */
    private void bindBillingService() {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                billingService = IInAppBillingService.Stub.asInterface(service);
                billingConnected = true;
                try {
                    // The restore and query calls are blocking remote calls, so they run on a new
                    // thread rather than on the main thread that delivers this callback.
                    int response = billingService.isBillingSupported(3, context.getPackageName(), "subs");
                    if (response == 0) {
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                restorePreviousPurchases();
                                queryAvailablePurchases();
                            }
                        });
                        thread.start();
                    }
                } catch (Throwable th) {
                    log.errorWithThrowable("setupBillingService", th.getLocalizedMessage(), th);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // With both fields cleared, dispose skips unbinding and refreshPurchases does
                // nothing until the service reconnects.
                billingService = null;
                billingConnected = false;
            }
        };
        Intent billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        billingIntent.setPackage("com.android.vending");
        context.bindService(billingIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void showNoCloudDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("No Cloud Connection");
        builder.setMessage("You must be connected to the cloud to make purchases");
        builder.setPositiveButton("OK", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Unbinds only while a service is connected; an unbind error is logged and swallowed.
     */
    public void dispose() {
        if (context != null && billingService != null && billingConnected) {
            try {
                context.unbindService(serviceConnection);
            } catch (Throwable th) {
                log.errorWithThrowable("dispose", "", th);
            }
        }
    }

    /**
     * Resolves in two steps: the feature key gives a message key from the levels map, and that
     * message key gives the text from the messages map. Example: a FEATURE whose MESSAGE is m1
     * returns the MESSAGE element named m1, while an unknown feature or message key returns the
     * fixed unavailable text with a null URL.
     */
    public FeatureMessage getFeatureMessage(String key) {
        if (featureInfos == null || featureMessages == null) {
            loadFeatureFiles();
        }
        FeatureMessage message = null;
        FeatureInfo info = featureInfos.get(key);
        if (info != null && featureMessages.containsKey(info.getMessage())) {
            message = featureMessages.get(info.getMessage());
        }
        if (message == null) {
            message = new FeatureMessage(null, "This feature is currently unavailable.");
        }
        return message;
    }

    /**
     * Skips the levels map and uses the layout's own message id; a null layout or an unknown id
     * gives the fixed Pro text with no URL.
     */
    public FeatureMessage getLayoutMessage(Layout layout) {
        if (featureInfos == null || featureMessages == null) {
            loadFeatureFiles();
        }
        FeatureMessage message = null;
        if (layout != null && featureMessages.containsKey(layout.getMessageId())) {
            message = featureMessages.get(layout.getMessageId());
        }
        if (message == null) {
            message = new FeatureMessage(null, "This form requires Titan for Mobile Pro.");
        }
        return message;
    }

    /**
     * With unlockAll off, a feature without Android levels is open to all; otherwise it is open
     * when any of its level values is a stored upgrade. Example: levels tmpro and x with stored
     * upgrades {tmpro} return true at the first level.
     */
    public boolean isFeatureEnabled(String key) {
        if (unlockAll) {
            return true;
        }
        if (featureInfos == null) {
            loadFeatureFiles();
        }
        FeatureInfo info = featureInfos.get(key);
        if (info.getLevels() != null && !info.getLevels().isEmpty()) {
            if (!isLicensed(context)) {
                return false;
            }
            TOTALMobilePreferences preferences = TOTALMobilePreferences.getPreferences();
            for (FeatureInfo.FeatureLevel level : info.getLevels()) {
                if (preferences.hasUpgrade(level.value)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Same rule as isFeatureEnabled, but the levels come from the Layout itself, and a null layout
     * counts as locked.
     */
    public boolean isLayoutEnabled(Layout layout) {
        if (unlockAll) {
            return true;
        }
        if (layout == null) {
            return false;
        }
        if (layout.getLevels() != null && !layout.getLevels().isEmpty()) {
            if (!isLicensed(context)) {
                return false;
            }
            TOTALMobilePreferences preferences = TOTALMobilePreferences.getPreferences();
            for (Layout.Level level : layout.getLevels()) {
                if (preferences.hasUpgrade(level.value)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * On RESULT_OK it parses INAPP_PURCHASE_DATA and stores its productId as an upgrade, returning
     * true; any other result, or data that cannot be parsed, returns false. data must be non-null.
     */
    public boolean onPurchaseResult(int requestCode, int resultCode, Intent data) {
        data.getIntExtra("RESPONSE_CODE", 0);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String sku = null;

        if (resultCode == Activity.RESULT_OK) {
            try {
                JSONObject jo = new JSONObject(purchaseData);
                sku = jo.getString("productId");
                TOTALMobilePreferences.getPreferences().addUpgrade(sku);
                return true;
            }
            catch (JSONException e) {
                log.errorWithThrowable("onPurchaseResult", "error retrieving sku", e);
            }
        }

        return false;
    }

    /**
     * Needs cloud pairing first, otherwise shows the no-cloud dialog. Launches the buy intent for
     * the tmpro subscription with request code 4444, so the outcome arrives in the activity's
     * onActivityResult under that code. A non-zero response code returns silently, and remote
     * errors are logged.
     */
    public void purchaseProVersion(Activity activity) {
        if (!PairingHelper.isPaired()) {
            showNoCloudDialog(activity);
            return;
        }

        try {
            Bundle subscriptionBundle = billingService.getBuyIntent(3, context.getPackageName(), "tmpro", "subs", null);
            if (subscriptionBundle.getInt("RESPONSE_CODE") != 0) {
                return;
            }
            PendingIntent pendingIntent = (PendingIntent)subscriptionBundle.getParcelable("BUY_INTENT");
            IntentSender intentSender = pendingIntent.getIntentSender();
            activity.startIntentSenderForResult(intentSender, 4444, null, 0, 0, 0);

        } catch (Throwable th) {
            log.errorWithThrowable("purchaseProVersion", "remote exception", th);
        }
    }

    /**
     * Unlike the connect callback, this runs both billing calls on the caller's thread.
     */
    public void refreshPurchases() {
        if (!unlockAll && billingConnected) {
            restorePreviousPurchases();
            queryAvailablePurchases();
        }
    }

    /**
     * The activity must be a FragmentActivity because of the cast used to reach its support
     * FragmentManager; the dialog is tagged with its class name.
     */
    public void showFeatureDialog(Activity activity, String featurekey) {
        if (featureInfos == null || featureMessages == null) {
            loadFeatureFiles();
        }
        FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
        FeatureNotAvailableDialogFragment dialogFragment = new FeatureNotAvailableDialogFragment();
        FeatureMessage message = getFeatureMessage(featurekey);
        dialogFragment.setMessage(message);
        dialogFragment.show(fm, FeatureNotAvailableDialogFragment.class.getName());
    }

    public void showLayoutDialog(Activity activity, Layout layout) {
        if (featureInfos == null || featureMessages == null) {
            loadFeatureFiles();
        }
        FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
        FeatureNotAvailableDialogFragment dialogFragment = new FeatureNotAvailableDialogFragment();
        FeatureMessage message = getLayoutMessage(layout);
        dialogFragment.setMessage(message);
        dialogFragment.show(fm, FeatureNotAvailableDialogFragment.class.getName());
    }

    public static boolean isLicensed(Context context) {
        return true;
    }
}
