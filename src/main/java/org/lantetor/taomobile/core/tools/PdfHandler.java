/*
 * Copies a named asset PDF into a documents folder under the app's cache directory. It then offers
 * the copy to PDF viewers through a content URI with read permission granted.
 */
package org.lantetor.taomobile.core.tools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens a PDF bundled in the assets: copies it to the shared documents folder and asks for a
 * viewer of its content URI.
 */
public class PdfHandler {

    public static final String AUTHORITY = "org.lantetor.taomobile.provider";

    private final Activity activity;

    public PdfHandler(Activity activity) {
        this.activity = activity;
    }

    public void openPdf(String assetName) {
        File folder = new File(activity.getCacheDir(), "documents");
        folder.mkdirs();
        // The file name is the same every time, so each open overwrites the previous copy.
        File file = new File(folder, assetName);
        try (InputStream in = activity.getAssets().open(assetName);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // If the copy fails, no viewer is started.
            return;
        }
        Uri uri = GenericFileProvider.getUriForFile(activity, AUTHORITY, file);
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(uri, "application/pdf");
        // Lets the chosen viewer read the URI without needing access to the app's files.
        view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The chooser is titled with the asset name, so the user picks a viewer each time.
        activity.startActivity(Intent.createChooser(view, assetName));
    }
}
