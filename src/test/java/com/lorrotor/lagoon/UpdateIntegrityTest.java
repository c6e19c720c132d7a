/*
 * Checks that UpdateIntegrity.manifest accepts well-formed manifests and throws SecurityException
 * for each single fault. The faults are a plain http scheme, another host, an explicit port, user
 * info, an unexpected file name, a hash one character short, and a size outside the bounds.
 */
package com.lorrotor.lagoon;

import static org.junit.Assert.fail;

import org.junit.Test;

public class UpdateIntegrityTest {
    /**
     * Sixty-four hex digits in mixed case, which are accepted as they are.
     */
    private static final String SHA = "0123456789abcdef0123456789abcdef0123456789ABCDEF0123456789abcdef";

    @Test
    public void theManifestIsRefusedUnlessEveryCheckPasses() throws Exception {
        // The size bounds are inclusive: 1,000,000 and 250,000,000 pass, while 999,999 and
        // 250,000,001 are refused.
        UpdateIntegrity.manifest("https://updates.example/media/MirSeaLagoon1.1.apk", SHA, 1_000_000L);
        UpdateIntegrity.manifest("https://updates.example/media/MirSeaLagoon2.0.3.apk", SHA, 250_000_000L);
        String[][] refused = {
                {"http://updates.example/media/MirSeaLagoon1.1.apk", SHA, "2000000"},
                {"https://updates.example.org/media/MirSeaLagoon1.1.apk", SHA, "2000000"},
                {"https://updates.example:443/media/MirSeaLagoon1.1.apk", SHA, "2000000"},
                {"https://user@updates.example/media/MirSeaLagoon1.1.apk", SHA, "2000000"},
                {"https://updates.example/media/other.apk", SHA, "2000000"},
                {"https://updates.example/media/MirSeaLagoon1.1.apk", SHA.substring(1), "2000000"},
                {"https://updates.example/media/MirSeaLagoon1.1.apk", SHA, "999999"},
                {"https://updates.example/media/MirSeaLagoon1.1.apk", SHA, "250000001"},
        };
        for (String[] manifest : refused) {
            try {
                UpdateIntegrity.manifest(manifest[0], manifest[1], Long.parseLong(manifest[2]));
                // fail throws AssertionError rather than SecurityException, so an accepted
                // manifest escapes the catch and fails the test.
                fail("accepted " + String.join(" ", manifest));
            } catch (SecurityException expected) {
            }
        }
    }
}
