package com.elvobex.totalmobile.fileeditor.draw;

import android.graphics.Bitmap;

import com.elvobex.model.Drawing.Page;

/*
 * Runnable used to load in a background bitmap to be used for a drawing
 * background.
 */
class PageLoadRunnable implements Runnable {
	final FieldNoteDrawHelper helper;
	final Page page;

	PageLoadRunnable(FieldNoteDrawHelper helper, final Page page) {
		this.helper = helper;
		this.page = page;
	}

	/**
	 * The background is decoded off the UI thread. If the activity has been detached, the decoded
	 * bitmap is never shown.
	 */
	@Override
	public void run() {
		Bitmap bitmap = helper.scaleBackgroundToPage(page);
		if (helper.activity != null) {
			helper.activity.runOnUiThread(new PageShowRunnable(this, bitmap));
		}
	}
}
