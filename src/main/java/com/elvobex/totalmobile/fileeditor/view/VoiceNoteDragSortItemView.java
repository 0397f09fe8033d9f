/*
 * Builds a list row from an inflated layout and routes clicks on its optional controls through one
 * onClick dispatcher to protected hooks that subclasses can override. setDeleteState takes the
 * row's index and delete mode and shows or hides the delete button and view switcher. The
 * adapter's selected position then picks the row whose confirm button replaces its detail button.
 * A delete click selects this row and notifies the adapter, while a name, image or detail click in
 * delete mode clears the selection.
 */
package com.elvobex.totalmobile.fileeditor.view;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvobex.totalmobile.R;
import com.elvobex.widget.SelectableAdapter;

import java.lang.ref.WeakReference;

/**
 * Drag-sort list row (voice notes, comps, workfile, photo forms ...) with a delete/confirm toggle
 * and optional playback controls. The delete row is the adapter's selected position, with -1
 * meaning none. The adapter is held weakly and may
 * be gone.
 */
public class VoiceNoteDragSortItemView extends RelativeLayout implements View.OnClickListener {
	/**
	 * True from the start of an animation to its end. While it is set, animateDeleteButtons
	 * returns at once, so toggles made during an animation are dropped.
	 */
	private boolean animating = false;
	/**
	 * Only ever makes item_image visible. A false value leaves the layout's own visibility
	 * unchanged.
	 */
	private boolean showImage = false;
    private WeakReference<SelectableAdapter> adapter;

    /**
     * Row index from setDeleteState, compared with the adapter's selected position. It stays -1
     * until setDeleteState first sets it.
     */
    private int itemNumber = -1;
    /**
     * Gates the name, image and detail clicks that clear the selection.
     */
    protected boolean deleteMode = false;

    public VoiceNoteDragSortItemView(Context context, LayoutInflater inflater, SelectableAdapter adapter, boolean showImage) {
        this(context, inflater, adapter, R.layout.voicenote_drag_sort_listitem_3, showImage);
    }

    public VoiceNoteDragSortItemView(Context context, LayoutInflater inflater, SelectableAdapter adapter, int layout) {
        this(context, inflater, adapter, layout, false);
    }

    private VoiceNoteDragSortItemView(Context context, LayoutInflater inflater, SelectableAdapter adapter, int layout, boolean showImage) {
        super(context);
        // Attaches the layout's views to this row, which must happen before setupClickListeners
        // looks them up by id.
        inflater.inflate(layout, this);

        this.adapter = new WeakReference<>(adapter);
        this.showImage = showImage;
		
		setupClickListeners();
    }

    private void showConfirmDelete(boolean animate) {
        View btnDelete;
        if ((btnDelete = findViewById(R.id.item_delete)) != null) {
            btnDelete.setVisibility(View.GONE);
        }

        animateDeleteButtons(true, animate);
    }

    /**
     * Each id is optional because layouts differ, and missing views are skipped.
     */
    private void setupClickListeners() {
        View vw;
        if ((vw = findViewById(R.id.item_delete)) != null) {
            vw.setOnClickListener(this);
        }
        if ((vw = findViewById(R.id.item_image)) != null) {
        	vw.setOnClickListener(this);
        	if (showImage) {
        		vw.setVisibility(VISIBLE);
        	}
        }
        if ((vw = findViewById(R.id.item_name)) != null) {
        	vw.setOnClickListener(this);
        }
        if ((vw = findViewById(R.id.item_confirm_delete)) != null) {
            vw.setOnClickListener(this);
        }
        if ((vw = findViewById(R.id.item_detail)) != null) {
            vw.setOnClickListener(this);
        }
		if ((vw = findViewById(R.id.item_play_pause)) != null) {
			vw.setOnClickListener(this);
		}
		if ((vw = findViewById(R.id.item_stop)) != null) {
			vw.setOnClickListener(this);
		}
    }

