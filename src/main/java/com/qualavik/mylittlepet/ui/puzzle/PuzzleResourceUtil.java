/*
 * Helpers for loading resources by name from the raw folder: one as a UTF-8 string and one as a
 * Bitmap kept at its file size. A small parser reads the integer that follows a key in a
 * space-separated spec string. readInfoString is static, while parseIntValue and loadRawBitmap are
 * protected instance methods.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.TypedValue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import util.FileUtils;

public class PuzzleResourceUtil {
    // 지정된 리소스를 읽어서 UTF-8 내부 포맷으로 변환한 후 문자열로 리턴한다.
    public static String readInfoString( Context context, String name) {
        int configResId;
        Resources res;

        res = context.getResources();
        // getIdentifier returns 0 when no raw resource has this name, and null is returned then.
        configResId = res.getIdentifier(name, "raw", context.getPackageName());
        if ( configResId == 0) {
            return null;
        }

        String result = null;
        InputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        byte[] buffer;
        int readSize;

        try {
            outputStream = new ByteArrayOutputStream();
            inputStream = res.openRawResource(configResId);
            buffer = new byte[4096];
            while ( true) {
                readSize = inputStream.read( buffer);
                // read returns -1 at end of stream, and the <= 0 check also ends the loop on a
                // zero-length read.
                if ( readSize <= 0) {
                    break;
                }
                outputStream.write(buffer, 0, readSize);
            }
            // If reading or decoding fails, the exception is printed and result stays null.
            result = outputStream.toString("utf-8");

        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Both streams are closed here after the try, on success and on failure alike.
        FileUtils.safeCloseInputStream(inputStream);
        FileUtils.safeCloseOutputStream(outputStream);

        return result;
    }

    // spec 문자열에서 특정 문자열 다음부터 읽어내서 이 값을 int 로 변환해서 리턴한다.
    protected int parseIntValue( String spec, String sub) {
        // For example, spec "id=5 x=12" with sub "x=" finds the key at 5, starts at 7, finds no
        // space and returns "12" as 12. A missing key gives 0, a non-numeric value throws
        // NumberFormatException, and only the first match counts, even inside a longer word.
        int subLen = sub.length();
        int pos = spec.indexOf(sub);
        if ( pos == -1) {
            return 0;
        }

        pos = pos + subLen;
        int nextPos = spec.indexOf(' ', pos);
        if ( nextPos == -1) {
            nextPos = spec.length();
        }

        String sel = spec.substring(pos, nextPos);
        return Integer.valueOf(sel);
    }

    // 지정된 리소스를 읽어 밀도에 따른 스케일 없이 비트맵으로 변환한다.
    protected Bitmap loadRawBitmap(Context context, String fileName) {
        int dataResId;
        Resources res;
        res = context.getResources();
        dataResId = res.getIdentifier(fileName, "raw", context.getPackageName());
        if ( dataResId == 0) {
            return null;
        }

        InputStream inputStream = null;
        Bitmap bmp = null;
        try {
            inputStream = res.openRawResource(dataResId);
            TypedValue value = new TypedValue();
            // DENSITY_NONE keeps the decoder from scaling for screen density, so the bitmap keeps
            // the file's pixel size.
            value.density = TypedValue.DENSITY_NONE;
            bmp = BitmapFactory.decodeResourceStream(res, value, inputStream, null, null);
        } catch (Throwable e) {
            // Decode errors are printed, and null is returned.
            e.printStackTrace();
        }

        FileUtils.safeCloseInputStream(inputStream);
        return bmp;
    }

}
