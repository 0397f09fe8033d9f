/*
 * Hosts a QuickListView in a PopupWindow and places it next to the view of a QuickListSource
 * anchor. Activity results and save requests are forwarded to the list view, which init creates
 * before anything else can reach it. showAt sizes and styles the window, queues the actual show on
 * the handler, and then queues a second runnable that shrinks the height if the popup landed above
 * its anchor. updatePosition later moves a showing popup in portrait, for example when
 * watchKeyboardHeight sees a layout change. The anchor stored by the constructor, setAnchor or
 * showAt is the one showAtAnchor and updatePosition reuse.
 */
package com.elvobex.totalmobile.fileeditor.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.elvobex.log.TaggedLogger;
import com.elvobex.totalmobile.R;
import com.elvobex.util.UIUtils;

public class QuickListPopupWindow extends PopupWindow {

    private static final TaggedLogger logger = TaggedLogger.forTag("QuickListPopupWindow");

    private Context context;
    /**
     * Anchor reused by showAtAnchor and updatePosition; showAt replaces it with the anchor it is
     * given.
     */
    private QuickListView.QuickListSource anchorInfo;
    private QuickListView listView;
    /**
     * Created with the Looper of the thread that builds the popup. Every show, the above-anchor
     * resize and the delayed dismiss flag run through it, and showAt clears all of them before
     * queuing new ones.
     */
    private Handler handler = new Handler();
    /**
     * Written only by setDismissedDelayed, which sets it to false 100 ms after the popup is
     * dismissed.
     */
    private boolean suppressDismiss;

    public QuickListPopupWindow(Context context, QuickListView.QuickListHandler handler) {
        super(context);
        init(context, handler);
    }

    public QuickListPopupWindow(Context context, QuickListView.QuickListHandler handler,
                                QuickListView.QuickListSource anchorInfo, Intent data) {
        super(context);
        init(context, handler);
        // Needs init to have run first, since handleIntent does nothing while listView is null;
        // the anchor is stored afterwards and only used once the popup is shown.
        handleIntent(data);
        this.anchorInfo = anchorInfo;
    }

