// Stand-in for Matisse's SelectionCreator: collects the options and starts the picker for a result.
// Options that only style Matisse's own gallery (countable, orientation, thumbnails, theme, engine)
// have nothing to act on in the system picker.
package com.zhihu.matisse;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.zhihu.matisse.engine.ImageEngine;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

public final class SelectionCreator {
    private final Matisse matisse;
    private final Set<MimeType> mimeTypes;
    private boolean capture;
    private CaptureStrategy captureStrategy;
    private int maxSelectable = 1;

    SelectionCreator(Matisse matisse, Set<MimeType> mimeTypes) {
        this.matisse = matisse;
        this.mimeTypes = mimeTypes;
    }

    public SelectionCreator countable(boolean countable) {
        return this;
    }

    public SelectionCreator capture(boolean enable) {
        capture = enable;
        return this;
    }

    public SelectionCreator captureStrategy(CaptureStrategy captureStrategy) {
        this.captureStrategy = captureStrategy;
        return this;
    }

    public SelectionCreator maxSelectable(int maxSelectable) {
        this.maxSelectable = maxSelectable;
        return this;
    }

    public SelectionCreator restrictOrientation(int orientation) {
        return this;
    }

    public SelectionCreator thumbnailScale(float scale) {
        return this;
    }

    public SelectionCreator theme(int themeId) {
        return this;
    }

    public SelectionCreator imageEngine(ImageEngine imageEngine) {
        return this;
    }

    public void forResult(int requestCode) {
        String[] types = new String[mimeTypes.size()];
        int i = 0;
        for (MimeType type : mimeTypes) types[i++] = type.toString();
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, types).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxSelectable > 1);
        Intent intent = pick;
        // Real Matisse throws when capture is on but no CaptureStrategy is set. This stub skips
        // the camera and opens only the system picker.
        if (capture && captureStrategy != null) {
            // The public Pictures folder sits in the external storage root, which the app's
            // FileProvider shares (external-path).
            File dir = captureStrategy.isPublic
                    ? new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES)
                    : matisse.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            dir.mkdirs();
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            File file = new File(dir, "JPEG_" + stamp + ".jpg");
            Uri uri = FileProvider.getUriForFile(matisse.activity, captureStrategy.authority, file);
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent = Intent.createChooser(pick, null).putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
            Matisse.captureFile = file;
            Matisse.captureUri = uri;
        }
        matisse.activity.startActivityForResult(intent, requestCode);
    }
}
