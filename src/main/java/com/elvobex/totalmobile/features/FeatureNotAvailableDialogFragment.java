/*
 * Shows why a feature is locked and offers Buy or Later. The screen size read in onAttach picks
 * one of two paths: tablets get an AlertDialog with its own buttons from onCreateDialog, and
 * phones get a full-screen themed dialog whose view comes from onCreateView. Either way,
 * setupButtons loads the message HTML into the layout's WebView, fetching the message URL when
 * online. Buy hands off to FeatureManager's purchase flow.
 */
package com.elvobex.totalmobile.features;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;

import com.elvobex.log.TaggedLogger;
import com.elvobex.totalmobile.R;
import com.elvobex.util.DeviceUtils;
import com.elvobex.util.LangUtils;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class FeatureNotAvailableDialogFragment extends DialogFragment {
    static {
        TaggedLogger.forTag("FeatureNotAvailableDialogFragment");
    }

    /**
     * Must be set with setMessage before the view is built, since loadMessage reads its URL and
     * text.
     */
    private FeatureMessage message;
    private View view;
    private boolean isTablet = false;

    /**
     * On tablets the layout's own button row and divider are hidden because the AlertDialog
     * supplies Buy and Later; on phones the layout's buttons are wired instead.
     */
    private void setupButtons(View view) {
        loadMessage(view);
        if (isTablet) {
            View btnLayout = view.findViewById(R.id.button_layout);
            if (btnLayout != null) {
                btnLayout.setVisibility(View.GONE);
            }
            View divider = view.findViewById(R.id.divider);
            if (divider != null) {
                divider.setVisibility(View.GONE);
            }
        } else {
            View buyBtn = view.findViewById(R.id.btn_buy);
            if (buyBtn != null) {
                buyBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBuyClicked();
                    }
                });
            }
            View laterBtn = view.findViewById(R.id.btn_later);
            if (laterBtn != null) {
                laterBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            }
        }
    }

    /**
     * Needs FeatureManager.init to have run; the dialog closes right after the purchase flow is
     * launched.
     */
    private void onBuyClicked() {
        FeatureManager.getInstance().purchaseProVersion(getActivity());
        dismiss();
    }

    /**
     * When online, it fetches the message URL in the background and shows the response body. An
     * empty URL, an I/O error or an empty body falls back to the bundled text, which is shown at
     * once when offline.
     */
    private void loadMessage(final View view) {
        if (DeviceUtils.isNetworkConnected(getActivity())) {
            new AsyncTask<String, Void, String>() {

                @Override
                protected String doInBackground(String... params) {
                    if (params == null || LangUtils.isEmpty(params[0])) {
                        return null;
                    }
                    HttpGet get = new HttpGet(params[0]);
                    // Both limits are 1000 ms, one for connecting and one for socket inactivity,
                    // so a slow server falls back to the bundled text quickly.
                    DefaultHttpClient client = new DefaultHttpClient(getParams(1000, 1000));
                    try {
                        HttpResponse resp = client.execute(get);
                        String resString = EntityUtils.toString(resp.getEntity(), "UTF-8");
                        return resString;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(String response) {
                    // Runs on the main thread, where the WebView may be touched.
                    if (LangUtils.isEmpty(response)) {
                        showHtml(view, message.getText());
                    } else {
                        showHtml(view, response);
                    }
                    super.onPostExecute(response);
                }

                // The first argument is the socket read timeout and the second is the connection
                // timeout.
                private HttpParams getParams(int timeOut, int connTimeout) {
                    BasicHttpParams params = new BasicHttpParams();
                    HttpConnectionParams.setConnectionTimeout(params, connTimeout);
                    HttpConnectionParams.setSoTimeout(params, timeOut);
                    return params;
                }

            }.execute(message.getUrl());
        } else {
            showHtml(view, message.getText());
        }
    }

    private void showHtml(View view, String html) {
        WebView webView;
        webView = (WebView) view.findViewById(R.id.webview);
        // Layouts without a webview are skipped silently.
        if (webView != null) {
            webView.loadData(html, "text/html", null);
        }
    }

    /**
     * Sizes a tablet dialog's window to a share of the screen: 90% on large screens, 80% on
     * extra-large screens and full size otherwise. Example: a 1280x800 large screen gives 1152x720
     * pixels.
     */
    private void resizeDialog(Dialog dialog) {
        if (dialog == null || isDetached()) {
            return;
        }
        if (isTablet && isTablet) {
            float pctWidth = 1.0f;
            float pctHeight = 1.0f;
            if (DeviceUtils.isLargeScreen(getActivity())) {
                pctWidth = 0.9f;
                pctHeight = 0.9f;
            } else if (DeviceUtils.isXLargeScreen(getActivity())) {
                pctWidth = 0.8f;
                pctHeight = 0.8f;
            }
            DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
            int width = (int) (pctWidth * metrics.widthPixels);
            int height = (int) (pctHeight * metrics.heightPixels);
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void setMessage(FeatureMessage message) {
        this.message = message;
    }

    @Override
    public void onAttach(Activity activity) {
        // onAttach runs before onCreate, onCreateDialog and onCreateView, which all branch on this
        // flag.
        isTablet = DeviceUtils.isLargeScreen(activity) || DeviceUtils.isXLargeScreen(activity);
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (!isTablet) {
            // Applied before the dialog exists, so phones show it with the Holo Light theme.
            setStyle(2, android.R.style.Theme_Holo_Light);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (isTablet) {
            // Tablets supply their content through the AlertDialog built in onCreateDialog
            // instead.
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        // Inflated with no parent, so the root's own layout parameters are not applied.
        view = inflater.inflate(R.layout.feature_not_available_fragment_layout, null);
        setupButtons(view);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Screen dimensions change on rotation, so the window size is computed again.
        resizeDialog(getDialog());
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // Resizing here applies the size once the dialog window exists.
        resizeDialog(getDialog());
        super.onResume();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (isTablet) {
            android.app.AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setPositiveButton("Buy", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onBuyClicked();
                }
            });
            builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                }
            });
            view = getActivity().getLayoutInflater().inflate(R.layout.feature_not_available_fragment_layout, null);
            setupButtons(view);
            builder.setView(view);
            AlertDialog dialog = builder.create();
            // Only Buy, Later or the back key close it; taps outside are ignored.
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        } else {
            return super.onCreateDialog(savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
