package com.lordedex.gallery;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.lordedex.camarada.R;
import com.lordedex.drive.DownloadFragment;
import com.lordedex.drive.UploadFileActivity;
import com.lordedex.drive.service.FileDownloaderService;
import com.lordedex.main.AppDirectories;
import com.lordedex.gallery.cardboard.MediaPlayerActivity;
import com.lordedex.gallery.service.MovieExporter;
import com.lordedex.gallery.service.SamplesDownloader;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows the gallery's files one at a time, starting at "e0". "v" true lists the app's own photos
 * (save/), false the shared ones (shared/). Swipe for the next or previous file, pinch to zoom,
 * drag to pan.
 */
public class GalleryActivity extends Activity implements TouchZoomListener.GestureCallback,
        DownloadFragment.DownloadCallbacks {
    /**
     * true lists the app's own photos (save/), false the shared ones (shared/); set once in
     * onCreate from "v".
     */
    private boolean libraryMode;
    private ArrayList<String> files = new ArrayList<>();
    /**
     * Index into files of the file shown, or -1 when the list is empty; every action checks it
     * before reading files.
     */
    private int currentIndex = -1;

    private FrameLayout imageFrame;
    private ImageView imageView;
    // the loader of the file shown, cancelled when another file is shown
    private BitmapLoader loader;

    // display settings, as DownloadCompletionService reads them
    private StereoFormat stereoFormat;
    private boolean keepOriginal;

    /**
     * Every action re-reads the list and keeps the same file shown if it is still there, so files
     * appearing or vanishing don't move the view.
     */
    private BroadcastReceiver galleryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // "c": a photo processed (d=1), or failed and deleted (d=2); "d": a movie exported
            // (d=3); "g": samples added to the shared list (d=3) or a download processed (d=1)
            refresh(getCurrentFile());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        imageFrame = (FrameLayout) findViewById(R.id.gallery_frame);
        imageView = (ImageView) findViewById(R.id.gallery_image);

        findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteCurrentFile();
            }
        });
        findViewById(R.id.cardboard_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewInCardboard();
            }
        });
        findViewById(R.id.export_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exportCurrentFile();
            }
        });
        findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareCurrentFile();
            }
        });

        // Read before the first refresh, since showFile passes these settings to BitmapLoader.
        loadSettings();
        libraryMode = getIntent().getBooleanExtra("v", true);
        // currentIndex is still -1 here, so a missing or unlisted e0 opens the first file, or
        // nothing on an empty list.
        refresh(getIntent().getStringExtra("e0"));
        // An empty shared list starts the sample download; its "g" broadcast then refreshes the
        // view.
        if (!libraryMode && files.isEmpty()) {
            startService(new Intent(this, SamplesDownloader.class));
        }

        // Registered after the first refresh and kept until onDestroy, so updates also arrive
        // while the activity is in the background.
        IntentFilter filter = new IntentFilter("c");
        filter.addAction("d");
        filter.addAction("g");
        LocalBroadcastManager.getInstance(this).registerReceiver(galleryReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(galleryReceiver);
        super.onDestroy();
    }

    private void loadSettings() {
        SharedPreferences settings = getSharedPreferences(getString(R.string.settings_file),
                MODE_PRIVATE);
        keepOriginal = settings.getBoolean("e", false);
        // The stored int is used as an index into values(), so it must lie within the enum's
        // range.
        stereoFormat = StereoFormat.values()[settings.getInt("g", StereoFormat.SbsFull.getCode())];
    }

    private String getCurrentFile() {
        return currentIndex < 0 ? null : files.get(currentIndex);
    }

    // reloads the list and shows the given file, or the one now at the same place if it is gone
    private void refresh(String path) {
        files = GalleryFiles.getCachedList(libraryMode);
        int index = files.indexOf(path);
        if (index == -1) {
            // Clamps the old place into the new list: index 5 in a list now of 3 files shows index
            // 2; an empty list gives -1 and shows nothing.
            index = Math.min(Math.max(currentIndex, 0), files.size() - 1);
        }
        showFile(index);
    }

    private void showFile(int index) {
        currentIndex = index;
        // Cancelled before a new load starts, so only the loader of the file shown is live.
        if (loader != null) {
            loader.cancel(false);
        }
        imageView.setImageBitmap(null);
        // each file starts unzoomed, with a new listener starting from no zoom or pan
        onScale(1f);
        onTranslate(0f, 0f);
        imageFrame.setOnTouchListener(new TouchZoomListener(this, this));
        // Past here index is valid; at -1 the view stays blank and unzoomed.
        if (index < 0) {
            return;
        }
        // A shared file may be only a placeholder or lack its thumbnail, so each time it is shown
        // what is missing is requested.
        if (!libraryMode) {
            fetchShared(files.get(index));
        }
        if (GalleryFiles.isVideoFile(files.get(index))) {
            // a movie is shown by its thumbnail, when there is one
            imageView.setImageBitmap(BitmapFactory.decodeFile(
                    GalleryFiles.buildThumbnailPath(new File(files.get(index)).getName())));
            return;
        }
        // The screen size is read each time a file is shown and passed to the decode.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        loader = new BitmapLoader(imageFrame, files.get(index), stereoFormat, true, keepOriginal,
                metrics.widthPixels, metrics.heightPixels);
        loader.execute();
    }

    // the file shown, in the headset viewer, among the files of this list
    private void viewInCardboard() {
        if (currentIndex < 0) {
            return;
        }
        Intent intent = new Intent(this, MediaPlayerActivity.class);
        intent.setData(Uri.fromFile(new File(files.get(currentIndex))));
        intent.putExtra("v", libraryMode);
        intent.putExtra("e2", true);
        startActivity(intent);
    }

    // a .cvr pair becomes one side-by-side movie in DCIM; "d" tells when it is done
    private void exportCurrentFile() {
        // Only .cvr files are exported; on any other file the button does nothing.
        if (currentIndex < 0 || !GalleryFiles.isCvrFile(files.get(currentIndex))) {
            return;
        }
        startService(new Intent(this, MovieExporter.class).putExtra("e0", files.get(currentIndex)));
    }

    // a shared placeholder is downloaded, and a missing video thumbnail fetched from its Drive
    // link, or from its Firebase folder as FileDownloaderService resolves it
    private void fetchShared(String path) {
        // A placeholder (empty file) is downloaded; the thumbnail check below runs either way.
        if (GalleryFiles.isEmptyFile(path)) {
            startService(new Intent(this, FileDownloaderService.class).putExtra("e0", path));
        }
        String thumbPath = GalleryFiles.buildThumbnailPath(new File(path).getName());
        // Nothing to fetch when the file has no thumbnail path or the thumbnail is already on
        // disk.
        if (thumbPath == null || new File(thumbPath).exists()) {
            return;
        }
        // The thumbnail's file name keys both the Drive record and the fragment tag.
        String key = new File(thumbPath).getName();
        String fileId = getSharedPreferences(getString(R.string.drive_file_record), MODE_PRIVATE)
                .getString(key, null);
        // Ids with this prefix are Firebase folders, as onActivityResult treats them too; the
        // service fetches those.
        if (fileId != null && fileId.startsWith("aQsWdEfR")) {
            startService(new Intent(this, FileDownloaderService.class).putExtra("e0", thumbPath));
        } else if (fileId != null && getFragmentManager().findFragmentByTag(key) == null) {
            DownloadFragment fragment = new DownloadFragment();
            Bundle args = new Bundle();
            args.putString("z1", fileId);
            args.putString("b", key);
            fragment.setArguments(args);
            getFragmentManager().beginTransaction().add(android.R.id.content, fragment, key).commit();
        }
    }

    private void removeDownload(final String key) {
        // The download callbacks are not assumed to be on the UI thread. commitAllowingStateLoss
        // lets the removal run after the state is saved.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                android.app.Fragment fragment = getFragmentManager().findFragmentByTag(key);
                if (fragment != null) {
                    getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                }
            }
        });
    }

    @Override
    public void onDownloadStarted(String key) {
    }

    @Override
    public void onDownloadProgress(String key, int bytesSoFar, int dlFlags) {
    }

    @Override
    public void onDownloadError(String key) {
        removeDownload(key);
    }

    @Override
    public void onDownloadComplete(String key) {
        // the thumbnail is processed and shown on "g"
        removeDownload(key);
    }

    private void deleteCurrentFile() {
        if (currentIndex < 0) {
            return;
        }
        GalleryFiles.deleteGalleryFile(files.get(currentIndex));
        // null is never in the list, so refresh keeps the index and shows the file that moved into
        // the deleted one's place, or the new last one.
        refresh(null);
    }

    // uploads the file shown, with its thumbnail as the preview, for a link (onActivityResult)
    private void shareCurrentFile() {
        if (currentIndex < 0) {
            return;
        }
        String name = new File(files.get(currentIndex)).getName();
        // Videos have their own thumbnail path; other files use their name under
        // AppDirectories.thumbPath.
        String thumb = GalleryFiles.isVideoFile(name) ? GalleryFiles.buildThumbnailPath(name)
                : AppDirectories.thumbPath + name;
        Intent intent = new Intent(this, UploadFileActivity.class).putExtra("e0", files.get(currentIndex));
        // A preview is passed only when the thumbnail exists.
        if (new File(thumb).exists()) {
            intent.putExtra("z7", thumb);
        }
        // Request code 1 is the one onActivityResult handles.
        startActivityForResult(intent, 1);
    }

    // the shared file's Drive id, or its Firebase folder's download URL for the file, becomes its
    // download link, copied to the clipboard
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other requests, and a result with no data, are ignored.
        if (requestCode != 1 || data == null) {
            return;
        }
        String id = data.getStringExtra("z1");
        // On success z1 holds the upload's id; otherwise it holds the text that is shown.
        if (resultCode == RESULT_OK && id.startsWith("aQsWdEfR")) {
            FirebaseStorage.getInstance().getReference().child(id + "/" + new File(getCurrentFile()).getName())
                    .getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {
                    copyLink(uri);
                }
            });
        } else if (resultCode == RESULT_OK) {
            copyLink(Uri.parse("https://docs.google.com/uc?id=" + id + "&export=download"));
        } else {
            Toast.makeText(this, id, Toast.LENGTH_LONG).show();
        }
    }

    private void copyLink(Uri link) {
        startActivity(new Intent(this, CopyToClipboardActivity.class).setData(link));
    }

    @Override
    public void onSwipeLeft() {
        // No wrap-around at either end of the list.
        if (currentIndex + 1 < files.size()) {
            showFile(currentIndex + 1);
        }
    }

    @Override
    public void onSwipeRight() {
        if (currentIndex > 0) {
            showFile(currentIndex - 1);
        }
    }

    @Override
    public void onScale(float scaleFactor) {
        imageView.setScaleX(scaleFactor);
        imageView.setScaleY(scaleFactor);
    }

    @Override
    public void onTranslate(float transX, float transY) {
        imageView.setTranslationX(transX);
        imageView.setTranslationY(transY);
    }

    @Override
    public void onClick(float x, float y) {
    }

    @Override
    public void onLongPress(float x, float y) {
    }

    @Override
    public void onRelease() {
    }
}