    private void animateDeleteButtons(final boolean show, boolean animate) {

        if (animating)
            return;

        final View btnConfirm = findViewById(R.id.item_confirm_delete);
        final View btnDetail = findViewById(R.id.item_detail);
        Animation anim = null;
        if (show) {
            if (animate) {
                // When shown animated, the visibility swap happens in onAnimationStart, so confirm
                // is already visible while it slides in.
                anim = AnimationUtils.loadAnimation(getContext(), R.anim.right_in);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation arg0) {
                        animating = true;
                        btnConfirm.setVisibility(VISIBLE);
                        btnDetail.setVisibility(GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {
                    }

                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        animating = false;
                    }
                });
            } else {
                btnConfirm.setVisibility(View.VISIBLE);
                btnDetail.setVisibility(GONE);
            }
        } else {
            // The slide-out plays only for the row that is the selected delete item. Any other row
            // swaps straight back.
            if (animate && isCurrentDeleteItem()) {

                anim = AnimationUtils.loadAnimation(getContext(), R.anim.right_out);

                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation arg0) {
                        animating = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {
                    }

                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        animating = false;
                        btnConfirm.setVisibility(GONE);
                        // Posted to a Handler created on the thread running this callback, so
                        // detail reappears on a later pass of the message queue, after the end
                        // callback returns.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                btnDetail.setVisibility(VISIBLE);
                            }
                        });
                    }
                });
            } else {
                btnConfirm.setVisibility(View.GONE);
                btnDetail.setVisibility(View.VISIBLE);
            }
        }

        if (anim != null) {
            // Set at once rather than in onAnimationStart, so calls made before the animation
            // actually begins are also ignored.
            animating = true;
            btnConfirm.startAnimation(anim);
        }
    }

    private void setDeleteItem(int itemNumber) {
        if (adapter.get() != null) {
            adapter.get().setSelectedPosition(itemNumber);
        }
    }

    public void setDeleteState(int itemNumber, boolean deleteMode) {
        this.itemNumber = itemNumber;
        this.deleteMode = deleteMode;


        View sw = findViewById(R.id.view_switcher);
        View btnDelete = findViewById(R.id.item_delete);

        // Example: setDeleteState(3, true) with selected position 3 shows the switcher, then
        // showConfirmDelete hides the delete button and shows confirm. With selected position 5,
        // the delete button stays and detail is shown.
        if (deleteMode) {

            if (sw != null) {
                sw.setVisibility(VISIBLE);
            }
            if (btnDelete != null) {
                btnDelete.setVisibility(VISIBLE);
            }

            if (getDeleteItem() == this.itemNumber) {
                showConfirmDelete(false);
            } else {
                animateDeleteButtons(false, false);
            }

        } else {
            if (sw != null) {
                sw.setVisibility(View.GONE);
            }
            if (btnDelete != null) {
                btnDelete.setVisibility(View.GONE);
            }

            // Resets to detail shown and confirm hidden, unless an animation is running.
            animateDeleteButtons(false, false);
        }
    }

    /**
     * With the adapter gone, getDeleteItem is -1, which also matches an itemNumber that
     * setDeleteState never set.
     */
    public boolean isCurrentDeleteItem() {
        return itemNumber == getDeleteItem();
    }

    protected void refreshAdapter() {
        if (adapter.get() != null) {
            adapter.get().notifyDataSetChanged();
        }
    }

    protected void onConfirmDeleteClick(View v) {
        // Only clears the selection. The adapter is not notified and this row's buttons stay as
        // they are.
        setDeleteItem(-1);
    }

    protected int getDeleteItem() {
        return (adapter.get() == null ? -1 : adapter.get().getSelectedPosition());
    }
	
	protected int getItemNumber() {
		return itemNumber;
	}

    protected void onDeleteClick(View v) {
        // The selection is stored before the adapter is notified, so any rebind reads this row as
        // selected. The confirm button then slides in.
        setDeleteItem(itemNumber);
        refreshAdapter();
        showConfirmDelete(true);
    }
	
	protected void onImageClick(View v) {
        if (deleteMode) {
            // Animate before clearing: the slide-out plays only while this row is still the
            // selected item, so clearing first would skip it.
            animateDeleteButtons(false, true);
            setDeleteItem(-1);
            refreshAdapter();
        }
	}

    protected void onNameClick(View v) {
        if (deleteMode) {
            animateDeleteButtons(false, true);
            setDeleteItem(-1);
            refreshAdapter();
        }
    }

    /**
     * Empty here, so play and stop clicks do nothing unless overridden.
     */
    protected void onPlayPauseClick(View v) {
    }

    protected void onStopClick(View v) {
    }

    public void setControlsState(boolean showControls, boolean paused) {
        // Unlike the other lookups there is no null check here, so the layout must contain
        // controls_container, and also item_play_pause when controls are shown.
        View controlsContainer = findViewById(R.id.controls_container);

        if (showControls) {
            controlsContainer.bringToFront();
            controlsContainer.setVisibility(View.VISIBLE);

            ImageView btnPlayPause = (ImageView) findViewById(R.id.item_play_pause);

            // A paused row shows the play drawable and a playing row shows the pause drawable.
            if (paused) {
                btnPlayPause.setImageResource(R.drawable.btn_voicenote_play);
            } else {
                btnPlayPause.setImageResource(R.drawable.btn_voicenote_pause);
            }
        } else {
            controlsContainer.setVisibility(GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int resId = v.getId();
        if (resId == R.id.item_delete) {
            onDeleteClick(v);
        } else if (resId == R.id.item_image) {
            onImageClick(v);
        } else if (resId == R.id.item_name) {
            onNameClick(v);
        } else if (resId == R.id.item_confirm_delete) {
            onConfirmDeleteClick(v);
        } else if (resId == R.id.item_detail) {
            // Detail clicks share the name handler.
            onNameClick(v);
        } else if (resId == R.id.item_play_pause) {
            onPlayPauseClick(v);
        } else if (resId == R.id.item_stop) {
            onStopClick(v);
        }
    }

    public final void setText(String name) {
        TextView vw = (TextView) findViewById(R.id.item_name);
        if (vw != null) {
            vw.setText(name);
        }
    }
}
