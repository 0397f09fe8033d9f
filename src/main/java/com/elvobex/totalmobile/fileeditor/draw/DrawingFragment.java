/*
 * Shows the drawing screen and hands nearly all drawing work to a FieldNoteDrawHelper, which comes
 * from setDrawingController or, failing that, from the host FileEditorActivity in onAttach.
 * Lifecycle callbacks drive the helper in order: the activity is attached, then saved state is
 * restored in onCreate, then the content view is inflated. When the enter transition ends, or at
 * once if there is none, the helper gets the view and reloads the page. onResume locks orientation
 * and onPause unlocks it, hides the action bar in two-pane mode and saves pen settings. State goes
 * through the same bundle, written by the helper and TotalXML and read back in that order.
 */
package com.elvobex.totalmobile.fileeditor.draw;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;

import androidx.appcompat.app.ActionBar;

import com.elvobex.log.TaggedLogger;
import com.elvobex.model.TotalXML;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.fileeditor.FileEditorActivity;
import com.elvobex.widget.BundleFragment;

public class DrawingFragment extends BundleFragment
{
    private static final TaggedLogger LOG = TaggedLogger.forTag("DrawingFragment");

    private View contentView;
    private FieldNoteDrawHelper controller;

    /**
     * Only the enter case does work; an exiting fragment needs no view attach. The inLayout flag
     * is passed but not read here.
     */
    private void finishAnimation(boolean enter, boolean inLayout)
    {
        if (LOG.isLoggable(Log.DEBUG))
            LOG.debug("onAnimationEnded");

        if (enter)
        {
            // Posting to a new Handler on the current thread runs the attach and reload after the
            // current callback returns, not inside the transition callback.
            new Handler().post(new Runnable()
            {
                @Override public void run()
                {
                    controller.attachView(contentView);
                    controller.reloadPage();
                }
            });

            // Shows the action bar again, since onPause hides it in two-pane mode.
            ActionBar ab = getActionBar();
            if (ab != null && !ab.isShowing())
                ab.show();

        }
    }

    private void setActionBarTitle(String title)
    {
        // Returns early when the fragment is detached, because getActivity is then null.
        if (getActivity() == null)
            return;
		
        getActivity().setTitle(title);	
    }


    @Override public boolean isDataLoaded()
    {
        return false;
    }

    @Override public void onStop()
    {
        if (LOG.isLoggable(Log.DEBUG))
            LOG.debug("onStop");
        // Hides the helper's loading indicator so it does not stay up while the screen is not
        // visible.
        controller.hideLoading();
		
        super.onStop();
    }

    public void setDrawingController(FieldNoteDrawHelper drawingController)
    {
        controller = drawingController;
    }


    @Override public void onAttach(Activity activity)
    {
        if (LOG.isLoggable(Log.DEBUG))
            LOG.debug("onAttach");

        // A helper given through setDrawingController takes precedence; the host activity's draw
        // data is used only when none was set.
        if (controller == null && activity instanceof FileEditorActivity)
        {
            controller = ((FileEditorActivity) activity).getDrawData();
        }
        controller.attachActivity(activity);
        super.onAttach(activity);
    }

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		
        // Reads the same bundle that onSaveInstanceState writes; on first creation it is null and
        // is passed on as is.
        TotalXML.restoreInstanceState(savedInstanceState);
        if (LOG.isLoggable(Log.DEBUG))
            LOG.debug("onCreate");
        controller.restoreState(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override protected void stopLoading()
    {
        setActionBarTitle(null);
    }

    @Override public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim)
    {
        if (LOG.isLoggable(Log.DEBUG))
            LOG.debug("onCreateAnimation: enter=" + enter);
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
        // When the superclass gives no animation, the transition resource id is loaded directly;
        // an id of 0 means there is no animation.
        if (anim == null && nextAnim != 0)
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);

        if (anim != null)
        {
            AnimationListener listener = new AnimationListener()
            {
                public void onAnimationEnd(Animation animation)
                {
                    finishAnimation(enter, false);
                }
                public void onAnimationRepeat(Animation animation) {}
                public void onAnimationStart(Animation animation) {}
            };

            anim.setAnimationListener(listener);
        }
        else
        {
            // Without an animation there is no end callback, so the enter work runs here at once.
            finishAnimation(enter, true);
        }

        if (LOG.isLoggable(Log.DEBUG))
            LOG.debug("onCreateAnimation: animNull=" + (anim == null));

        return anim;
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        if (LOG.isLoggable(Log.DEBUG))
            LOG.debug("onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.drawing_menu, menu);
        // The helper fills in the pen items after drawing_menu is inflated, so those items must
        // already exist.
        controller.setupPenOptionsMenu(menu);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState)
    {
        if (LOG.isLoggable(Log.DEBUG))
            LOG.debug("onCreateView");
		
        // Inflating with a null parent drops the root's layout_ attributes. The view is kept for
        // the helper to attach once the transition ends.
        contentView = inflater.inflate(R.layout.drawing_fragment_content, null);
        setHasOptionsMenu(true);

        return contentView;
    }	
	
    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        // The helper's result only decides whether invalidateOptions runs. The value returned
        // always comes from the superclass.
        if (controller.handleMenuItem(item))
        {
            invalidateOptions();
        }
        return super.onOptionsItemSelected(item);
    }
	
    @Override public void onPause()
    {
        if (LOG.isLoggable(Log.DEBUG))
            LOG.debug("onPause");

        controller.lockOrientation(false);
        // Hides the action bar only in two-pane mode and only while the fragment is still added.
        if (controller.isTwoPane() && isAdded())
        {
            ActionBar actionBar = getActionBar();
            if (actionBar != null)
            {
                actionBar.hide();
            }
        }
        controller.savePenPreferences();
        super.onPause();
    }
	
    @Override public void onPrepareOptionsMenu(Menu menu)
    {
        // Runs each time the menu is prepared, so item state follows the helper's current state.
        controller.updateMenuState(menu);
        super.onPrepareOptionsMenu(menu);		
    }
	
    @Override public void onResume()
    {
        if (LOG.isLoggable(Log.DEBUG))
            LOG.debug("onResume");

        controller.lockOrientation(true);
        // Same text as getScreenName and getScreenTitle. stopLoading clears it with null.
        setActionBarTitle("Draw");
        super.onResume();
    }

    @Override public void onSaveInstanceState(Bundle outState)
    {
        if (LOG.isLoggable(Log.DEBUG))
            LOG.debug("onSaveInstanceState");
        controller.saveState(outState);
        TotalXML.saveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override public String getScreenName()
    {
        return "Draw";
    }

    @Override public String getScreenTitle()
    {
        return "Draw";
    }
}
