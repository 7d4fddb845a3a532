/*
 * Renders every frame of a pet action onto a 300x300 card with a logo, a balloon image and caption
 * text, and encodes the cards into an animated GIF. Output goes to a MediaStore entry from Android
 * Q on and to a plain file path before that. errorCode records where the export stopped: -1 no
 * output stream, -2 encoder start, -3 a frame was rejected, -4 finishing. The bitmap cache is
 * cleared first. The output stream and descriptor are closed once encoding ends.
 */
package com.qualavik.mylittlepet.c;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import app.command.ThreadCommand;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.manager.BitmapCache;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.pet.ActionFrame;
import com.qualavik.mylittlepet.pet.ObjAction;
import com.qualavik.mylittlepet.pet.ObjResource;
import com.qualavik.mylittlepet.pet.ObjResourceManager;

import util.BitmapUtils;
import util.FileUtils;
import com.qualavik.mylittlepet.util.AnimatedGifEncoder;

import java.io.FileOutputStream;
import java.io.IOException;

public class GifExportTask extends ThreadCommand {

    ObjAction action;
    String petName;
    String text;
    /**
     * Full external path on older Android; on Q and later it is reduced to the bare file name used
     * for the MediaStore entry.
     */
    String filename;

    public GifExportTask(String petName, ObjAction action, String text) {
        this.petName = petName;
        this.action = action;
        this.text = text;
    }

    public String getFilename() { return filename; }


    @Override
    public void handleCommand() {

        BitmapCache.getInstance().clearCache();

        FileOutputStream fos = null;

        Context context = AppState.getInstance().getContext();

        filename = PetUtils.getNewExternalPhotoFilename(true, ".gif");

        ParcelFileDescriptor fd = null;
        Uri uri = null;
        try {
            // From Android Q on, write through a MediaStore entry instead of a file path
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                filename = FileUtils.extractFileName(filename);
                uri = BitmapUtils.createMediaUri(context, filename, "HelloPet");
                ContentResolver resolver = context.getContentResolver();

                if ( uri == null ) {
                    throw new Exception("uri exception");
                }

                fd = resolver.openFileDescriptor(uri, "w", null);
                if ( fd == null ) {
                    throw new Exception("openFileDescriptor exception");
                }

                fos = new FileOutputStream(fd.getFileDescriptor());
            } else {
                fos = new FileOutputStream(filename);
            }

        } catch (Throwable t) {
            t.printStackTrace();
            errorCode = -1;
        }

        // Any failure opening the output leaves fos null. The command stops here with errorCode
        // -1, after closing the descriptor if it was opened.
        if ( fos == null ) {
            FileUtils.safeCloseOutputStream(fos);
            if ( fd != null ) {
                try {
                    fd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return;
        }

        AnimatedGifEncoder ge = new AnimatedGifEncoder();
        ge.setDelay(100);

        // start must succeed before frames are added; otherwise nothing is drawn and errorCode
        // becomes -2.
        if ( ge.start(fos) ) {
            int gifSize = 300;

            ActionFrame[] aframes = action.getFrames();
            int frameCount = aframes.length;

            Point sizePoint = new Point();
            ObjResource oro = ObjResourceManager.getInstance().loadObjResource(context, "pet", petName);
            int maxWidth = 0;
            int maxHeight = 0;
            for ( int xx=0; xx < frameCount; xx++ ) {
                boolean bb = oro.getBitmapSizeForFrame(aframes[xx], sizePoint);
                if ( !bb ) continue;
                if ( sizePoint.x > maxWidth ) maxWidth = sizePoint.x;
                if ( sizePoint.y > maxHeight ) maxHeight = sizePoint.y;
            }

            // Logo and balloon are decoded once and reused on every frame at fixed positions in
            // the 300-pixel card.
            Bitmap bgBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_small_logo);
            Rect bgSrcRect = new Rect(0, 0, bgBitmap.getWidth(), bgBitmap.getHeight());
            Rect bgDstRect = new Rect(143, 224, 143+bgBitmap.getWidth(), 224+bgBitmap.getHeight());

            Bitmap balloonBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_memo_balloon);
            Rect balloonSrcRect = new Rect(0, 0, balloonBitmap.getWidth(), balloonBitmap.getHeight());
            Rect balloonDstRect = new Rect(103, 1, 103+balloonBitmap.getWidth(), 1+balloonBitmap.getHeight());

            ge.setSize(gifSize, gifSize);

            Paint paint = new Paint();
            paint.setTextSize(17.0f);
            paint.setColor(Color.parseColor("#333333"));

            Rect textRect = new Rect();

            for (int xx = 0; xx < frameCount; xx++) {
                Bitmap b = oro.getBitmapForFrame(aframes[xx], false);
                if ( b == null ) continue;

                Rect srcRect = new Rect(0, 0, b.getWidth(), b.getHeight());

                int bWidth = b.getWidth();
                int bHeight = b.getHeight();
                // Centers the frame: a 200x180 frame gives margins 50 and 60 and lands at
                // (50,60)-(250,240). A frame wider or taller than 300 gets a negative margin and
                // is clipped on both sides.
                int xmargin = (gifSize - bWidth) / 2;
                int ymargin = (gifSize - bHeight) / 2;
                Rect dstRect = new Rect(xmargin, ymargin, xmargin + bWidth, ymargin + bHeight);

                // A card that cannot be allocated is left out of the GIF, like a frame with no
                // bitmap, rather than failing the export.
                Bitmap tempBitmap = null;
                try {
                    tempBitmap = Bitmap.createBitmap(gifSize, gifSize, Bitmap.Config.ARGB_8888);
                } catch (Throwable t) {
                    continue;
                }
                tempBitmap.eraseColor(Color.parseColor("#ffce55"));

                Canvas c = new Canvas(tempBitmap);
                c.drawBitmap(bgBitmap, bgSrcRect, bgDstRect, paint);

                paint.setAntiAlias(true);
                c.drawBitmap(b, srcRect, dstRect, paint);
                c.drawBitmap(balloonBitmap, balloonSrcRect, balloonDstRect, paint);
                paint.getTextBounds(text, 0, text.length(), textRect);
                // Centers the caption horizontally on x=197 with its baseline at y=66; text 80
                // pixels wide starts at x=157.
                c.drawText(text, 197-textRect.width()/2, 66, paint);

                // Detaches the canvas from the card before the card is handed to the encoder.
                c.setBitmap(null);

                boolean rt = ge.addFrame(tempBitmap);
                // One rejected frame stops the loop; finish is still called below.
                if ( !rt ) {
                    errorCode = -3;
                    break;
                }
            }

            boolean rt = ge.finish();
            if ( !rt ) errorCode = -4;
        } else {
            errorCode = -2;
        }

        FileUtils.safeCloseOutputStream(fos);

        if ( fd != null ) {
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // A MediaStore entry is only created on Q and later, so uri is null on older versions.
        if ( uri != null ) {
            // A failed encoding removes the entry instead of publishing it.
            if ( errorCode < 0 ) context.getContentResolver().delete(uri, null, null);
            else BitmapUtils.updateMediaPending(context, uri, 0);
        }
    }
}
