/*
 * Full-screen, swipeable viewer for a list of article photos passed in the intent, starting at a
 * given index. A PagerAdapter builds one zoomable page per photo and loads its large-size image
 * through the Fresco pipeline; the large URL is the key for the page and is also the tag on its
 * view. Page changes update the page counter and caption, and a tap on a photo shows or hides the
 * counter and bottom panel. To share, sharePhoto first needs storage permission: it asks for it,
 * stops, and runs again from onRequestPermissionsResult once the permission is granted. It then
 * stamps the shown bitmap with a nickname, saves it as a JPEG and opens a share chooser.
 */
package com.qualavik.mylittlepet.ui.petcafe;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import app.command.Command;
import app.command.DelayedCommand;

import util.BitmapUtils;
import util.Dialogs;
import util.StringHelper;

import java.io.File;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoViewActivity extends BaseActivity implements PhotoViewAttacher.OnViewTapListener, ViewPager.OnPageChangeListener {
    void setupPager() {
        photoAdapter = new PagerAdapter() {

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                // The page is found by its tag, which equals the key returned from
                // instantiateItem, so the view for that key is the one removed.
                container.removeView(container.findViewWithTag(object));
            }

            @Override
            public int getCount() {
                return photos.size();
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // The large URL is both the page's tag and the key object returned to the pager;
                // isViewFromObject and sharePhoto both depend on that match.
                String url = photos.get(position).getUrl();
                String largeUrl = PetUtils.getLargePhotoUrl(url);

                FrameLayout v_page = (FrameLayout) inflateView(R.layout.view_photo_page);
                v_page.setTag(largeUrl);
                final PhotoView image = v_page.findViewById(R.id.iv_photo);
                image.setZoomable(true);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                image.setOnViewTapListener(PhotoViewActivity.this);

                container.addView(v_page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                ImageRequest imageRequest =
                        ImageRequestBuilder
                                .newBuilderWithSource(Uri.parse(largeUrl))
                                .build();

                // The PhotoView is passed as the caller context, and the subscriber runs on the
                // UI-thread executor, so the callback runs on the main thread.
                Fresco.getImagePipeline()
                        .fetchDecodedImage(imageRequest, image)
                        .subscribe(new BaseBitmapDataSubscriber() {
                            @Override
                            public void onNewResultImpl(@Nullable Bitmap bitmap) {
                                // The pipeline's bitmap is only valid during this callback, so a
                                // copy is kept. A null bitmap or a failed copy throws, is caught,
                                // and leaves the page without an image.
                                final Bitmap copy;
                                try {
                                    copy = bitmap.copy(bitmap.getConfig(), false);
                                } catch (Throwable e) {
                                    return;
                                }
                                // The copy travels as the command's data; on completion it is set
                                // on the view and the page's progress indicator is hidden.
                                DelayedCommand cmd = new DelayedCommand(1);
                                cmd.setData(copy);
                                cmd.setOnCommandResult(new Command.CommandListener() {
                                    @Override
                                    public void onCommandCompleted(Command command) {
                                        Bitmap bitmap = (Bitmap) command.getData();
                                        image.setImageBitmap(bitmap);
                                        // The parent check covers a page the pager has already
                                        // removed before the command completed.
                                        ViewGroup parent = (ViewGroup) image.getParent();
                                        if (parent != null)
                                            parent.findViewById(R.id.progress).setVisibility(View.GONE);
                                    }
                                });
                                cmd.execute();
                            }

                            @Override
                            public void onFailureImpl(DataSource dataSource) {

                            }
                        }, UiThreadImmediateExecutorService.getInstance());
                return largeUrl;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // Identity comparison: the tag set in instantiateItem is the same string object
                // returned as the key.
                return object == view.getTag();
            }
        };
        pager = (ViewPager) findViewById(R.id.view_pager);
        pager.setAdapter(photoAdapter);
        pager.addOnPageChangeListener(this);
        pageNumberText = (TextView) findViewById(R.id.tv_page_no);
        commentText = (TextView) findViewById(R.id.tv_comment);
        bottomPanel = (LinearLayout) findViewById(R.id.layer_bottom_panel);
        commentLayer = (FrameLayout) findViewById(R.id.layer_photo_comment);

        findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharePhoto();
            }
        });

        // The panel starts out shown, with no animation.
        setPanelVisible(false, false);
    }

    ViewPager pager;
    ArrayList<ArticleMediaData> photos;
    LinearLayout bottomPanel;
    TextView pageNumberText, commentText;
    FrameLayout commentLayer;
    PagerAdapter photoAdapter;
    /**
     * True while the page number and bottom panel are hidden.
     */
    boolean panelHidden;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The photo list and start index come from the intent; showPageInfo reads photos at idx,
        // so idx must be inside the list.
        photos = getIntent().getParcelableArrayListExtra("photoList");

        setContentView(R.layout.activity_photo_list);
        setupPager();

        int idx = getIntent().getIntExtra("index", 0);
        pager.setCurrentItem(idx);
        // Page info is set here for the starting index; later changes arrive through
        // onPageSelected.
        showPageInfo(idx);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        showPageInfo(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 28 is the request code used by checkStoragePermission, so only its answer reruns
        // sharePhoto; other codes go to the base class.
        if (requestCode == 28) {
            if (grantResults == null)
                return;

            boolean result = true;
            // Every result must be granted. An empty array leaves result true, and sharePhoto then
            // checks the permission again before doing anything.
            for (int r : grantResults) {
                if (r != PackageManager.PERMISSION_GRANTED) {
                    result = false;
                    break;
                }
            }

            if (result)
                sharePhoto();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onViewTap(View view, float x, float y) {
        // Each tap flips the hidden state and animates the change.
        setPanelVisible(!panelHidden, true);
    }

    /**
     * hide true hides and false shows. A bottom panel set to GONE is left alone in both cases, so
     * then only the page number changes.
     */
    void setPanelVisible(boolean hide, boolean animate) {
        panelHidden = hide;
        if (hide) {
            if (animate) {
                // As they hide, the page number slides up and the bottom panel slides down;
                // passing true with the same offsets reverses this.
                ViewAnimationHelper.moveAndHideView(false, pageNumberText, 0, -0.5f);
                if (bottomPanel.getVisibility() != View.GONE)
                    ViewAnimationHelper.moveAndHideView(false, bottomPanel, 0, 0.5f);
            } else {
                pageNumberText.setVisibility(View.INVISIBLE);
                if (bottomPanel.getVisibility() != View.GONE)
                    bottomPanel.setVisibility(View.INVISIBLE);
            }
        } else {
            if (animate) {
                ViewAnimationHelper.moveAndHideView(true, pageNumberText, 0, -0.5f);
                if (bottomPanel.getVisibility() != View.GONE)
                    ViewAnimationHelper.moveAndHideView(true, bottomPanel, 0, 0.5f);
            } else {
                pageNumberText.setVisibility(View.VISIBLE);
                if (bottomPanel.getVisibility() != View.GONE)
                    bottomPanel.setVisibility(View.VISIBLE);
            }
        }
    }

    boolean checkStoragePermission() {
        ArrayList<String> lstRequiredPermissions = new ArrayList<String>();
        String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        // Before runtime permissions (API 23) the install-time grant is enough, so sharing goes
        // ahead at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        boolean showRationale = false;
        for (String perm : permissions) {
            int perm_check = checkSelfPermission(perm);

            // Each denied permission is collected; if any of them needs a rationale, a dialog
            // explains the storage use before the request is made.
            if (perm_check != PackageManager.PERMISSION_GRANTED) {
                lstRequiredPermissions.add(perm);

                if (shouldShowRequestPermissionRationale(perm))
                    showRationale = true;
            }
        }
        if (!lstRequiredPermissions.isEmpty()) {
            final String[] perms = lstRequiredPermissions.toArray(new String[0]);
            if (showRationale) {
                Dialogs.showAlertOK(PhotoViewActivity.this, getString(R.string.etc_permission_storage), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                            return;
                        // The request from the dialog uses the same code 28, so
                        // onRequestPermissionsResult handles it like the direct request.
                        requestPermissions(lstRequiredPermissions.toArray(new String[0]), 28);
                    }
                });
            }
            else {
                requestPermissions(perms, 28);
            }

            // false tells sharePhoto to stop; it is called again from onRequestPermissionsResult
            // once the grant arrives.
            return false;
        }

        return true;
    }

    void sharePhoto() {
        if (!checkStoragePermission())
            return;

        String filename = PetUtils.getNewExternalPhotoFilename(true);
        String url = photos.get(pager.getCurrentItem()).getUrl();
        String largeUrl = PetUtils.getLargePhotoUrl(url);
        // The current page is looked up by its large-URL tag; if that page is not built yet there
        // is nothing to share.
        View v_page = pager.findViewWithTag(largeUrl);
        if (v_page == null)
            return;
        // A photo with no caption of its own falls back to the article text from the intent.
        String caption = photos.get(pager.getCurrentItem()).getMediaCaption();
        if (caption == null || caption.length() == 0)
            caption = getIntent().getStringExtra("articleText");

        PhotoView image = (PhotoView)v_page.findViewById(R.id.iv_photo);
        // Only a bitmap-backed drawable can be shared, so a page whose image has not arrived yet
        // returns here.
        final BitmapDrawable drawable = image.getDrawable() instanceof BitmapDrawable ? (BitmapDrawable) image.getDrawable() : null;
        if (drawable == null)
            return;
        Bitmap ori = drawable.getBitmap();
        if (ori == null)
            return;

        // A mutable ARGB_8888 copy is needed because a Canvas can only draw into a mutable bitmap,
        // and the image on screen stays untouched.
        final Bitmap srcBitmap = ori.copy(Bitmap.Config.ARGB_8888, true);
        if (srcBitmap == null) {
            return;
        }

        // The text baseline sits 20 pixels above the bottom edge; for example, a 1020-pixel-high
        // photo gets its text at y 1000.
        int elevation = srcBitmap.getHeight();
        Paint paint = new Paint();
        paint.setTextSize(30);

        // Uses the nickname passed in the intent, or else the current user's own nickname.
        String nickname = getIntent().getStringExtra("nickname");
        if(nickname == null)
            nickname = MyProfile.getProfile().getNickname(false);

        android.graphics.Canvas canvas = new Canvas();
        canvas.setBitmap(srcBitmap);
        // The text is drawn in white, then in black one pixel right and up, so the white copy
        // shows as a shadow that keeps the text readable on any background.
        paint.setColor(Color.WHITE );
        canvas.drawText(nickname + " - Hellopet", 10, elevation - 20, paint);
        paint.setColor(Color.BLACK);
        canvas.drawText(nickname + " - Hellopet", 11, elevation - 21, paint);
        // Detaching the bitmap before it is recycled means the canvas no longer refers to it.
        canvas.setBitmap(null);

        // Saved as a JPEG at quality 90; the copy is recycled right after, and a failed save ends
        // sharing.
        Uri saveUri = BitmapUtils.saveBitmapToJpgExternal(this, srcBitmap, filename, "HelloPet", 90);
        srcBitmap.recycle();
        if(saveUri == null) {
            return;
        }

        String path = BitmapUtils.getRealPathFromURI(this, saveUri);
        boolean sendText = !StringHelper.isEmpty(caption);
        try {
            Intent send = new Intent(android.content.Intent.ACTION_SEND);
            send.setType("image/*");
            // From API 24 through 28 the file is shared through the app's FileProvider, built from
            // the real path; on other versions the URI from the save is shared directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                send.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".provider", new File(path)));
            } else {
                send.putExtra(Intent.EXTRA_STREAM, saveUri);
            }
            if (sendText)
                send.putExtra(Intent.EXTRA_TEXT, caption);
            // Any failure while building or launching the chooser is swallowed, so sharing then
            // does nothing.
            startActivity(Intent.createChooser(send, getResources().getText(R.string.common_button_share)));
        } catch (Throwable e) { }
    }

    void showPageInfo(int position) {
        ArticleMediaData photo = photos.get(position);
        // The counter is one-based: position 0 of 5 photos shows "1/5".
        pageNumberText.setText(String.format("%d/%d", position + 1, photos.size()));

        String comment = photo.getMediaCaption();
        commentText.setText(comment);
        // The comment layer is GONE for an empty caption. Coming back from GONE it becomes
        // VISIBLE, and the current panel state is reapplied.
        if (StringHelper.isEmpty(comment)) {
            commentLayer.setVisibility(View.GONE);
        } else if (commentLayer.getVisibility() == View.GONE) {
            commentLayer.setVisibility(View.VISIBLE);
            setPanelVisible(panelHidden, false);
        }
    }

    @Override
    protected String getTrackingName() {
        return "사진 보기";
    }
}
