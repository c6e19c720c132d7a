/*
 * Runs the in-game update check end to end under Robolectric against a local UpdateServer. A
 * version that is not newer needs no update. A newer one is downloaded, verified and handed to the
 * package installer once install permission is granted. A wrong hash, size or signer ends in a
 * refusal with no APK left, and a missing server fails the check. Dialogs are found by polling
 * titles while frames run, and the package manager is primed with signer data it cannot read
 * itself.
 */
package com.lorrotor.lagoon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The signer given to the installed app, and to the download in the cases that should pass.
     */
    private static final Signature SIGNER = new Signature("6c61676f6f6e2072656c65617365206b6579");

    @Test
    public void aManifestThatIsNotNewerNeedsNoUpdate() throws Exception {
        try (UpdateServer server = UpdateServer.start()) {
            // Version code 1 is not newer than the installed app, so the check reports that no
            // update is needed.
            server.publish(1, "1.0");
            MainActivity activity = Device.launch().get();
            check(activity, "Обновления не требуются");
        }
    }

    @Test
    public void aNewerVersionIsDownloadedVerifiedAndHandedToTheInstaller() throws Exception {
        try (UpdateServer server = UpdateServer.start()) {
            File served = server.publish(2, "1.1");
            ActivityController<MainActivity> controller = Device.launch();
            MainActivity activity = controller.get();
            deviceKnows(activity, served, SIGNER);
            // Accepting the offer without install permission first shows a request dialog and then
            // opens the unknown-sources settings screen.
            click(check(activity, "Доступна версия 1.1"), AlertDialog.BUTTON_POSITIVE);
            click(dialog(activity, "Разрешите установку обновления"), AlertDialog.BUTTON_POSITIVE);
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());

            // Granting the permission and passing through pause and resume lets the activity
            // continue the update.
            shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
            controller.pause().resume();
            Intent installer = null;
            // Polls up to 50 times at 0.1-second intervals for the installer intent.
            for (int i = 0; i < 50 && installer == null; i++) {
                Device.seconds(activity, .1);
                installer = shadowOf(activity).getNextStartedActivity();
            }
            assertNotNull(installer);
            // The installer gets a content URI from the app's own provider with the APK MIME type,
            // and the bytes it serves equal the published file.
            Uri uri = Uri.parse("content://com.lorrotor.lagoon.files/update.apk");
            assertEquals(uri, installer.getData());
            assertEquals("application/vnd.android.package-archive", installer.getType());
            assertEquals(installer.getType(), activity.getContentResolver().getType(uri));
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                assertArrayEquals(Files.readAllBytes(served.toPath()), in.readAllBytes());
            }
        }
    }

    @Test
    public void aWrongHashSizeOrSignerLeavesNoUpdate() throws Exception {
        try (UpdateServer server = UpdateServer.start()) {
            File served = server.publish(2, "1.1");
            MainActivity activity = Device.launch().get();
            String manifest = server.manifest;
            String size = "\"size\":" + served.length();
            // Three corrupted manifests: the first run of 64 lowercase hex digits zeroed, then the
            // size one byte short, then one byte over.
            for (String wrong : new String[]{manifest.replaceFirst("[0-9a-f]{64}", "0".repeat(64)),
                    manifest.replace(size, "\"size\":" + (served.length() - 1)), manifest.replace(size, "\"size\":" + (served.length() + 1))}) {
                // Signer data is registered again before each attempt.
                deviceKnows(activity, served, SIGNER);
                server.manifest = wrong;
                refused(activity);
            }
            // The correct manifest with a download signed by another key is refused too.
            deviceKnows(activity, served, new Signature("6f74686572206b6579"));
            server.manifest = manifest;
            refused(activity);
        }
    }

    @Test
    public void withoutTheServerTheCheckFails() throws Exception {
        // No server is started, so the check cannot reach the manifest.
        MainActivity activity = Device.launch().get();
        check(activity, "Не удалось проверить обновления");
    }

    /**
     * Accepts the 1.1 offer, expects the not-installed dialog, and requires that no
     * game-update.apk is left in the downloads folder.
     */
    private static void refused(MainActivity activity) throws Exception {
        click(check(activity, "Доступна версия 1.1"), AlertDialog.BUTTON_POSITIVE);
        dialog(activity, "Обновление не установлено");
        assertFalse(new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "game-update.apk").exists());
    }

    /**
     * What a device's package manager reads and Robolectric's cannot: the installed app's signer and
     * the downloaded file's signer, beside the package name and version code read from the file.
     */
    private static void deviceKnows(MainActivity activity, File served, Signature fileSigner) {
        PackageManager packages = activity.getPackageManager();
        // The installed app's recorded signers become SIGNER.
        shadowOf(packages).getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[]{SIGNER};
        // The package name and version code come from the served file itself; only its signers are
        // replaced.
        PackageInfo file = packages.getPackageArchiveInfo(served.getPath(), 0);
        file.signatures = new Signature[]{fileSigner};
        File root = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // The same info is registered for both the partial and the final download path, so either
        // file reads as the served package.
        for (String name : new String[]{"lagoon-update.part", "game-update.apk"}) {
            shadowOf(packages).setPackageArchiveInfo(new File(root, name).getAbsolutePath(), file);
        }
    }

    private static AlertDialog check(MainActivity activity, String title) throws Exception {
        Play.press(activity, "МЕНЮ");
        Play.press(activity, "ОБНОВЛЕНИЯ");
        return dialog(activity, title);
    }

    /**
     * Polls up to 100 times, running 0.1 seconds of frames between tries, for a showing dialog
     * whose title starts with the given text; the prefix match lets titles carry extra text.
     */
    private static AlertDialog dialog(MainActivity activity, String title) throws Exception {
        for (int i = 0; i < 100; i++) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing() && String.valueOf(shadowOf(dialog).getTitle()).startsWith(title)) return dialog;
            Device.seconds(activity, .1);
        }
        throw new AssertionError("No dialog " + title);
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs whatever the click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
