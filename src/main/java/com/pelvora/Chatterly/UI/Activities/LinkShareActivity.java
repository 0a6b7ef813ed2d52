/*
 * Shows the link passed in the "share-url" intent extra, tries once to shorten it, and lets the
 * user copy it, send it as text, or send a QR code image of it. onCreate builds the whole view
 * tree in code and calls refresh, which writes the link text and renders the QR bitmap into qrBmp.
 * onResume starts the shortening only on the first resume, guarded by shortened, and hides the
 * content behind a spinner until the shortener calls back. On success a non-null shortened Uri
 * replaces uri and refresh runs again, so the text and QR code match the new link; on failure the
 * original link stays. shareQR writes qrBmp to a PNG in the cache and hands it to a chooser
 * through the content Uri built in getShareIntent.
 */
package com.pelvora.Chatterly.UI.Activities;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.pelvora.Chatterly.R;
import com.pelvora.Shared.URLShortener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.EnumMap;
import java.util.Locale;

public class LinkShareActivity extends Activity {

    /**
     * Link being shown; it starts as the intent extra and is replaced by the shortened Uri on
     * success. refresh, copyLink and shareLink all read it, so after a successful shortening they
     * all use the short form.
     */
    Uri uri = null;
    /**
     * Set once the shortening has started, so later resumes, such as coming back from a share
     * chooser, don't shorten again or hide the content a second time.
     */
    boolean shortened = false;

    ProgressBar loadingBar = null;
    TextView linkText = null;
    LinearLayout btnLayout = null;
    ImageView qrView = null;
    LinearLayout btnLayout2 = null;

    /**
     * Last QR image built by refresh; shareQR writes this bitmap, so the shared file matches the
     * last rendered link.
     */
    Bitmap qrBmp = null;

    // Requires uri param as android.net.Uri
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra must be present, because refresh calls uri.toString() with no null check.
        uri = getIntent().getParcelableExtra("share-url");

        RelativeLayout layout = new RelativeLayout(this);
        // The scroll wrapper keeps the QR code and the lower buttons reachable when the content is
        // taller than the screen.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        setContentView(scroll);

        loadingBar = new ProgressBar(this);
        loadingBar.setIndeterminate(true);
        loadingBar.setVisibility(View.GONE);
        RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        loadingParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingParams.setMargins(40, 40, 40, 40);
        layout.addView(loadingBar, loadingParams);

        // Ids are counted from 1 in creation order so the RelativeLayout BELOW rules can refer to
        // earlier views: link text, copy/share row, QR image, then the share-QR row, each placed
        // below the one before.
        int cid = 1;
        linkText = new TextView(this);
        linkText.setId(cid++);
        linkText.setTextAppearance(this, android.R.style.TextAppearance_Small);
        linkText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        linkText.setPadding(10, 20, 10, 10);
        RelativeLayout.LayoutParams linkParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        linkParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        linkParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layout.addView(linkText, linkParams);

        btnLayout = new LinearLayout(this);
        btnLayout.setId(cid++);
        RelativeLayout.LayoutParams btnLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        btnLayoutParams.addRule(RelativeLayout.BELOW, linkText.getId());
        layout.addView(btnLayout, btnLayoutParams);

