/*
 * Manages one photo cell of a form: a thumbnail with placeholder, a caption field, a help label,
 * photo action buttons and a validation error display, all bound to a PhotoCell model. bind passes
 * the data to setModel, which keeps only PhotoCell instances, and then calls refresh. refresh
 * binds views if needed, sets which controls are visible and calls refreshContent, which loads the
 * medium photo version, fills the text and label, and styles the error state. Clicks go to a
 * weakly held PhotoActionListener. Caption edits reach the model through a TextWatcher, which is
 * detached while the holder writes text itself.
 */
package com.elvobex.totalmobile.fileeditor.formcell;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvobex.model.ElementDefinition;
import com.elvobex.model.FormElementType.AutocapitalizationType;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.totalmobile.fileeditor.form.FormCellData;
import com.elvobex.totalmobile.fileeditor.form.PhotoCell;
import com.elvobex.totalmobile.preferences.PhotoActionPref;
import com.elvobex.util.DeviceUtils;
import com.elvobex.util.ImageTools;
import com.elvobex.util.LangUtils;

import java.io.File;
import java.lang.ref.WeakReference;

public class PhotoCellHolder extends BaseFormCell {
    /**
     * Null until setModel receives a PhotoCell; most methods return early or treat the cell as
     * photo-less while it is null.
     */
    private PhotoCell element;

    /**
     * Caption field, shown only while hasPhoto is true; once the watcher is attached, user edits
     * go to the model through textWatcher.
     */
    public EditText editText = null;
    public ImageView photoView = null; // show a thumbnail image
    public ImageView photoExpandView = null; // show the "expand photo" button
    public TextView labelView = null;

    // event listener
    public interface PhotoActionListener {
        boolean isPhotoActionEnabled();
        void onTakePhoto(PhotoCellHolder holder);
        void onChoosePhoto(PhotoCellHolder holder);
        void onRecentPhoto(PhotoCellHolder holder);
        void onExpandPhoto(PhotoCellHolder holder);
        void onSharePhoto(PhotoCellHolder holder);
        void onPhotoRemoved(PhotoCellHolder holder);
    }
    /**
     * Each click handler checks both the reference and its target, because get() returns null once
     * the listener has been collected.
     */
    private WeakReference<PhotoActionListener> listener = null;

    public PhotoCellHolder(View view, FormCellListener listener) {
        super(view, listener);
    }

