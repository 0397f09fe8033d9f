/*
 * Records a voice note from the microphone while this dialog is showing, and files it with the
 * active TotalXML document. onStart keeps the screen on and calls startRecording, which registers
 * a new VoiceNote under a caption-and-timestamp file name, creates the file and starts
 * MediaRecorder and the on-screen chronometer. If setup fails, the note is removed again, a toast
 * is shown and the dialog closes. Tapping the header or the views wrapper dismisses it, as does
 * onPause. onDismiss stops and releases the recorder and tells a TabChangeListener activity to
 * switch to tab 2.
 */
package com.elvobex.totalmobile.fileeditor.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.elvobex.log.ErrorLog;
import com.elvobex.log.TaggedLogger;
import com.elvobex.model.TotalXML;
import com.elvobex.model.VoiceNote;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.TOTALMobileConstants;
import com.elvobex.totalmobile.fileeditor.fragment.NotesFragment.TabChangeListener;
import com.elvobex.util.FileUtil;
import com.elvobex.util.LangUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VoiceNoteFragment extends DialogFragment {
    private final static TaggedLogger log = TaggedLogger.forTag("VoiceNoteFragment");

    private View dialogView;

    private MediaRecorder recorder = null;

    private String caption;

    private boolean dismissedByUser;

    private VoiceNote currentRecord;

    private Chronometer recordTimer;

    private TabChangeListener callback;

    /**
     * The name is built from an optional sanitized caption, a single "-", then the local time to
     * the second and ".mp4", all lower-cased. Hyphens in the caption become underscores, so the
     * first hyphen always ends the caption part; an empty caption leaves the timestamp alone.
     */
    private String buildFileName() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
        String fileName = "";
        if (!LangUtils.isEmpty(caption))
            fileName += FileUtil.sanitizeFileName(caption.replaceAll("-", "_")) + "-";
        fileName += sdf.format(new Date()) + ".mp4";
        return fileName.toLowerCase();
    }

    private void bindViews(View root) {
        recordTimer = root.findViewById(R.id.chronometer);
        TextView headerTitle = root.findViewById(R.id.voiceNoteHeaderTitle);
        if (headerTitle != null) {
            headerTitle.setText("Voice Note: " + caption);
            headerTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissedByUser = true;
                    dismiss();
                }
            });
        }
        View viewsWrapper = root.findViewById(R.id.voice_note_views_wrapper);
        if (viewsWrapper != null) {
            viewsWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissedByUser = true;
                    dismiss();
                }
            });
        }
    }

    /**
     * Each onStart begins a fresh note and recorder, so a restarted dialog records to a new file
     * instead of resuming the old one.
     */
    private void startRecording() {
        currentRecord = new VoiceNote();
        currentRecord.setDescription(caption);
        String fileName = buildFileName();
        TotalXML xml = TotalXML.getActiveInstance();
        // The note is registered under the generated name before getFilePath is read below, so the
        // file is created at the path taken from the registered note.
        xml.getVoiceNotes().setVoiceNote(currentRecord, fileName);
        boolean success = false;
        try {
            File f = new File(currentRecord.getFilePath());
            f.createNewFile();
            // recordTimer is started inside prepareRecorder only after the recorder starts, so the
            // chronometer shows time actually recorded.
            success = prepareRecorder(currentRecord.getFilePath());
            if (success) {
                ErrorLog.logMessage("VoiceNoteFragment", "record",
                        TOTALMobileConstants.LogActivityType.ActivityTypeVoiceRecording.getResult(),
                        "New voice recording", false);
            }
            else {
                // A recorder that fails to prepare leaves an empty file behind, but the note entry
                // is removed so the document does not list it.
                TotalXML.getActiveInstance().getVoiceNotes().deleteVoiceNote(currentRecord);
            }
        } catch (Throwable t) {
            success = false;
            // Any other exception during file creation or recorder setup rolls back the note
            // registration the same way.
            TotalXML.getActiveInstance().getVoiceNotes().deleteVoiceNote(currentRecord);
            log.errorWithThrowable("record", "Start Record", t);
        }
        // Failure closes the dialog right away. That leads to onDismiss, where stopRecording finds
        // no recorder and does nothing.
        if (!success) {
            Toast.makeText(getActivity(), R.string.voicenote_recordfailed_text, Toast.LENGTH_SHORT).show();
            dismiss();
        }
        // The document is flushed on both paths, persisting either the new note or its removal.
        TotalXML.getActiveInstance().flush();
    }

    /**
     * The platform requires this order: source, output format, output file, then encoder, all
     * before prepare.
     */
    private boolean prepareRecorder(String fileName) {
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(fileName);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        try {
            recorder.prepare();
        } catch (IOException e) {
            log.errorWithThrowable("startRecording", "recorder prepare", e);
            // The recorder is released and nulled on failure, so stopRecording skips it and no
            // native recorder is leaked.
            recorder.release();
            this.recorder = null;
            return false;
        }
        recorder.start();
        recordTimer.start();
        return true;
    }

    /**
     * The null check makes repeat calls harmless, for example a dismiss after a failed start or a
     * second dismiss.
     */
    private void stopRecording() {
        if (recorder != null) {
            if (log.isLoggable(Log.DEBUG)) log.debug("stopRecording");
            try {
                // MediaRecorder.stop throws a RuntimeException when no valid audio was captured,
                // such as an immediate stop. It is logged, and release still runs in finally.
                recorder.stop();
            } catch (RuntimeException e) {
                log.error("stop: caught exception: message=" + e.getMessage());
            } finally {
                recorder.release();
            }
            recorder = null;
            recordTimer.stop();
        }
    }

    @Override
    public void onStart() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // The screen-on flag is added to the dialog window, when one exists, before recording
        // begins.
        startRecording();
        super.onStart();
    }

    /**
     * Only the screen-on flag is cleared here; the recording itself stops when the dialog is
     * dismissed.
     */
    @Override
    public void onStop() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        super.onStop();
    }

    public VoiceNoteFragment() {
        super();
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle arg0) {
        super.onActivityCreated(arg0);
    }

    /**
     * The callback is kept only if the hosting activity implements TabChangeListener; otherwise
     * onDismiss skips the tab switch.
     */
    @Override
    public void onAttach(Activity activity) {
        if(activity instanceof TabChangeListener)
            callback = (TabChangeListener) activity;
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * All closing paths end here, so the recorder is always stopped before the activity is asked
     * to show tab 2.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        stopRecording();
        if (callback != null) callback.onTabChanged(2);
    }

    /**
     * Leaving the screen, for example to another app or when it turns off, dismisses the dialog
     * and ends the recording.
     */
    @Override
    public void onPause() {
        dismiss();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        dialogView = inflater.inflate(R.layout.voicenote_fragment_content, null);
        this.bindViews(dialogView);
        alertDialogBuilder.setView(dialogView);
        // Back and outside touches cannot close the dialog, so the header and wrapper taps are the
        // only user-driven ways to stop recording.
        alertDialogBuilder.setCancelable(false);
        Dialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }
}
