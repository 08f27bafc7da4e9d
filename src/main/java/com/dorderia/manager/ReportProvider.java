package com.dorderia.manager;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/** Serves downloaded documents from a private cache directory to viewers and share targets. */
public final class ReportProvider extends ContentProvider {
    private static String authority(Context context) { return context.getPackageName() + ".reports"; }

    private static File directory(Context context) { return new File(context.getCacheDir(), "reports"); }

    /** Writes the bytes to a new private file and returns its content URI. */
    static Uri create(Context context, byte[] content, String mime) throws IOException {
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
        File directory = directory(context);
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot create report directory");
        File file = new File(directory, UUID.randomUUID() + "." + (extension == null ? "bin" : extension));
        try (OutputStream output = new FileOutputStream(file)) { output.write(content); }
        return new Uri.Builder().scheme("content").authority(authority(context)).appendPath(file.getName()).build();
    }

    /** Deletes every file, or only those older than a day, revoking grants first. */
    static void prune(Context context, boolean all) {
        File[] files = directory(context).listFiles();
        if (files == null) return;
        long expires = System.currentTimeMillis() - 24L * 60 * 60 * 1000;
        for (File file : files) {
            if (!all && file.lastModified() >= expires) continue;
            Uri uri = new Uri.Builder().scheme("content").authority(authority(context)).appendPath(file.getName()).build();
            try {
                context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException ignored) {}
            file.delete();
        }
    }

    private File file(Uri uri) throws FileNotFoundException {
        File directory = directory(getContext());
        String name = uri.getLastPathSegment();
        if (!authority(getContext()).equals(uri.getAuthority()) || uri.getPathSegments().size() != 1
                || name == null || !name.matches("[0-9a-f-]{36}\\.[a-z0-9]+"))
            throw new FileNotFoundException("Invalid report URI");
        File file = new File(directory, name);
        if (!file.isFile()) throw new FileNotFoundException("Missing report");
        return file;
    }

    @Override
    public boolean onCreate() { return true; }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        if (info.exported || !info.grantUriPermissions) throw new SecurityException("Private URI grants required");
        super.attachInfo(context, info);
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        String type = name == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1));
        return type == null ? "application/octet-stream" : type;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"r".equals(mode)) throw new FileNotFoundException("Reports are read-only");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        File file;
        try { file = file(uri); } catch (FileNotFoundException e) { return null; }
        if (projection == null) projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = "DORDERIA-" + file.getName();
            else if (OpenableColumns.SIZE.equals(projection[i])) row[i] = file.length();
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }

    @Override
    public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
