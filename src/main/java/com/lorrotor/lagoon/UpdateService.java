/*
 * Checks a remote JSON manifest for a newer build, downloads the package it names, checks it and
 * hands it to the Android installer. check() fetches and parses the manifest on a worker thread,
 * then show() on the main thread offers download() when the manifest's version code is above the
 * installed one. download() streams the file into a partial file while hashing it, checks size,
 * SHA-256 and the version code from UpdateIntegrity.verify, renames it into place and records a
 * pending flag and the hash in the "lagoon" preferences. install(), called directly or through
 * resumePending(), re-checks the stored file and launches the installer, asking for install
 * permission first when needed.
 */
package com.lorrotor.lagoon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class UpdateService {
    private static final String MANIFEST =
            "https://updates.example/media/game-android-stable.json";
    /**
     * Preferences key marking that a verified package waits to be installed; download() and the
     * settings button set it, and install() clears it before each attempt.
     */
    private static final String PENDING = "pending_verified_update";
    /**
     * Static, so the guards span every UpdateService instance; each is reset in its worker's
     * finally block, letting only one check and one download run at a time.
     */
    private static final AtomicBoolean checking = new AtomicBoolean();
    private static final AtomicBoolean downloading = new AtomicBoolean();
    private final Activity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final int currentCode;
    private final String currentVersion;

    UpdateService(Activity activity) {
        this.activity = activity;
        // Installed version code, compared against the manifest and the downloaded package to
        // decide whether an update is newer.
        currentCode = AppVersion.code(activity);
        currentVersion = AppVersion.name(activity);
    }

    // Runs on the main thread, skipped once the activity is going away.
    private void post(Runnable action) {
        main.post(() -> {
            if (!activity.isFinishing() && !activity.isDestroyed()) action.run();
        });
    }

    void check() {
        // compareAndSet fails while another check is running, so a repeated tap returns without
        // starting a second thread.
        if (!checking.compareAndSet(false, true)) return;
        Toast.makeText(activity, "Проверяем обновления…", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                // The timestamp query makes each request URL unique so no cached manifest is
                // served; open() accepts it because it checks only protocol, host, port and user
                // info.
                connection = open(MANIFEST + "?t=" + System.currentTimeMillis(),
                        "application/json");
                StringBuilder body = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                    // readLine drops line breaks, which in JSON only separate tokens, so the
                    // parsed manifest is the same.
                    for (String line; (line = reader.readLine()) != null; ) body.append(line);
                }
                JSONObject manifest = new JSONObject(body.toString());
                // getInt, getString and getLong throw when a key is missing or has the wrong type,
                // which lands in the failure dialog below.
                int code = manifest.getInt("version_code");
                String name = manifest.getString("version");
                String url = manifest.getString("download_url");
                String sha = manifest.getString("sha256");
                long size = manifest.getLong("size");
                // Any exception thrown here also counts as a failed check and no dialog offering
                // the update appears.
                UpdateIntegrity.manifest(url, sha, size);
                post(() -> show(code, name, url, sha, size));
            } catch (Exception ignored) {
                post(() -> new AlertDialog.Builder(activity)
                        .setTitle("Не удалось проверить обновления")
                        .setMessage("Установлена версия " + currentVersion + ". Проверьте интернет и повторите позже.")
                        .setPositiveButton("Понятно", null).show());
            } finally {
                // Reset in finally so the user can retry after any outcome.
                checking.set(false);
                if (connection != null) connection.disconnect();
            }
        }, "Lagoon-Update").start();
    }

    // Only plain HTTPS to the update host is accepted; redirects are not followed.
    private HttpURLConnection open(String value, String mimeType) throws IOException {
        URL url = new URL(value);
        // getPort returns -1 only when no port is written, so even an explicit ":443" is rejected.
        if (!"https".equals(url.getProtocol()) || !"updates.example".equals(url.getHost())
                || url.getPort() != -1 || url.getUserInfo() != null) {
            throw new IOException("Unexpected update origin");
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // With redirects off, a 301 or 302 reaches the status check below and fails instead of
        // being followed.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(30_000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("Accept", mimeType);
        connection.setRequestProperty("User-Agent", "MirSeaLagoon/" + currentVersion);
        try {
            // getResponseCode sends the request; anything but 200, such as 304 or 302, becomes an
            // IOException.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            return connection;
        } catch (IOException e) {
            // Disconnect here because the caller never receives the connection on failure and
            // cannot close it.
            connection.disconnect();
            throw e;
        }
    }

    private void show(int code, String name, String url, String sha, long size) {
        // Equal codes count as current: installed 41 with manifest 41 shows "no update", manifest
        // 42 offers the download.
        AlertDialog.Builder dialog = code <= currentCode
                ? new AlertDialog.Builder(activity)
                .setTitle("Обновления не требуются")
                .setMessage("Установлена актуальная версия " + currentVersion + ".")
                .setPositiveButton("Готово", null)
                : new AlertDialog.Builder(activity)
                .setTitle("Доступна версия " + name)
                .setMessage("Установлена " + currentVersion + ". Доступна " + name + ".")
                .setNegativeButton("Позже", null)
                .setPositiveButton("Скачать", (ignored, id) -> download(url, sha, size, code));
        dialog.show();
    }

    private void download(String url, String sha, long size, int expectedCode) {
        // A second "Скачать" while a download runs is ignored.
        if (!downloading.compareAndSet(false, true)) return;
        Toast.makeText(activity, "Загружаем обновление…", Toast.LENGTH_LONG).show();
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                File root = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                // getExternalFilesDir returns null when shared storage is unavailable; that is
                // treated as a failed download.
                if (root == null) throw new IOException();
                // Bytes go to the .part file first; game-update.apk is only written by the rename
                // after every check passes.
                File partial = new File(root, "lagoon-update.part");
                File verified = new File(root, "game-update.apk");
                connection = open(url, "application/vnd.android.package-archive");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long written = 0;
                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(partial)) {
                    byte[] buffer = new byte[64 * 1024];
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        output.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                        written += read;
                        // Aborts as soon as more than the manifest size arrives: with size 1000, a
                        // first read of 1024 bytes stops the loop.
                        if (written > size) throw new SecurityException("Oversized download");
                    }
                    // Forces the data to disk before the file is verified and renamed.
                    output.getFD().sync();
                }
                StringBuilder actual = new StringBuilder();
                // Builds 64 lowercase hex characters from the 32 digest bytes; equalsIgnoreCase
                // below also accepts an uppercase manifest hash.
                for (byte b : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", b));
                // A short download, written below size, fails here as well as a hash mismatch.
                if (written != size || !actual.toString().equalsIgnoreCase(sha)) {
                    partial.delete();
                    throw new SecurityException();
                }
                int downloadedCode = UpdateIntegrity.verify(activity, partial);
                // The package must carry exactly the version the user was offered, and it must
                // still be newer than the installed one.
                if (downloadedCode != expectedCode || downloadedCode <= currentCode) {
                    partial.delete();
                    throw new SecurityException("Wrong version");
                }
                // The previous package is removed first because renameTo can fail when the target
                // exists.
                if (verified.exists() && !verified.delete()) throw new IOException();
                if (!partial.renameTo(verified)) throw new IOException();
                // The stored hash lets install() re-check the file later, including from
                // resumePending() in a later session.
                activity.getSharedPreferences("lagoon", Context.MODE_PRIVATE).edit()
                        .putBoolean(PENDING, true)
                        .putString("pending_update_sha", sha)
                        .apply();
                post(this::install);
            } catch (Exception ignored) {
                post(() -> new AlertDialog.Builder(activity)
                        .setTitle("Обновление не установлено")
                        .setMessage("Файл не прошёл проверку или загрузка была прервана.")
                        .setPositiveButton("Понятно", null).show());
            } finally {
                downloading.set(false);
                if (connection != null) connection.disconnect();
            }
        }, "Lagoon-Download").start();
    }

    /**
     * Resumes an install left pending, for example after the user returns from the permission
     * settings.
     */
    void resumePending() {
        if (activity.getSharedPreferences("lagoon", Context.MODE_PRIVATE)
                .getBoolean(PENDING, false)) install();
    }

    private void install() {
        File root = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File apk = root == null ? null : new File(root, "game-update.apk");
        SharedPreferences prefs = activity.getSharedPreferences("lagoon", Context.MODE_PRIVATE);
        // Without a file there is nothing to install, so the flag is cleared to stop further
        // resume attempts.
        if (apk == null || !apk.isFile()) {
            prefs.edit().remove(PENDING).apply();
            return;
        }
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            // Cleared before the dialog so choosing "Позже" leaves nothing pending; only the
            // settings button sets it again.
            prefs.edit().remove(PENDING).apply();
            new AlertDialog.Builder(activity)
                    .setTitle("Разрешите установку обновления")
                    .setMessage("Android просит один раз разрешить игре устанавливать собственные проверенные обновления. После возврата установка продолжится автоматически.")
                    .setNegativeButton("Позже", null)
                    .setPositiveButton("Открыть настройки", (ignored, id) -> {
                        // Resume the install when the user comes back from settings.
                        prefs.edit().putBoolean(PENDING, true).apply();
                        try {
                            activity.startActivity(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())));
                        } catch (ActivityNotFoundException ignoredException) {
                            // No settings screen to open, so nothing will resume.
                            prefs.edit().remove(PENDING).apply();
                        }
                    })
                    .show();
            return;
        }
        // Cleared before verification, so a file that fails below is not retried on resume; the
        // user must download again.
        prefs.edit().remove(PENDING).apply();
        new Thread(() -> {
            try {
                // Stops quietly when the stored package is no longer newer, e.g. once the update
                // has already been installed.
                if (UpdateIntegrity.verify(activity, apk) <= currentCode) return;
                // Re-hash the stored file so a file changed after download is rejected.
                String expected = prefs.getString("pending_update_sha", "");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (InputStream input = new FileInputStream(apk)) {
                    byte[] buffer = new byte[64 * 1024];
                    for (int read; (read = input.read(buffer)) != -1; ) digest.update(buffer, 0, read);
                }
                StringBuilder actual = new StringBuilder();
                for (byte b : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", b));
                if (!actual.toString().equalsIgnoreCase(expected)) throw new SecurityException("Changed update file");
                // startActivity and the Toast run on the main thread through post().
                post(() -> {
                    try {
                        // The installer reads the package through a content URI under the app's
                        // ".files" authority, with read access granted by
                        // FLAG_GRANT_READ_URI_PERMISSION.
                        Uri uri = new Uri.Builder().scheme("content")
                                .authority(activity.getPackageName() + ".files")
                                .appendPath("update.apk").build();
                        activity.startActivity(new Intent(Intent.ACTION_VIEW)
                                .setDataAndType(uri, "application/vnd.android.package-archive")
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
                    } catch (ActivityNotFoundException ignored) {
                        Toast.makeText(activity, "Установщик Android недоступен", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception ignored) {
                // A hash mismatch or any other failure asks the user to download the update again.
                post(() -> Toast.makeText(activity, "Повторите загрузку обновления — файл не прошёл проверку", Toast.LENGTH_LONG).show());
            }
        }, "Lagoon-Install").start();
    }
}
