package com.elvobex.totalmobile.landing;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elvobex.log.TaggedLogger;
import com.elvobex.sketcher.sketchpro.LicenseStorage;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.TOTALMobileConstants;
import com.elvobex.totalmobile.sync.drive.DriveApi;
import com.elvobex.totalmobile.sync.drive.DriveSession;
import com.elvobex.totalmobile.sync.submit.FNCSettings;
import com.elvobex.totalmobile.sync.total.PairingHelper;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * This is the fragment that handles the sidebar.
 *
 */
public class SidebarFragment
    extends Fragment
    implements SlidingMenu.OnDrawerDragListener, SlidingMenu.OnCloseListener, SlidingMenu.OnOpenListener, SlidingMenu.OnClosedListener {
    /**
     * Receives a click for each id passed to newInstance, and a notification after each refresh in
     * onOpen(). Instances are only held weakly.
     */
    public interface SidebarListener {
        void onSidebarItemClick(int id);
        void onSidebarRefresh();
    }

    private static TaggedLogger LOG = TaggedLogger.forTag(SidebarFragment.class.getName());

    private View rootView;
    /**
     * Ids that get click handlers in onCreateView; it is only read there, so it must be set before
     * the view is created. Null means no item is clickable.
     */
    private int[] sidebarIds = null;
    /**
     * Weak references, so a registered listener such as the attached activity is not kept alive by
     * this fragment. Cleared entries are skipped but never removed.
     */
    private ArrayList<WeakReference<SidebarListener>> listeners = new ArrayList<WeakReference<SidebarListener>>();

    /**
     * Re-reads login and pairing state on every call. Does nothing until onCreateView has set
     * rootView. The login text and indicator views are used without a null check, unlike the
     * optional views below.
     */
    private void refreshSidebar() {
        if(rootView == null) return;

        //  Update ALML2YOU text/icon
        TextView textView = (TextView)rootView.findViewById(R.id.sidebar_almlogin);
        ImageView imageView = (ImageView)rootView.findViewById(R.id.sidebar_almlogin_indicator);
        if (DriveApi.hasCredentials()) {
            textView.setText(DriveSession.getInstance().getUserDisplayName());

            imageView.setVisibility(View.GONE);
        }
        else {
            textView.setText(R.string.sidebar_almlogin_connect);

            imageView.setVisibility(View.VISIBLE);
        }

        //  Update Mobile Cloud text
        textView = (TextView)rootView.findViewById(R.id.sidebar_cloudconnection);
        // Order matters: showElogs wins over pairing state, and pairing is checked before the
        // access token, so a paired device never shows the pending text.
        if (TOTALMobileConstants.showElogs) {
            textView.setText(getString(R.string.sidebar_sync_options));
        }
        else if (PairingHelper.isPaired()) {
            textView.setText(getResources().getString(R.string.sidebar_mobilecloud_disconnect));
        }
        else if (PairingHelper.hasAccessToken()) {
            textView.setText(getResources().getString(R.string.sidebar_mobilecloud_connect_pending));
        }
        else {
            textView.setText(getResources().getString(R.string.sidebar_mobilecloud_connect));
        }

        //  Only show Clear SketchPro button when the user is signed-in to SketchPro
        int isSketchProLoggedIn = (LicenseStorage.isSignedIn(rootView.getContext()) ? View.VISIBLE : View.GONE);
        View v = rootView.findViewById(R.id.sidebar_clearsketchpro);
        if(v != null) {
            v.setVisibility(isSketchProLoggedIn);
        }
        v = rootView.findViewById(R.id.sidebar_clearsketchpro_divider);
        if(v != null) {
            v.setVisibility(isSketchProLoggedIn);
        }

        //  Only show Clear IP Login button when the user is signed-in to IP
        int isIPLoggedIn = (FNCSettings.hasCredentials() ? View.VISIBLE : View.GONE);
        v = rootView.findViewById(R.id.sidebar_cleariplogin);
        if(v != null) {
            v.setVisibility(isIPLoggedIn);
        }
        v = rootView.findViewById(R.id.sidebar_cleariplogin_divider);
        if(v != null) {
            v.setVisibility(isIPLoggedIn);
        }
    }

    /**
     * Creates a new SidebarFragment fragment instance.
     */
    public static SidebarFragment newInstance(int[] sidebarIds) {
        // Ids are kept in the arguments bundle, which onCreate reads, so a recreated instance
        // gets them back.
        SidebarFragment fragInstance = new SidebarFragment();

        Bundle args = new Bundle();
        args.putIntArray("sidebarIds", sidebarIds);
        fragInstance.setArguments(args);

        return fragInstance;
    }

    /**
     * Sets the version label in the sidebar.
     */
    private void setVersionLabel() {
        // Grab version and set to text view
        TextView versionView = (TextView)rootView.findViewById(R.id.version);
        // Layouts without a version view are left untouched.
        if (versionView != null) {
            if (TOTALMobileConstants.showElogs) {
                // Only with showElogs, tapping the label throws and catches a test exception so an
                // error with a stack trace is logged; nothing escapes the handler.
                versionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            throw new RuntimeException("Test:setVersionLabel");
                        }
                        catch (Throwable t) {
                            LOG.errorWithThrowable("setVersionLabel", "Error tapping version label", t);
                        }
                    }
                });
            }

            // Reads as "Version <appVersion> (<buildNumber>)".
            versionView.setText("Version " + TOTALMobileConstants.appVersion + " (" + TOTALMobileConstants.buildNumber + ")");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Sets the count next to upload changed.
     * @param count - the value of the count
     */
    public void setUploadChangedCount(int count) {
        // Ignored until the view exists. The count is shown as plain decimal, so 0 shows "0" and
        // negatives keep their minus sign.
        if(rootView != null) {
            TextView textView = (TextView)rootView.findViewById(R.id.sidebar_uploadchanged_indicater);
            if(textView != null) textView.setText(Integer.toString(count));
        }
    }

    @Override
    public void onStop()             {
        super.onStop();
    }

    /**
     * Same rules as setUploadChangedCount, applied to the download indicator.
     */
    public void setDownloadNewCount(int count) {
        if(rootView != null) {
            TextView textView = (TextView)rootView.findViewById(R.id.sidebar_downloadnew_indicater);
            if(textView != null) textView.setText(Integer.toString(count));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only an activity implementing SidebarListener is registered. Nothing is removed on
        // detach, so attaching again to the same activity adds a second entry and it hears each
        // event twice.
        if(activity instanceof SidebarListener) addListener((SidebarListener)activity);
    }

    @Override
    public void onOpen() {
        // Own views are updated before listeners hear of the refresh.
        refreshSidebar();

        // Pass the refresh notification along to listeners
        for(WeakReference<SidebarListener> weakListenerRef : listeners) {
            if(weakListenerRef != null && weakListenerRef.get() != null) {
                weakListenerRef.get().onSidebarRefresh();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null) sidebarIds = getArguments().getIntArray("sidebarIds");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate it with the fragment's layout.
        rootView = inflater.inflate(R.layout.landing_sidebar, null);

        // Add listener to the files in side bar.
        for(int i : (sidebarIds != null ? sidebarIds : new int[0])) {
            View v = rootView.findViewById(i);
            if(v != null) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Every live listener gets the id of the clicked view.
                        for(WeakReference<SidebarListener> weakListenerRef : listeners) {
                            if(weakListenerRef != null && weakListenerRef.get() != null) {
                                weakListenerRef.get().onSidebarItemClick(v.getId());
                            }
                        }
                    }
                });
            }
        }

        //  If the user isn't logged into SketchPro, don't show Clear SketchPro button
        if(!LicenseStorage.isSignedIn(inflater.getContext())) {
            View v = rootView.findViewById(R.id.sidebar_clearsketchpro);
            if(v != null) {
                v.setVisibility(View.GONE);
            }
            v = rootView.findViewById(R.id.sidebar_clearsketchpro_divider);
            if(v != null) {
                v.setVisibility(View.GONE);
            }
        }

        //  If the user isn't logged into IP, don't show Clear IP Login button
        if(!FNCSettings.hasCredentials()) {
            View v = rootView.findViewById(R.id.sidebar_cleariplogin);
            if(v != null) {
                v.setVisibility(View.GONE);
            }
            v = rootView.findViewById(R.id.sidebar_cleariplogin_divider);
            if(v != null) {
                v.setVisibility(View.GONE);
            }
        }

        return rootView;
    }

    /**
     * Relies on onCreateView having set rootView and on the layout containing sidebar_scroll.
     */
    @Override
    public void onClosed() {
        // Ensure sidebar is scrolled to top each time it displays
        rootView.findViewById(R.id.sidebar_scroll).scrollTo(0, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Each call adds an entry, with no check for duplicates. Only a weak reference is kept, so the
     * caller must hold the listener elsewhere or it stops receiving events.
     */
    public void addListener(SidebarListener listener) {
        if(listeners == null) listeners = new ArrayList<WeakReference<SidebarListener>>();
        listeners.add(new WeakReference<SidebarListener>(listener));
    }

    /**
     * Has no effect once onCreateView has run. On a fragment with arguments, such as one from
     * newInstance, onCreate replaces these ids with the arguments' ones.
     */
    public void setSidebarIds(int[] sidebarIds) {
        this.sidebarIds = sidebarIds;
    }

    /**
     * setVersionLabel reads rootView without a null check, so onCreateView must have set it before
     * this call.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Grab version and set to text view
        setVersionLabel();

        refreshSidebar();
    }

    /**
     * Unlike the other count setters, the value is recounted here on each call rather than passed
     * in.
     */
    public void setDeletedFilesCount() {
        if(rootView != null) {
            TextView textView = (TextView)rootView.findViewById(R.id.sidebar_deletedfiles_indicater);
            if(textView != null) textView.setText(Integer.toString(com.elvobex.util.RecoveryFiles.countRecoveryFiles("XAP")));
        }
    }

    @Override
    public void onStartDrag() {}

    @Override
    public void onClose() {}

    @Override
    public void onEndDrag(boolean z) {}
}
