/*
 * Serves photo files from a camera-photos folder in the app cache through content URIs whose
 * authority is the package name plus ".photos". Static helpers create empty target files: a .jpg
 * for a capture, or a PNG copy of a source image. Other helpers discard files by revoking grants
 * and deleting them, and prune files older than a day. The provider itself only resolves, opens
 * and describes existing files, and every URI passes through file(Context, Uri). attachInfo
 * refuses to start unless the provider is unexported and allows URI grants, so outside access
 * depends on granted URI permissions.
 */
package com.dorderia.manager;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Kamera fotoğraflarını özel cache dizininden sunar. */
public final class CameraPhotoProvider extends ContentProvider {
    static File directory(Context context) {
        return new File(context.getCacheDir(), "camera-photos");
    }

    /**
     * Returns a URI for a new empty .jpg, to be written through openFile.
     */
    static Uri create(Context context) throws IOException {
        File file = CameraFiles.create(directory(context));
        return new Uri.Builder().scheme("content")
                .authority(context.getPackageName() + ".photos")
                .appendPath(file.getName()).build();
    }

    /** Kaynak görseli düzenlenebilir bir PNG kopyasına yazar. */
    static Uri editable(Context context, String source) throws IOException {
        // The target is created first, so a failure anywhere later can delete it. The bitmap is
        // recycled on every path.
        File target = CameraFiles.create(directory(context), "png");
        Bitmap bitmap = null;
        try {
            bitmap = ImageTools.decode(source);
            try (OutputStream output = new FileOutputStream(target)) {
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output))
                    throw new IOException("Cannot write photo");
            }
            return new Uri.Builder().scheme("content")
                    .authority(context.getPackageName() + ".photos")
                    .appendPath(target.getName()).build();
        } catch (IOException | RuntimeException e) {
            target.delete();
            // Rethrows the original exception after removing the partial file.
            throw e;
        } finally {
            if (bitmap != null)
                bitmap.recycle();
        }
    }

    static void discard(Context context, Uri uri) {
        if (uri == null) return;
        // Only URIs with this provider's authority are touched; others are ignored. Revoke errors
        // and invalid or missing files are swallowed, so discard does not throw for them.
        if ("content".equals(uri.getScheme()) && (context.getPackageName() + ".photos")
                .equals(uri.getAuthority())) {
            try {
                context.revokeUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (SecurityException ignored) {}
            try {
                file(context, uri).delete();
            } catch (IOException ignored) {}
        }
    }

    /** Bir günden eski fotoğrafları siler. */
    static void prune(Context context) {
        File[] files = directory(context).listFiles();
        if (files == null) return;
        // One day is 86,400,000 ms. Files last modified before now minus that are removed.
        long oneDay = 24L * 60 * 60 * 1000;
        long expires = System.currentTimeMillis() - oneDay;
        for (File file : files) {
            // Only UUID-named files are considered, so other files in the folder are left alone.
            if (CameraFiles.valid(file.getName()) && file.lastModified() < expires) {
                try {
                    Uri uri = new Uri.Builder().scheme("content")
                            .authority(context.getPackageName() + ".photos")
                            .appendPath(file.getName()).build();
                    discard(context, uri);
                } catch (SecurityException ignored) {}
            }
        }
    }

    private static File file(Context context, Uri uri) throws FileNotFoundException {
        try {
            // Accepts exactly one path segment with no query or fragment; for example, .../a/b.jpg
            // or a trailing ?x=1 is rejected. Every failure becomes FileNotFoundException, the
            // exception openFile declares.
            if (!"content".equals(uri.getScheme()) ||
                    !(context.getPackageName() + ".photos").equals(uri.getAuthority()) ||
                    uri.getPathSegments().size() != 1 || uri.getQuery() != null ||
                    uri.getFragment() != null)
                throw new IOException("Invalid photo URI");
            File file = CameraFiles.resolve(directory(context), uri.getLastPathSegment());
            if (!file.isFile())
                throw new IOException("Missing photo");
            return file;
        } catch (IOException e) {
            throw new FileNotFoundException("Invalid photo URI");
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        // Throws at startup if the provider is exported or lacks grantUriPermissions.
        if (info.exported || !info.grantUriPermissions)
            throw new SecurityException("Private URI grants required");
        super.attachInfo(context, info);
    }

    @Override
    public String getType(Uri uri) {
        // Called only for its validation exception: an invalid URI gives IllegalArgumentException
        // instead of a type. Names not ending in .png can only end in .jpg, hence jpeg.
        file(uri);
        return uri.getLastPathSegment().endsWith(".png") ? "image/png" : "image/jpeg";
    }

    private void file(Uri uri) {
        try {
            file(getContext(), uri);
        } catch (FileNotFoundException e) {
            throw new IllegalArgumentException("Invalid photo URI");
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Accepts read, write, truncating write, read-write and truncating read-write; any other
        // mode, such as append, is refused.
        if (!"r".equals(mode) && !"w".equals(mode) && !"wt".equals(mode) &&
                !"rw".equals(mode) && !"rwt".equals(mode))
            throw new FileNotFoundException("Invalid photo mode");
        return ParcelFileDescriptor.open(file(getContext(), uri),
                ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] args, String sort) {
        // Only a projection is supported; selection, selection arguments or sort order fail.
        if (selection != null || args != null || sort != null)
            throw new IllegalArgumentException("Unsupported photo query");
        File file;
        try {
            file = file(getContext(), uri);
        } catch (FileNotFoundException e) {
            throw new IllegalArgumentException("Invalid photo URI");
        }
        // A null projection defaults to the name and size columns, e.g. a fresh capture target
        // reports its UUID name and size 0. Unknown column names get null values.
        if (projection == null)
            projection = new String[] {
                    android.provider.OpenableColumns.DISPLAY_NAME,
                    android.provider.OpenableColumns.SIZE
            };
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if (android.provider.OpenableColumns.DISPLAY_NAME.equals(projection[i]))
                row[i] = file.getName();
            else if (android.provider.OpenableColumns.SIZE.equals(projection[i]))
                row[i] = file.length();
        }
        cursor.addRow(row);
        return cursor;
    }

    /**
     * Files are only created by the static helpers and removed by discard, so this and the next
     * two operations always throw.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
