package com.pelvora.Chatterly.UI.Activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ShareActionProvider;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.analytics.HitBuilders;
import com.pelvora.Chatterly.Database.ChatterlyApplication;

import java.io.File;
import java.util.Locale;

import uk.co.senab.photoview.PhotoViewAttacher;

public class FilePreviewActivity extends Activity {

    public enum FileType {
        Unknown,
        Image,
        Video,
        PDF,
    }

    /**
     * Only the suffix is checked, lowercased with Locale.ENGLISH so the result does not depend on
     * the device locale. For example, "PHOTO.JPG" is an Image and "clip.MP4" is a Video, while any
     * other suffix, or none, gives Unknown.
     */
    public static FileType getFileType(String fileName) {
        if (fileName == null)
            return FileType.Unknown;
        else if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".jpg"))
            return FileType.Image;
        else if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".jpeg"))
            return FileType.Image;
        else if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".gif"))
            return FileType.Image;
        else if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".png"))
            return FileType.Image;
        else if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".bmp"))
            return FileType.Image;
        else if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".tif"))
            return FileType.Image;
        else if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".tiff"))
            return FileType.Image;
        else if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".mkv"))
            return FileType.Video;
        else if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".3gp"))
            return FileType.Video;
        else if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".webm"))
            return FileType.Video;
        else if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".mp4"))
            return FileType.Video;
        else
            return FileType.Unknown;
    }

    /**
     * Set in onCreate and read later by both intent builders and by onCreateOptionsMenu.
     */
    File file = null;
    PhotoViewAttacher photoAttacher = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extra must be present, because new File(null) throws a NullPointerException.
        String path = this.getIntent().getStringExtra("filepath");
        file = new File(path);

        // A missing path closes the screen at once and shows a short toast.
        if (!file.exists()) {
            this.finish();
            Toast.makeText(this, "File doesn't exist", Toast.LENGTH_SHORT).show();
        }
        else {
            this.setTitle(file.getName());

            if (getFileType(file.getName()) == FileType.Image) {
                ImageView img = new ImageView(this);
                img.setImageURI(Uri.fromFile(file));
                this.setContentView(img);

                photoAttacher = new PhotoViewAttacher(img);
            }
            else if (getFileType(file.getName()) == FileType.Video) {
                VideoView video = new VideoView(this);
                video.setVideoURI(Uri.fromFile(file));
                video.setMediaController(new MediaController(this));
                this.setContentView(video);
                video.start();
            }
            else {
                // Try to open with another app
                this.finish();

                try {
                    this.startActivity(getViewIntent());
                }
                catch (ActivityNotFoundException e) {
                    // The extension keeps the name's own spelling before it is uppercased, so
                    // "report.docx" gives "DOCX". A name without a dot gives "these".
                    String ext = file.getName().contains(".") ? file.getName().substring(file.getName().lastIndexOf(".") + 1) : "";
                    ext = ext.toUpperCase(Locale.ENGLISH);
                    Toast.makeText(this, "There are no apps installed that can read " +
                            (ext.isEmpty() ? "these" : ext) +
                            " files.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        ChatterlyApplication.getTracker(this).setScreenName("File Preview");
        ChatterlyApplication.getTracker(this).send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Builds the view intent. The name is lowercased before the extension is cut off, so
     * "Clip.MOV" looks up "mov". MimeTypeMap returns null for an unknown extension, and that null
     * becomes the intent's type.
     */
    Intent getViewIntent() {
        String ext = file.getName().toLowerCase(Locale.ENGLISH);
        ext = (ext.contains(".") ? ext.substring(ext.lastIndexOf(".") + 1) : "");

        String  fileType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        System.out.println("Opening intent for file type: " + fileType);

        // The authority string must match a FileProvider declared for the app, and the file must
        // lie inside that provider's configured paths.
        Uri uri = FileProvider.getUriForFile(
                this,
                "com.pelvora.chatterly.attachments",
                file);

        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        i.setDataAndType(uri, fileType);
        // Without this flag the receiving app could not open the content URI.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return i;
    }

    /**
     * Works like getViewIntent but cuts the extension before lowercasing it, which gives the same
     * lookup key.
     */
    Intent getShareIntent() {
        String ext = file.getName();
        ext = ext.contains(".") ? ext.substring(ext.lastIndexOf(".") + 1) : "";

        String fileType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.ENGLISH));
        System.out.println("Opening share intent for file type: " + fileType);

        Uri uri = FileProvider.getUriForFile(
                this,
                "com.pelvora.chatterly.attachments",
                file);

        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);
        i.setType(fileType);
        i.putExtra(Intent.EXTRA_STREAM, uri);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return i;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        final ShareActionProvider shareProvider = new ShareActionProvider(this);
        // Using the file name as the history file means share targets are ranked separately for
        // each file name.
        shareProvider.setShareHistoryFileName(file.getName());
        shareProvider.setShareIntent(getShareIntent());

        MenuItem share = menu.add("Share");
        // The Share action appears in the action bar when there is room and otherwise goes into
        // the overflow menu.
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        share.setActionProvider(shareProvider);

        return true;
    }
}
