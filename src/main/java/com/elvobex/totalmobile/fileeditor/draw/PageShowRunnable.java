package com.elvobex.totalmobile.fileeditor.draw;

import android.graphics.Bitmap;

/*
 * used to show a page on the UI thread
 */
class PageShowRunnable implements Runnable {
	final PageLoadRunnable runner;
	final Bitmap bitmap;

	PageShowRunnable(PageLoadRunnable runner, Bitmap bitmap) {
		this.runner = runner;
		this.bitmap = bitmap;
	}

	/**
	 * Runs on the UI thread. The page was just loaded, so it starts clean and loading is cleared.
	 */
	@Override
	public void run() {
		runner.helper.showPage(runner.page, bitmap);
		runner.helper.pageDirty = false;
		runner.helper.setLoading(false);
	}

}