    /**
     * Only afterTextChanged acts: it passes the whole current text to applyValue on each change.
     * The watcher is attached only in setTextSilently, so edits reach the model only after the
     * first refreshContent.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if(element != null) {
                element.applyValue(s.toString());
            }
        }
    };

    /**
     * Returns without a dialog when there is no locked photo. OK runs deletePhoto; Cancel or a tap
     * outside only dismisses the dialog and leaves the photo as it is.
     */
    private void showDeleteDialog() {
        if (!hasPhoto()) {
            return;
        }

        Dialog d = new AlertDialog.Builder(photoView.getContext())
                .setTitle(R.string.photo_delete_title)
                .setMessage(R.string.photo_delete_msg)
                .setPositiveButton(R.string.standard_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        deletePhoto();
                    }
                })
                .setNegativeButton(R.string.standard_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        d.setCanceledOnTouchOutside(true);
        d.show();
    }

    // STATIC FACTORY
    public static PhotoCellHolder createPhotoCell(LayoutInflater inflater, ViewGroup parent, FormCellListener formCellListener, PhotoActionListener listener) {
        // The view is inflated without being attached to the parent, so the caller attaches it.
        // The listener is set after construction, which leaves click handlers inert until then.
        View v = inflater.inflate(R.layout.form_cell_photo, parent, false);
        PhotoCellHolder holder = new PhotoCellHolder(v, formCellListener);
        holder.setListener(listener);
        return holder;
    }

    // delete
    private void deletePhoto() {
        // The model is cleared first, then the thumbnail reverts to the placeholder. The caption
        // hides only if the model now reports no photo. The listener is told last, so it sees the
        // cleared state.
        if (element == null) {
            return;
        }

        element.refreshPhoto(); // delete
        resetPhoto();
        if (element.getPhoto() == null) {
            setEditTextVisible(false);
        }

        // notify the listener
        if (listener != null && listener.get() != null) {
            listener.get().onPhotoRemoved(this);
        }
    }

    private void setTextSilently(String text) {
        // Removing the watcher before setText keeps displayed text from being written back through
        // applyValue. Adding it afterwards also attaches it the first time, since nothing else
        // adds it.
        editText.removeTextChangedListener(textWatcher);
        editText.setText(text);
        editText.addTextChangedListener(textWatcher);
    }

    @Override
    public void bind(FormCellData element) {
        // A null model is ignored, and the holder keeps its previous binding and views.
        if (element == null) {
            return;
        }

        setModel(element);
        refresh();
    }

    @Override
    public FormCellData getModel() {
        return element;
    }

    @Override
    protected void bindViews(View view) {
        editText = (EditText) view.findViewById(R.id.form_cell_text);
        // The cell is marked selected while the caption has focus and unselected when it loses
        // focus.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                setSelected(hasFocus);
            }
        });

        labelView = (TextView) view.findViewById(R.id.form_cell_label);

        photoView = (ImageView) view.findViewById(R.id.form_cell_photo);
        photoExpandView = (ImageView) view.findViewById(R.id.form_cell_photoexpand);

        // placeholder
        photoView.setImageDrawable(TOTALMobilePreferences.getPreferences().getSplitPhotoDrawable(photoView.getContext()));

        photoView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener == null || listener.get() == null) {
                    return;
                }

                // Without a camera the thumbnail always opens the album. With a camera, the photo
                // action preference decides: Camera takes a photo, and any other value opens the
                // album.
                if (!DeviceUtils.hasCamera(photoView.getContext())) {
                    // no camera, open album
                    listener.get().onChoosePhoto(PhotoCellHolder.this);
                    return;
                }

                // check default action
                if (TOTALMobilePreferences.getPreferences().getPhotoAction() == PhotoActionPref.Camera) {
                    listener.get().onTakePhoto(PhotoCellHolder.this);
                } else {
                    listener.get().onChoosePhoto(PhotoCellHolder.this);
                }

            }
        });

        photoExpandView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener == null || listener.get() == null) {
                    return;
                }

                listener.get().onExpandPhoto(PhotoCellHolder.this);
            }
        });

        // Without a camera the take button is hidden and gets no click listener. Each optional
        // action view may be absent from the layout, hence the null checks.
        if (!DeviceUtils.hasCamera(view.getContext())) {
            // disable "camera" button if no camera
            View takeView = view.findViewById(R.id.photo_action_take);
            if (takeView != null) {
                takeView.setVisibility(View.GONE);
            }
        } else {
            View takeView = view.findViewById(R.id.photo_action_take);
            if (takeView != null) {
                takeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener == null || listener.get() == null) {
                            return;
                        }
                        listener.get().onTakePhoto(PhotoCellHolder.this);
                    }
                });
            }
        }

        View chooseView = view.findViewById(R.id.photo_action_choose);
        if (chooseView != null) {
            chooseView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener == null || listener.get() == null) {
                        return;
                    }
                    listener.get().onChoosePhoto(PhotoCellHolder.this);
                }
            });
        }

        View recentsView = view.findViewById(R.id.photo_action_recents);
        if (recentsView != null) {
            recentsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener == null || listener.get() == null) {
                        return;
                    }
                    listener.get().onRecentPhoto(PhotoCellHolder.this);
                }
            });
        }

        // Delete goes through the confirmation dialog rather than straight to the listener.
        View deleteView = view.findViewById(R.id.photo_action_delete);
        if (deleteView != null) {
            deleteView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showDeleteDialog();
                }
            });
        }

        View shareView = view.findViewById(R.id.photo_action_share);
        if (shareView != null) {
            shareView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener == null || listener.get() == null) {
                        return;
                    }
                    listener.get().onSharePhoto(PhotoCellHolder.this);
                }
            });
        }
    }

    @Override
    public boolean isFocusable() {
        // Reports whether the caption currently has focus, not whether it could take focus.
        return editText.hasFocus();
    }

    @Override
    protected void refresh() {
        if (element == null) {
            return;
        }

        // setup
        setLinkedIndent(element.getListener().hasParent());
        // load view if not loaded
        if (editText == null || photoView == null || labelView == null) {
            // load views
            bindViews(cellView);
        }

        // Word capitalization is forced on the model each refresh, before its input type is
        // applied to the caption field.
        element.setAutocapitalization(AutocapitalizationType.AUTOCAPTYPE_WORDS);
        element.applyInputType(editText);

        // set visibility
        if (hasPhoto()) {
            editText.setVisibility(View.VISIBLE);
            photoExpandView.setVisibility(View.VISIBLE);
        } else {
            editText.setVisibility(View.GONE);
            photoExpandView.setVisibility(View.GONE);
        }

        // hide/show "share" and "choose" button based on the listener
        if (listener != null && listener.get() != null) {
            View chooseView = cellView.findViewById(R.id.photo_action_choose);
            if (!listener.get().isPhotoActionEnabled()) {
                chooseView.setVisibility(View.GONE);
            } else {
                chooseView.setVisibility(View.VISIBLE);
            }

            View shareView = cellView.findViewById(R.id.photo_action_share);
            if (!listener.get().isPhotoActionEnabled()) {
                shareView.setVisibility(View.GONE);
            } else {
                shareView.setVisibility(View.VISIBLE);
            }
        }


        refreshContent();
    }

    @Override
    protected void refreshContent() {
        // load photo
        loadPhoto();

        // The summary is shown without being written back to the model.
        setTextSilently(element.getSummary());

        // An empty help text hides the label, so it takes no space.
        if (LangUtils.isEmpty(element.getHelpText())) {
            labelView.setVisibility(View.GONE);
        } else {
            labelView.setText(element.getHelpText());
            labelView.setVisibility(View.VISIBLE);
        }

        // R.id.form_cell_text is the same view as editText, so its visibility is set here again:
        // the noTitle flag hides it, and otherwise it shows only with a photo, as in refresh.
        View textView = cellView.findViewById(R.id.form_cell_text);
        if (textView != null) {
            boolean noTitle = element.getElement().getBooleanOrDefault(ElementDefinition.noTitleKey, false);
            if (noTitle) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setVisibility(hasPhoto() ? View.VISIBLE : View.GONE);
            }
        }

        Resources res = cellView.getResources();
        // In the error state, getValidationMessage supplies the message text,
        // getValidationLabelColor the text color and getValidationBarColor the indicator color.
        // Each color is read as a string by Color.parseColor, for example "#FF0000".
        if (element.hasError()) {
            View errorTextView = cellView.findViewById(R.id.form_cell_error_text);
            if (errorTextView != null) {
                if (LangUtils.isEmpty(element.getValidationMessage())) {
                    errorTextView.setVisibility(View.GONE);
                } else {
                    errorTextView.setVisibility(View.VISIBLE);
                    ((TextView)errorTextView).setText(element.getValidationMessage());
                }

                // Without a label color, the text falls back to the eo_text resource color;
                // without a bar color, the indicator falls back to eo_error.
                if (!LangUtils.isEmpty(element.getValidationLabelColor())) {
                    ((TextView)errorTextView).setTextColor(Color.parseColor(element.getValidationLabelColor()));
                } else {
                    ((TextView)errorTextView).setTextColor(res.getColor(R.color.eo_text));
                }
            }

            View errorIndicator = cellView.findViewById(R.id.form_cell_error_indicator);
            if (!LangUtils.isEmpty(element.getValidationBarColor())) {
                errorIndicator.setBackgroundColor(Color.parseColor(element.getValidationBarColor()));
            } else {
                errorIndicator.setBackgroundColor(res.getColor(R.color.eo_error));
            }
            errorIndicator.setVisibility(View.VISIBLE);
        } else {
            View errorTextView = cellView.findViewById(R.id.form_cell_error_text);
            if (errorTextView != null) {
                errorTextView.setVisibility(View.GONE);
            }
            View errorIndicator = cellView.findViewById(R.id.form_cell_error_indicator);
            // INVISIBLE rather than GONE keeps the indicator's space, so the row does not shift
            // when an error appears or clears.
            errorIndicator.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void setModel(FormCellData element) {
        // Data of any other type is ignored, and the previous model stays bound.
        if (!(element instanceof PhotoCell)) {
            return;
        }
        this.element = (PhotoCell) element;
    }

    @Override
    public void onEditStart() {
        editText.requestFocus();
    }

    @Override
    public void onEditEnd() {
        // focus on next view
        View next = editText.focusSearch(View.FOCUS_DOWN);
        if (next != null) {
            next.requestFocus();
        } else {
            // stop here, keep focus
            editText.requestFocus();
        }
    }

    @Override
    public void insertText(String text) {
        // Unlike setTextSilently, this leaves the watcher in place, so once the watcher is
        // attached applyValue runs on the new text before setValue does.
        editText.setText(text);
        if (element != null) {
            element.setValue(text);
        }
    }

    public void setListener(PhotoActionListener listener) {
        // Passing null gives a reference whose get() is null, which the handlers treat as no
        // listener.
        this.listener = new WeakReference<PhotoActionListener>(listener);
    }

    public void setPhotoFile(File file) {
        // A null file returns before resizing. A file that does not exist leaves the current
        // image, but the maximum height is still updated.
        if (file == null) {
            return;
        }

        if (photoView != null) {
            if (file.exists()) {
                Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
                photoView.setImageBitmap(bmp);
            }
        }

        updatePhotoSize();
    }

    /**
     * True when the cell has a taken (locked) photo.
     */
    private boolean hasPhoto() {
        // An unlocked photo counts as no photo, so it hides the caption and expand button and
        // shows the placeholder.
        return element != null && element.getPhoto() != null && element.getPhoto().isLocked();
    }

    public void loadPhoto() {
        if (hasPhoto()) {
            // The thumbnail shows the medium version of the photo file, not the file itself.
            setPhotoFile( ImageTools.getVersionFile(element.getPhoto().getFile(), ImageTools.ALMPhotoVersion.ALMPhotoVersionMedium));
        } else {
            // no photo, show placeholder
            resetPhoto();
        }
    }

    // revert to placeholder
    public void resetPhoto() {
        if (photoView != null) {
            // Shows the same placeholder drawable that bindViews sets at first.
            photoView.setImageDrawable(TOTALMobilePreferences.getPreferences().getSplitPhotoDrawable(photoView.getContext()));
        }
    }

    public void setEditTextVisible(boolean visible) {
        // Does nothing before views are bound.
        if (editText != null) {
            editText.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void updatePhotoSize() {
        if (photoView == null) {
            return;
        }

        Resources res = photoView.getContext().getResources();
        // In landscape the height is capped at 85% of the screen height; for example 1080 pixels
        // gives (int) 918.0 = 918. In portrait the cap is lifted with Integer.MAX_VALUE, and
        // requestLayout applies the new limit.
        if (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // max 85% screen height
            double max = (double)res.getDisplayMetrics().heightPixels * 0.85;
            photoView.setMaxHeight((int)max);
        } else {
            photoView.setMaxHeight(Integer.MAX_VALUE);
        }
        photoView.requestLayout();
    }

}
