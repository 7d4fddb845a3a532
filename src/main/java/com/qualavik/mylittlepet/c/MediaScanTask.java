/*
 * Asks the system media scanner to index one file. It connects first, scans once the connection is
 * up, and disconnects when the scan reports completion.
 */
package com.qualavik.mylittlepet.c;

import android.media.MediaScannerConnection;
import android.net.Uri;

import app.command.BaseCommand;

import com.qualavik.mylittlepet.manager.AppState;

public class MediaScanTask extends BaseCommand {
    MediaScannerConnection scanner;
    String filePath;

    public MediaScanTask(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public void cancel() {
        // Errors are swallowed, including the null scanner when cancel comes before execute.
        try {
            scanner.disconnect();
        } catch (Throwable t) {

        }
    }

    @Override
    public void execute() {
        scanner = new MediaScannerConnection(AppState.getInstance().getContext(), new MediaScannerConnection.MediaScannerConnectionClient() {
            @Override
            public void onMediaScannerConnected() {
                // A null MIME type lets the scanner infer the type from the file extension.
                scanner.scanFile(filePath, null);
            }

            @Override
            public void onScanCompleted(String s, Uri uri) {
                scanner.disconnect();
            }
        });

        scanner.connect();

    }
}