    /**
     * Returns the anchor's screen location plus 10 px on each axis. If the popup would run past
     * the bottom of the screen, it is first moved up by its own height plus getSourceHeight().
     * Example: screen 1920, anchor y 1500, popup height 768 gives 2268 > 1920; with getSourceHeight()
     * 40 the new y is 1500 - 808 = 692, and 702 after the nudge.
     */
    private int[] computeOffsets(final QuickListView.QuickListSource anchorInfo) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Element 0 is x and element 1 is y; this same array is adjusted below and returned.
        int[] yLocation = anchorInfo.getLocationOnScreen(context);
        int yFromScreen = yLocation[1];
        int tooBigByX = yFromScreen + getHeight();
        if (tooBigByX > metrics.heightPixels) {
            int offset = getHeight() + anchorInfo.getSourceHeight();
            yLocation[1] = yFromScreen - offset;
        }
        yLocation[0] += 10;
        yLocation[1] += 10;
        return yLocation;
    }

    private void init(Context context, QuickListView.QuickListHandler handler) {

        this.context = context;
        if (logger.isLoggable(Log.DEBUG)) logger.debug("displayQuickListPopupWindow: Initializing _qlPopupView");
        LayoutInflater i = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent and handed to the QuickListView constructor; the QuickListView,
        // not this inflated view, becomes the popup content below.
        View view = i.inflate(R.layout.quicklist_popup, null);
        listView = new QuickListView(context, handler, view);
        listView.setId(R.id.dataform_quicklistlayout);
        int visibility = View.VISIBLE;
        listView.setVisibility(visibility);
        setContentView(listView);
    }

    public void setQuickListEnabled(boolean enabled) {
        if (listView != null) {
            listView.clearState(enabled);
        }
    }

    /**
     * Each of these forwarders is a no-op while listView is null: new data goes to loadField, add
     * and edit results go to onAddItemResult and onEditItemResult, and refresh calls
     * saveQuickList.
     */
    public void handleIntent(Intent data) {
        if (listView != null) {
            listView.loadField(data);
        }
    }

    public void handleNewIntent(Intent data) {
        if (listView != null) {
            listView.onAddItemResult(data);
        }
    }

    public void handleActionIntent(Intent data) {
        if (listView != null) {
            listView.onEditItemResult(data);
        }
    }

    public void refresh() {
        if (listView != null) {
            listView.saveQuickList();
        }
    }

    private void setDismissedDelayed(boolean value, boolean delay) {
        // Acts only when delay is true, writing value into suppressDismiss 100 ms later on the
        // handler; with delay false, as showAt passes it, nothing changes.
        if (delay) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    suppressDismiss = value;
                }
            }, 100);
        }
    }

    public void setAnchor(QuickListView.QuickListSource anchorInfo) {
        this.anchorInfo = anchorInfo;
    }

    public void watchKeyboardHeight(final View parentLayout) {
        parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // Root view height minus the popup height. For example, a 1920 px root with a 768
                // px popup gives 1152, above the 100 px threshold, so every layout pass in that
                // state repositions the popup.
                int heightDiff = parentLayout.getRootView().getHeight() - getHeight();
                if (heightDiff > 100) {

                    updatePosition();

                }
            }
        });
    }

    public void updatePosition() {

        // Nothing moves unless the popup is showing and the anchor still has a view; landscape is
        // also left alone, since only the portrait branch below acts.
        if (!isShowing() || anchorInfo == null || anchorInfo.getView() == null)
            return;

        final View anchorView = anchorInfo.getView();
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        int anchorWidth = anchorView.getWidth();
        final int offset = anchorWidth / 2;
        // getSize() is subtracted from the half-width offset in the update calls. For example, an
        // anchor 600 px wide with size 50 gives an x offset of 300 - 50 = 250.
        int pos = anchorInfo.getSize();
        final int orientation = context.getResources().getConfiguration().orientation;
        final boolean visibleNow = anchorInfo.isVisibleNow();

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            try {
                if (visibleNow) {
                    int[] yLocation = computeOffsets(anchorInfo);
                    if (yLocation[0] <= 0 && yLocation[1] <= 0) {
                        showAtLocation(anchorView, Gravity.CENTER, 0, 0);
                    }
                    else {
                        // showAtLocation does nothing on a showing popup; update moves it.
                        update(yLocation[0], yLocation[1], -1, -1);
                    }
                } else {
                    showAsDropDown(anchorView, offset, 0);
                    // Resizes to half the anchor width and the screen height divided by 2.5, so a
                    // 600 px anchor on a 1920 px screen gives a 300 x 768 popup.
                    update(anchorView, offset - pos, 0, (int) (anchorView.getWidth()/2f), (int) (metrics.heightPixels / 2.5f));
                    // When the drop-down had to flip above the anchor, the height drops to
                    // heightPixels / 3.75, which is 512 px on a 1920 px screen.
                    if (isAboveAnchor()) {
                        update(anchorView, offset - pos, 0, (int) (anchorView.getWidth()/2f), (int) (metrics.heightPixels / 3.75));
                    }
                }
            } catch (IllegalStateException ex) {
                // Window calls that throw IllegalStateException leave the popup where it was; the
                // error is only printed.
                ex.printStackTrace();
            }
        }
    }

    public boolean showAtAnchor() {
        return showAt(anchorInfo);
    }
    /**
     * Returns false only for a null anchor and true otherwise, even though showing happens later
     * on the handler and any failure there is only logged.
     */
    public boolean showAt(final QuickListView.QuickListSource anchorInfo) {
        if (anchorInfo == null)
            return false;

        this.anchorInfo = anchorInfo;

        final View anchorView = anchorInfo.getView();

        // Drops pending runnables from an earlier showAt or dismissal, so a stale show or a late
        // suppressDismiss write cannot run after this call.
        handler.removeCallbacksAndMessages(null);
        setDismissedDelayed(true, false);

        listView.setVisibility(View.VISIBLE);

        // Replaced on every showAt; after a dismissal it queues setDismissedDelayed(false, true).
        setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss() {
                setDismissedDelayed(false, true);
            }

        });

        setContentView(listView);

        final DisplayMetrics displayMetrics = context.getResources()
                .getDisplayMetrics();

        // Base size is half the anchor width and 1/2.5 of the screen height, for example 300 x 768
        // for a 600 px anchor on a 1920 px screen.
        this.setWidth((int) (anchorView.getWidth() / 2f));
        this.setHeight((int) (displayMetrics.heightPixels / 2.5f));
        this.setTouchable(true);
        this.setClippingEnabled(true);
        // Not focusable, so the keyboard and key events stay with the window behind the popup.
        this.setFocusable(false);
        this.setOutsideTouchable(true);

        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        this.setBackgroundDrawable(context.getResources().getDrawable(
                R.drawable.quicklist_popup_background));

        final int offset = anchorView.getWidth() / 2;
        int pos = anchorInfo.getSize();
        final int orientation = context.getResources().getConfiguration().orientation;
        final boolean visibleNow = anchorInfo.isVisibleNow();
        // On a popup that is already showing, no show runnable is queued and only the above-anchor
        // check at the end runs.
        if (!isShowing()) {
            try {
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // In landscape the popup declares it needs no input method and is made 1.3
                    // times narrower, so 300 px becomes 230.
                    setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);

                    //Make the popup thinner
                    setWidth((int) (getWidth() / 1.3));
                    handler.post(new Runnable() {

                        @Override
                        public void run() {

                            try {
                                if (visibleNow) {
                                    // Here the offsets only choose between centring on the anchor
                                    // and placing the popup at 0,0 with no gravity; they are not
                                    // passed as coordinates.
                                    int[] yLocation = computeOffsets(anchorInfo);
                                    if (yLocation[0] <= 0 && yLocation[1] <= 0) {
                                        showAtLocation(anchorView, Gravity.CENTER, 0, 0);
                                    }
                                    else {
                                        showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 0);
                                    }
                                } else {
                                    // When the anchor is not in view, the popup sits at the top
                                    // right, pushed down by the status bar height.
                                    showAtLocation(anchorView, Gravity.RIGHT | Gravity.TOP,
                                            0, UIUtils.getStatusBarHeight(context));
                                }
                            } catch (Throwable e) {
                                logger.error("displayQuickListPopupWindow: error: " + e.getMessage());
                            }
                        }
                    });
                } else {
                    // In portrait, a visible anchor uses the computed screen coordinates directly;
                    // otherwise the popup drops down from the anchor and is resized as in
                    // updatePosition.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {

                            try {
                                if (visibleNow) {
                                    int[] yLocation = computeOffsets(anchorInfo);
                                    if (yLocation[0] <= 0 && yLocation[1] <= 0) {
                                        showAtLocation(anchorView, Gravity.CENTER, 0, 0);
                                    }
                                    else {
                                        showAtLocation(anchorView, Gravity.NO_GRAVITY, yLocation[0], yLocation[1]);
                                    }
                                } else {
                                    showAsDropDown(anchorView, offset, 0);
                                    update(anchorView, offset - pos, 0, (int) (anchorView.getWidth()/2f), (int) (displayMetrics.heightPixels / 2.5f));
                                }
                            } catch (Throwable e) {
                                logger.error("displayQuickListPopupWindow: error: " + e.getMessage());
                            }
                        }
                    });
                }
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }
        }
        final boolean visibleFinal = visibleNow;
        // Posted after the show runnable on the same handler, so it runs once the popup has been
        // shown and isAboveAnchor reflects the final placement.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!visibleFinal) {
                    // Applies only to a portrait drop-down; a popup placed above its anchor is cut
                    // to heightPixels / 3.75, which is 512 px on a 1920 px screen.
                    if (isAboveAnchor() && orientation == Configuration.ORIENTATION_PORTRAIT) {
                        logger.debug("displayQuickListPopupWindow: updating window ABOVE ANCHOR");
                        update(anchorView, offset - pos, 0, (int) (anchorView.getWidth()/2f), (int) (displayMetrics.heightPixels / 3.75));
                    }
                }
            }
        });
        return true;
    }

}
