package com.dorderia.manager;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * In-app APK updates through the package installer for builds that were not
 * installed from the Play Store. Every update must carry this app's package
 * name and signature or the system refuses to install it.
 */
final class AppUpdater {
    private AppUpdater() {}

    /** Action of the install-session result intent delivered to the Activity. */
    static final String ACTION_STATUS = "com.dorderia.manager.UPDATE_STATUS";

    /**
     * Play Store installs update through the store. Everywhere else this app
     * ships its own installer, announced by the REQUEST_INSTALL_PACKAGES
     * declaration.
     */
    static boolean supported(Activity activity) {
        try {
            PackageManager pm = activity.getPackageManager();
            // API 30 and later reads the installer from install-source info; older releases use
            // the earlier call. Any exception counts as unsupported.
            String installer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? pm.getInstallSourceInfo(activity.getPackageName()).getInstallingPackageName() : pm.getInstallerPackageName(activity.getPackageName());
            if ("com.android.vending".equals(installer)) return false;
            PackageInfo info = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest requests none.
            if (info.requestedPermissions != null) for (String permission : info.requestedPermissions) if (android.Manifest.permission.REQUEST_INSTALL_PACKAGES.equals(permission)) return true;
        } catch (Exception ignored) { }
        return false;
    }

    /** The running build's version code, or 0 when it cannot be read. */
    static long currentCode(Activity activity) {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        } catch (Exception ex) { return 0; }
    }

    /** Opens the per-app install permission settings, or returns true when already granted. */
    static boolean ensurePermission(Activity activity) {
        if (activity.getPackageManager().canRequestPackageInstalls()) return true;
        activity.startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())));
        return false;
    }

    /** Downloads the server's APK to private storage, verifies it and hands it to the package installer. */
    static void download(Activity activity, String server, String path, String expectedSha256, long expectedSize) throws Exception {
        // Rejects a path that is not rooted or that contains parent segments before anything is
        // fetched.
        if (!path.startsWith("/") || path.contains("..")) throw new IOException("Geçersiz indirme adresi");
        File dir = new File(activity.getCacheDir(), "guncelleme");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Klasör açılamadı");
        // At most one staged APK: leftovers of earlier attempts are removed.
        File[] leftovers = dir.listFiles();
        // Failed deletes are ignored. The fixed file name below is overwritten anyway.
        if (leftovers != null) for (File old : leftovers) old.delete();
        File apk = new File(dir, "dorderia-yonetim.apk");
        HttpURLConnection connection = (HttpURLConnection) URI.create(server + path).toURL().openConnection();
        long copied = 0;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try {
            // Redirects are not followed, so any 3xx answer fails the 200 check.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(60_000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Güncelleme indirilemedi (" + connection.getResponseCode() + ")");
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                byte[] buffer = new byte[65536]; int read;
                // Cap of 80 MiB, which is 83,886,080 bytes. An oversized or aborted download
                // leaves a partial file for the next call to clear.
                while ((read = in.read(buffer)) != -1) { copied += read; if (copied > 80L * 1024 * 1024) throw new IOException("Dosya beklenenden büyük"); digest.update(buffer, 0, read); out.write(buffer, 0, read); }
            }
        } finally { connection.disconnect(); }
        // Completeness and integrity before the system sees the file.
        if (expectedSize > 0 && copied != expectedSize) throw new IOException("İndirme yarım kaldı; tekrar deneyin.");
        StringBuilder hex = new StringBuilder();
        // Each byte becomes two lowercase hex digits, for example 0x0a becomes "0a", giving 64
        // characters.
        for (byte value : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        // A null or empty hash skips verification. The expected value is lowercased, so either hex
        // case matches.
        if (expectedSha256 != null && !expectedSha256.isEmpty() && !hex.toString().equals(expectedSha256.toLowerCase(Locale.ROOT))) {
            apk.delete();
            throw new IOException("İndirilen dosya doğrulanamadı; güncelleme yapılmadı.");
        }
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Restricts the session to this app's own package.
        params.setAppPackageName(activity.getPackageName());
        int id = installer.createSession(params);
        PackageInstaller.Session session = installer.openSession(id);
        try {
            try (OutputStream out = session.openWrite("dorderia-yonetim.apk", 0, apk.length()); InputStream in = new FileInputStream(apk)) {
                byte[] buffer = new byte[65536]; int read;
                while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
                // Flushes the written bytes to disk before the session is committed.
                session.fsync(out);
            }
            // STATUS_PENDING_USER_ACTION invites the system consent screen here;
            // FLAG_MUTABLE is what lets the installer fill the confirm intent in.
            PendingIntent status = PendingIntent.getActivity(activity, 7701, new Intent(activity, ManagerActivity.class).setAction(ACTION_STATUS).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
            // Returns before installing; the outcome arrives later through handle.
            session.commit(status.getIntentSender());
        } catch (IOException | RuntimeException error) {
            // A session that could not be written or committed is dropped, not left staged.
            session.abandon();
            throw error;
        } finally { session.close(); }
    }

    /** Result of the session committed by {@link #download}. Returns a notice for failed outcomes, null to stay quiet. */
    static String handle(Activity activity, Intent intent) {
        // A missing status is treated as a failure.
        int code = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (code == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            // NEW_TASK is added because the confirm intent comes from the system installer.
            if (confirm != null) activity.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return null;
        }
        if (code == PackageInstaller.STATUS_SUCCESS) return null;
        if (code == PackageInstaller.STATUS_FAILURE_ABORTED) return "Güncelleme iptal edildi.";
        String detail = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        return "Güncelleme kurulamadı" + (detail == null ? "." : ": " + detail);
    }
}