        Button copyLinkBtn = new Button(this);
        copyLinkBtn.setId(cid++);
        copyLinkBtn.setText("Copy");
        copyLinkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyLink();
            }
        });
        // Width 0 with weight 1 on both buttons splits the row into two equal halves.
        LinearLayout.LayoutParams copyBtnParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT
        );
        copyBtnParams.weight = 1;
        copyBtnParams.setMargins(20, 20, 10, 0);
        btnLayout.addView(copyLinkBtn, copyBtnParams);

        Button shareLinkBtn = new Button(this);
        shareLinkBtn.setId(cid++);
        shareLinkBtn.setText("Share");
        shareLinkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareLink();
            }
        });
        LinearLayout.LayoutParams shareBtnParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT
        );
        shareBtnParams.weight = 1;
        shareBtnParams.setMargins(10, 20, 20, 0);
        btnLayout.addView(shareLinkBtn, shareBtnParams);

        qrView = new ImageView(this);
        qrView.setId(cid++);
        qrView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        qrView.setAdjustViewBounds(true); // Adjust height to be equal to width
        RelativeLayout.LayoutParams qrParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        qrParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        qrParams.addRule(RelativeLayout.BELOW, btnLayout.getId());
        layout.addView(qrView, qrParams);

        btnLayout2 = new LinearLayout(this);
        btnLayout2.setId(cid++);
        RelativeLayout.LayoutParams btnLayout2Params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        btnLayout2Params.addRule(RelativeLayout.BELOW, qrView.getId());
        layout.addView(btnLayout2, btnLayout2Params);

        Button shareQrBtn = new Button(this);
        shareQrBtn.setId(cid++);
        shareQrBtn.setText("Share QR Code");
        shareQrBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareQR();
            }
        });
        LinearLayout.LayoutParams shareQrBtnParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT
        );
        shareQrBtnParams.weight = 1;
        shareQrBtnParams.setMargins(20, 0, 20, 20);
        btnLayout2.addView(shareQrBtn, shareQrBtnParams);

        // The first render uses the unshortened link, so the view has content even before the
        // shortener answers.
        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!shortened) {
            shortened = true;
            loadingBar.setVisibility(View.VISIBLE);
            linkText.setVisibility(View.GONE);
            btnLayout.setVisibility(View.GONE);
            qrView.setVisibility(View.GONE);
            btnLayout2.setVisibility(View.GONE);

            URLShortener.setGoogleAPIKey("YOUR_GOOGLE_API_KEY");
            URLShortener.shortenURL(uri, new URLShortener.URLShortenerDelegate() {
                @Override
                public void success(Uri shortenedUri) {
                    loadingBar.setVisibility(View.GONE);
                    linkText.setVisibility(View.VISIBLE);
                    btnLayout.setVisibility(View.VISIBLE);
                    qrView.setVisibility(View.VISIBLE);
                    btnLayout2.setVisibility(View.VISIBLE);

                    // A null result is treated like a failure for the link itself: the original
                    // uri is kept, but the content is still shown.
                    if (shortenedUri != null){
                        uri = shortenedUri;
                    }

                    refresh();
                }

                @Override
                public void failed() {
                    loadingBar.setVisibility(View.GONE);
                    linkText.setVisibility(View.VISIBLE);
                    btnLayout.setVisibility(View.VISIBLE);
                    qrView.setVisibility(View.VISIBLE);
                    btnLayout2.setVisibility(View.VISIBLE);

                    // Don't change uri
                }
            });
        }
    }

    void refresh() {
        linkText.setText(uri.toString());

        // Generate QR code
        qrView.setImageBitmap(null);
        try {
            EnumMap<EncodeHintType, Object> hints= new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            // Level H keeps the most redundancy, which is what lets the code still scan after the
            // centre is covered by the icon drawn below.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            QRCodeWriter writer = new QRCodeWriter();
            // The size is only requested; the loops and bitmap below read the actual dimensions
            // back from the matrix.
            BitMatrix matrix = writer.encode(uri.toString(), BarcodeFormat.QR_CODE, 1024, 1024, hints);

            int[] rawData = new int[matrix.getWidth() * matrix.getHeight()];
            for (int y = 0; y < matrix.getHeight(); y++){
                for (int x = 0; x < matrix.getWidth(); x++){
                    // Light modules become transparent rather than white, so the bitmap and the
                    // shared PNG have no background of their own.
                    int color = matrix.get(x, y) ? Color.BLACK : Color.TRANSPARENT;
                    // Row-major index into the pixel array: with width 1024, the module at x=3,
                    // y=2 goes to 2*1024+3 = 2051.
                    rawData[y*matrix.getWidth() + x] = color;
                }
            }

            qrBmp = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
            qrBmp.setPixels(rawData, 0, matrix.getWidth(), 0, 0, matrix.getWidth(), matrix.getHeight());

            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.chatterly_qr_icon);
            Canvas c = new Canvas(qrBmp);
            // The icon covers 20% of the width: for 1024 pixels iconSize is 204, and the rect runs
            // from 512-102 = 410 to 512+102 = 614 on both axes.
            int iconSize = (int)(qrBmp.getWidth() * .2);
            Paint p = new Paint();
            p.setFilterBitmap(true);
            // A null source rect draws the whole icon, scaled into the centred square;
            // setFilterBitmap above smooths that scaling.
            c.drawBitmap(icon, null, new Rect(c.getWidth()/2 - iconSize/2, c.getHeight()/2 - iconSize/2, c.getWidth()/2 + iconSize/2, c.getHeight()/2 + iconSize/2), p);

            qrView.setImageBitmap(qrBmp);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    void copyLink(){
        ClipboardManager mgr = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        // The clip text is the current uri, so after a successful shortening the short link is
        // copied.
        mgr.setPrimaryClip(ClipData.newPlainText("Chatterly Link", uri.toString()));

        Toast.makeText(this, "Link copied to clipboard", Toast.LENGTH_LONG).show();
    }

    void shareLink(){
        // Sends the link as plain text through a chooser so the user picks the target app.
        Intent i=new Intent(android.content.Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(android.content.Intent.EXTRA_TEXT, uri.toString());
        startActivity(Intent.createChooser(i,"Share link via"));
    }

    void shareQR(){
        try {
            // The image always goes to the same path under the cache directory and overwrites the
            // previous one; mkdirs creates the folder on first use.
            File genPath = new File(getCacheDir(), "generated");
            File saveFile = new File(genPath, "qr.png");
            saveFile.getParentFile().mkdirs();
            // try-with-resources closes the stream before the chooser starts, so the receiving app
            // reads a complete file; any failure, including qrBmp not having been set, lands in
            // the catch and shows the toast.
            try (FileOutputStream out = new FileOutputStream(saveFile)) {
                qrBmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            startActivity(Intent.createChooser(getShareIntent(saveFile), "Share QR code via"));
        } catch (Exception e){
            e.printStackTrace();

            Toast.makeText(this, "There was a problem sharing the QR code.", Toast.LENGTH_LONG).show();
        }
    }

    Intent getShareIntent(File f){
        // Takes the text after the last dot, so "qr.png" gives "png"; a name without a dot gives
        // an empty extension, for which the MIME lookup returns null.
        String name = f.getName().contains(".") ? f.getName().substring(f.getName().lastIndexOf(".")+1) : "";

        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.toLowerCase(Locale.ENGLISH));

        System.out.println("Opening share intent for file type: " + type);

        // The authority must match a FileProvider registered for the app and the file's folder
        // must be one it exposes, otherwise getUriForFile throws and shareQR shows its error
        // toast. This local uri hides the field of the same name.
        Uri uri = FileProvider.getUriForFile(this, "com.pelvora.chatterly.attachments", f);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType(type);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // The read grant lets the receiving app open the content Uri without holding any storage
        // permission of its own.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return shareIntent;
    }

}
