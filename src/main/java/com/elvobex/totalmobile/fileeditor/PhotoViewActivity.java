package com.elvobex.totalmobile.fileeditor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.elvobex.totalmobile.R;
import com.elvobex.util.LangUtils;
import com.elvobex.util.UIUtils;

import java.io.File;

/**
 * Shows one image file with its caption as the title. Share sends the file with that caption.
 */
public class PhotoViewActivity extends AppCompatActivity {

    String imagePath;

    /** Original value of caption for this photo. By default, this is what gets shared when Share menu option is selected. */
    String imageDesc;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_photo_view);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Initialize arguments
        Intent i = getIntent();
        // The extras bundle must be present. imagePath is passed straight to decodeFile and to the
        // share file.
        imagePath = i.getExtras().getString("PhotoView.imagePath");
        imageDesc = i.getExtras().getString("PhotoView.imageDesc");
        if (!LangUtils.isEmpty(imageDesc)) {
            toolbar.setTitle(imageDesc);
        }
        else {
            // The fallback is used only as the share caption. The toolbar keeps its default title.
            imageDesc = "Photo";
        }

		ImageView iv = (ImageView)findViewById(R.id.photo);
		// decodeFile returns null for an unreadable path, and the view then shows no image.
		Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
		iv.setImageBitmap(bitmap);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_photo_view, menu);
		return super.onCreateOptionsMenu(menu);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves like Back.
            case android.R.id.home: {
                onBackPressed();
                return true;
            }

            // imageDesc is either the caption or "Photo", never empty here.
            case R.id.action_share:
                // Use caption, if there is one
                UIUtils.sharePhoto(this, new File(imagePath), imageDesc, null);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
