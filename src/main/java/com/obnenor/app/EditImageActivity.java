/*
 * Screen that loads an image from the "uri" intent extra into a photo editor view and lets the
 * user apply filters picked from a RecyclerView list. The activity is the FilterListener given to
 * the adapter, so selections arrive in onFilterSelected and go to the PhotoEditor built in
 * onCreate. On done, the edited image is saved as a PNG in the cache directory and its path is
 * returned to the caller.
 */
package com.obnenor.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import ja.burhanrashid52.photoeditor.PhotoEditor;
import ja.burhanrashid52.photoeditor.PhotoEditorView;
import ja.burhanrashid52.photoeditor.PhotoFilter;
import ja.burhanrashid52.photoeditor.SaveSettings;

import java.io.File;

public class EditImageActivity extends AppCompatActivity implements FilterListener {

    PhotoEditor mPhotoEditor;
    private PhotoEditorView mPhotoEditorView;
    private RecyclerView mRvFilters;
    private FilterViewAdapter mFilterViewAdapter = new FilterViewAdapter(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_image);
        initViews();
        mRvFilters.setAdapter(mFilterViewAdapter);
        Intent intent = getIntent();
        Uri uri = intent.getParcelableExtra("uri");
        mPhotoEditorView.getSource().setImageURI(uri);

        // Filter and save calls use this editor, so both need onCreate to have run first.
        mPhotoEditor = new PhotoEditor.Builder(this, mPhotoEditorView)
                .setPinchTextScalable(true)
                .build();

    }

    private void initViews() {
        mPhotoEditorView = findViewById(R.id.photoEditorView);
        mRvFilters = findViewById(R.id.rvFilterView);
    }

    @Override
    public void onFilterSelected(PhotoFilter photoFilter) {
        mPhotoEditor.setFilterEffect(photoFilter);
    }

    public void onDoneClicked(View view) {
        // A millisecond timestamp names the file, so repeated saves normally produce new files
        // rather than overwriting.
        File photo = new File(getCacheDir() + File.separator + System.currentTimeMillis() + ".png");
        SaveSettings saveSettings = new SaveSettings.Builder()
                .setTransparencyEnabled(false)
                .build();
        mPhotoEditor.saveAsFile(photo.getAbsolutePath(), saveSettings, new PhotoEditor.OnSaveListener() {

            @Override
            public void onSuccess(@NonNull String file) {
                Intent intent = new Intent();
                // The caller reads the saved file's path from the "imagePath" extra.
                intent.putExtra("imagePath", file);

                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void onFailure(@NonNull Exception e) {
                // On failure no result is set and the activity stays open, so the user can try
                // again.
                Toast.makeText(EditImageActivity.this, "Error Occurred", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
