/*
 * Shows a title-less dialog offering save, discard and share for the open file. Setup inflates the
 * menu layout, limits its width, and wires each button to dismiss the dialog and then call the
 * matching listener method. With the one-argument constructor the listener stays null, so the
 * buttons only dismiss.
 */
package com.elvobex.totalmobile.fileeditor.menu;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.elvobex.totalmobile.R;

public class FileMenuDialog extends Dialog {

	public interface FileMenuListener {
		public void onShare();
		public void onSave();
		public void onDiscard();
	}
	private FileMenuListener listener;
	
	public FileMenuDialog(Context context, FileMenuListener listener) {
		this(context);
		this.listener = listener;
	}
	public FileMenuDialog(Context context) {
		super(context);

		setupViews();
	}
	
	private View contentView;
	private void setupViews() {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().getDecorView().setBackgroundResource(R.drawable.dialog_full_holo_light);
		this.setCanceledOnTouchOutside(true);

		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) ;
		View v = inflater.inflate(R.layout.filemenu, null);
		setContentView(v);
		this.contentView = v;
		
		// setContentView must come first: the view is inflated without a parent, so it has no
		// layout params until it is attached. For example, with scaledDensity 2 on a
		// 1080-pixel-wide screen this gives min(650, 864) = 650 pixels.
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		// width is at most 325 scaled dp or 80% of the screen width
		v.getLayoutParams().width = Math.min
				((int)(325 * dm.scaledDensity), (int) (dm.widthPixels*0.80));

		v.findViewById(R.id.fileoption_save). setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (listener != null) {
					listener.onSave();
				}
			}					
		});
		v.findViewById(R.id.fileoption_discard).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (listener != null) {
					listener.onDiscard();
				}
			}
		});
		v.findViewById(R.id.fileoption_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (listener != null) {
					listener.onShare();
				}
			}
		});
	}
	/**
	 * The share button is only ever hidden here; passing true does not show it again.
	 */
	public void setShareVisible(boolean b) {
		if (!b) {
			View sharebutton = contentView.findViewById(R.id.fileoption_share);
			if (sharebutton != null) {
				sharebutton.setVisibility(View.GONE);
			}
		}
	}
}
