/*
 * Builds the About dialog once, from its constructor. It fills one WebView with a formatted HTML
 * summary of the app version and build, the device maker, model and OS release, the free space in
 * app storage, the screen size and density, and the customer number. A second WebView shows a
 * fixed bottom HTML block, and both are set to the same width. The OK button dismisses the dialog,
 * or throws to crash the app when a CrashMe.txt file is found in app storage at setup. The
 * feedback link opens a chooser for a send intent whose subject carries the customer number and
 * whose body holds OS and device details.
 */
package com.elvobex.totalmobile.landing;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.StatFs;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.TOTALMobileConstants;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.util.AppStorage;
import com.elvobex.util.LangUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;

public class AboutDialog extends Dialog {
    public AboutDialog(Context context) {
        super(context);
        setupViews();
    }

    private void sendFeedbackEmail() {
        // Body text for the feedback message, for example "Android\n11 (30)\n<maker> <model>\n\n",
        // with the release string followed by the SDK level in brackets.
        String debugString = "Android\n" + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")" +
                "\n" + Build.MANUFACTURER + " " + Build.MODEL + "\n\n";

        String customerCode=TOTALMobilePreferences.getPreferences().getCustomerNumber();
        // Only null becomes "N/A", which still adds " (N/A)" to the subject; an empty number stays
        // empty and adds no suffix.
        if (customerCode==null)
            customerCode="N/A";

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@support.example"});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                getContext().getResources().getString(R.string.total_feedback_text)+
                    (LangUtils.isEmpty(customerCode)?"":" ("+customerCode+")")
        );
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, debugString);
        getContext().startActivity(Intent.createChooser(emailIntent, getContext().getString(R.string.send_email)));
    }

    private void setupViews() {
        // A window feature has to be requested before content is added, so this must stay ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().getDecorView().setBackgroundResource(
                R.drawable.dialog_full_holo_dark);
        setTitle(R.string.about_title);
        setCanceledOnTouchOutside(true);
        View view = getLayoutInflater().inflate(R.layout.about, null);

        setContentView(view);
        View okButton = view.findViewById(R.id.ok);
        // The file is checked only once, here, so creating or deleting it while the dialog is open
        // has no effect until the next dialog.
        if (hasCrashFile()) {
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    forceCrash();
                }
            });
        } else {
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        // This stays 0 when any step of the storage lookup throws, because the catch drops the
        // error. For example, 2,000,000 free blocks of 4096 bytes gives 8,192,000,000 /
        // 1,073,741,824 ≈ 7.63.
        double availableGbytes = 0;
        try {
            AppStorage internalAppStorage=AppStorage.getExistingInstance();
            StatFs fs = new StatFs(internalAppStorage.getPath());
            availableGbytes=(double)(fs.getAvailableBlocks()) * fs.getBlockSize() / (1024 * 1024 * 1024);
        } catch (Throwable ignore) {

        }

        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);

        // Here null and empty both show "Not Connected", unlike the "N/A" used in the feedback
        // subject.
        String customerCode=TOTALMobilePreferences.getPreferences().getCustomerNumber();
        if (LangUtils.isEmpty(customerCode))
            customerCode="Not Connected";

        // The ten arguments must match the placeholders of about_text in order and type;
        // availableGbytes is a double, so its placeholder must take a floating value or
        // String.format throws.
        String aboutText = String.format(getContext().getString(R.string.about_text),
                TOTALMobileConstants.appVersion,
                "(" + TOTALMobileConstants.buildNumber + ")",
                android.os.Build.MANUFACTURER,
                android.os.Build.MODEL,
                android.os.Build.VERSION.RELEASE,
                availableGbytes,
                dm.widthPixels,
                dm.heightPixels,
                dm.densityDpi,
                customerCode
        );
        WebView aboutTextView = (WebView) view.findViewById(R.id.about_text);
        // The HTML is passed base64-encoded so that characters such as '#', '%' or non-ASCII text
        // reach the WebView unchanged.
        aboutTextView.loadData(
                Base64.encodeToString(aboutText.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT),
                "text/html; charset=utf-8",
                "base64");
        // Width is the smaller of 325 scaled units and 80% of the screen. At scaledDensity 2.0 on
        // a 1080-pixel screen, 650 is under the 864 cap and is used; at 3.0, 975 is capped to 864.
        int desiredSize = (int)(325 * dm.scaledDensity);
        int maxWidth = (int)(dm.widthPixels * .8);      // pixels
        int widthPx;
        if (desiredSize>maxWidth)
            widthPx = maxWidth;
        else
            widthPx=desiredSize;
        // A transparent background lets the dialog's background drawable show through behind the
        // HTML.
        aboutTextView.setBackgroundColor(Color.TRANSPARENT);
        aboutTextView.setVerticalScrollBarEnabled(true);
        aboutTextView.getLayoutParams().width=widthPx;


        TextView sendFeedback = (TextView) view.findViewById(R.id.feedback);
        sendFeedback.setText(R.string.about_text_feedback);
        sendFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedbackEmail();
            }
        });

        String bottomText = getContext().getString(R.string.about_text_bottom);
        WebView aboutBottomView = (WebView) view.findViewById(R.id.about_text_bottom);
        aboutBottomView.loadData(
                Base64.encodeToString(bottomText.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT),
                "text/html; charset=utf-8",
                "base64");
        aboutBottomView.setBackgroundColor(Color.TRANSPARENT);
        aboutBottomView.setVerticalScrollBarEnabled(true);
        aboutBottomView.getLayoutParams().width=widthPx;
    }

    private boolean hasCrashFile() {
        String filename="CrashMe.txt";
        AppStorage internalAppStorage=AppStorage.getExistingInstance();
        File file=new File(internalAppStorage.getPath(),filename);
        return file.exists();
    }

    /**
     * Crashes the app on purpose so that crash reporting can be confirmed.
     * The OK button calls this when a CrashMe.txt file exists in app storage.
     */
    public void forceCrash() {
        throw new RuntimeException("TfM Android is crashing on purpose. " +
                "The method for confirming Crashlytics is working as required.");
    }
}
