package com.elvobex.totalmobile.fileeditor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.elvobex.log.ErrorLog;
import com.elvobex.log.TaggedLogger;
import com.elvobex.model.ReportSyncInfo;
import com.elvobex.model.TotalXML;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.TOTALMobileConstants;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.util.FileUtil;
import com.elvobex.util.ImageTools;
import com.elvobex.util.RecoveryFiles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

/**
 * Task to process a photo asynchronously.
 * Displays a progress and will also perform operations such as resizing and rotating, and copying to recovery, and save to gallery.
 */
public class ImageProcessTask extends AsyncTask<File, Integer, Boolean> {

	private static final TaggedLogger log = TaggedLogger.forTag("ProcessImage");

    /**
     * Listener interface for handling image processing events.
     */
	public interface ImageProcessListener {
		/**
		 * Handles completion for a processed image.
         *
		 * @param processedOK     Boolean flag indicating if processing was successful.
		 * @param imageFile Processed image file.
		 */
		boolean onProcessed(boolean processedOK, File imageFile);
	}

    /** Processed image file (may move to a new path). */
	private File imageFile = null;

    /** Reference to context. */
    private Context context;

    /** Progress dialog shown to user while image is being processed. */
    private ProgressDialog progressDialog;

    /** Time when image processing started. */
    private long startTime;

    /** Flag indicating if this image should be added to recovery. */
    private boolean addToRecovery = true;
    /** Flag indicating if this image should be added to gallery. */
    private boolean addToGallery = true;

    /** Context for notifying client that processing is complete. */
	private WeakReference<ImageProcessListener> listenerRef;
	
	/**
	 * The listener is held weakly so a finished activity can be collected. context is held
	 * strongly for the task's lifetime.
	 */
	public ImageProcessTask(Context context, ImageProcessListener activity) {
        super();
        this.context = context;
        listenerRef = new WeakReference<ImageProcessListener>(activity);
	}

    /**
     * Processes an image based on an incoming intent.
     *
     * @param context       Context making the request.
     * @param intent        Intent containing metadata about the image being processed.
     * @param targetFile    File containing the image to be processed.
     * @param listener      Listener to send results.
     */
    public static void processFromIntent(final Context context, final Intent intent, final File targetFile, final ImageProcessListener listener) {
        if (log.isLoggable(Log.DEBUG)) {
            log.debug("processFromIntent");
        }

        Uri photoUri = intent.getData();
        // The DATA column gives a file path when the provider has one, and null otherwise.
        String path = FileUtil.getRealPathFromUri(context, photoUri);

        // No path: stream the content into targetFile, then process that file in place.
        if (path == null) {
            // No file path; copy the content from the ContentResolver
            if (log.isLoggable(Log.DEBUG)) {
                log.debug("processFromIntent: fetch from ContentResolver");
            }
            InputStream input = null;
            OutputStream output = null;
            try {
                input = context.getContentResolver().openInputStream(photoUri);
                output = new FileOutputStream(targetFile);
                byte[] buf = new byte[8192];
                int len;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((len = input.read(buf)) > 0) {
                    output.write(buf, 0, len);
                }
                // Streams are closed and nulled before the task starts, so the finally block skips
                // them. Processing begins only on a complete copy.
                output.close();
                output = null;
                input.close();
                input = null;

                ImageProcessTask processor = new ImageProcessTask(context, listener);
                processor.execute(targetFile);
            }
            catch ( Throwable e ) {
                // On a copy failure no task runs and the listener is never called.
                log.errorIn("processFromIntent", e.getMessage());
            }
            finally {
                if ( input != null ) {
                    try {
                        input.close();
                    } catch ( Throwable e ) {}
                }
                if ( output != null ) {
                    try {
                        output.close();
                    } catch ( Throwable e ) {}
                }
            }
        }
        else {
            ImageProcessTask processor = new ImageProcessTask(context, listener);
            // Two-file form: doInBackground copies the source to targetFile and processes the
            // copy.
            processor.execute(new File(path), targetFile);
        }
    }

    /**
     *
     * @param files     An existing file, and optionally a target location.
     * @return          Did processing succeed?
     */
	@Override
	protected Boolean doInBackground(File... files) {
        boolean processedOK = false;

        // No file means failure, with imageFile left null for the listener.
        if (files.length == 0) {
            return processedOK;
        }
        else if (files.length == 1) {
            // Operate on the image in-place
            this.imageFile = files[0];
        }
        else {
            if (files[0] == null || files[1] == null) {
                return processedOK;
            }
            // Copy the image to the new location
            FileUtil.copyFile(files[0], files[1]);
            // The copy result is not checked here. The exists/length test below rejects a missing
            // or empty target.
            this.imageFile = files[1];
        }

        if (this.imageFile == null || !this.imageFile.exists() || this.imageFile.length() == 0) {
            if (log.isLoggable(Log.DEBUG)) {
                log.debug("doInBackground: no image to process");
            }
            return processedOK;
        }

        if (log.isLoggable(Log.DEBUG)) {
            log.debug("doInBackground: imagePath=" + this.imageFile.getAbsolutePath());
        }

        try {
            // Delete any previously-generated variations
            ImageTools.deleteAllVersions(this.imageFile);
            // Progress runs 40, 60, 70, (90), 100, out of the dialog's max of 100.
            publishProgress(40);

            // Copy file to recovery folder
            if (this.addToRecovery) {
                if (log.isLoggable(Log.DEBUG)) {
                    log.debug("doInBackground: Add photo to recovery");
                }

                // Requires an active report. If there is none, the exception is caught below and
                // processing reports failure.
                ReportSyncInfo syncInfo = ReportSyncInfo.fromFile(new File(TotalXML.getActiveInstance().getFilePath()));
                File targetFile = RecoveryFiles.newRecoveryFile(syncInfo.getP2Id(), this.imageFile.getName(), "PHO");
                // A recovery copy failure is logged but does not stop processing.
                if (!FileUtil.copyFile(this.imageFile, targetFile)) {
                    ErrorLog.logMessage("ProcessImage", "doInBackground", TOTALMobileConstants.LogActivityType.ActivityTypePhotoNotSavedToRecovery.getResult(), "Error adding to recovery", true);
                }
            }
            publishProgress(60);

            // Copy file to gallery
            if (this.addToGallery) {
                if (log.isLoggable(Log.DEBUG)) {
                    log.debug("doInBackground: Add photo to gallery");
                }
                // Saving to the gallery needs both this task's flag and the user preference.
                if (TOTALMobilePreferences.getPreferences().isPhotoStore()) {
                    ImageTools.saveToGallery(context, imageFile);
                }
            }
            publishProgress(70);

            // Create image of user's preferred size
            if (!TOTALMobilePreferences.getPreferences().isResizePhotos()) {
                // Without resizing, only rotation and the EXIF stamp are applied. Otherwise
                // resizeFileInPlace alone runs.
                ImageTools.rotateFileUpright(this.imageFile);
                ImageTools.stampExif(this.imageFile.getAbsolutePath());
            }
            else {
                if (log.isLoggable(Log.DEBUG)) {
                    log.debug("doInBackground: Create user pref photo size");
                }
                ImageTools.resizeFileInPlace(this.imageFile, TOTALMobilePreferences.getPreferences());
                publishProgress(90);
            }

            processedOK = true;
        }
        catch ( Throwable e ) {
            log.errorWithThrowable("doInBackground", this.imageFile.getAbsolutePath(), e);
        } finally {
            // Runs after success or failure, following bitmap-heavy work.
            System.gc();
        }

        // 100 is reported even when processing failed.
        publishProgress(100);

        return processedOK;
	}


	@Override
	protected void onPostExecute(Boolean result) {
		// Dismiss the progress dialog
		if (progressDialog != null && progressDialog.isShowing()) {
            // Dismiss the progress bar, but make sure it gets at least a short time on screen
            // so the brief processing time doesn't look like a flash
		    long minTime = 750;
            // Example: processing took 200 ms, so the UI thread sleeps 550 ms before dismissing.
            long elapsed = System.currentTimeMillis() - startTime;
            if ( elapsed < minTime ) {
                try {
                    Thread.sleep(  minTime - elapsed );
                } catch ( Throwable e ) {
                }
            }
			progressDialog.dismiss();			
		}
		
		// Called on success and failure alike. imageFile is null if no file was given.
		notifyListener(result, imageFile);
	}

    /**
     * Displays details about progress in image processing.
     * @param progress  Progress values.  Currently this is the first value in this array.
     */
    @Override
    protected void onProgressUpdate(Integer... progress) {
        if (progressDialog != null) {
            // progressDialog is null when resizing is off, so updates are dropped.
            progressDialog.setProgress(progress[0]);
        }
    }

	/**
     * Alerts client page that we are done with this image
     *
     * @param processedOK   Did processing succeed?
     * @param imageFile     Processed image file.
     */
	protected void notifyListener(boolean processedOK, File imageFile) {
		// If the listener has been collected, the result is dropped.
		if ( listenerRef != null && listenerRef.get() != null ) {
			listenerRef.get().onProcessed(processedOK, imageFile);
		}
	}

    /**
     * Must be set before execute, because doInBackground reads the flag.
     */
    public void setAddToGallery(boolean addToGallery) {
        this.addToGallery = addToGallery;
    }

    /**
     * Must be set before execute, because doInBackground reads the flag.
     */
    public void setAddToRecovery(boolean addToRecovery) {
        this.addToRecovery = addToRecovery;
    }

    /**
     * Creates a simple progress bar.
     */            
    @Override
    protected void onPreExecute() {
        // The dialog is shown only for resizing, the slow path.
        if (TOTALMobilePreferences.getPreferences().isResizePhotos()) {
            // Create and display a progress dialog

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getText(R.string.photo_processing));
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }

        // Recorded even without a dialog, although it is used only to time a dialog's dismissal.
        startTime = System.currentTimeMillis();
        super.onPreExecute();
    }


    
}
