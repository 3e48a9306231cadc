/*
 * Runs the agent under Robolectric with IslStandIn on the ISL's side of the binder. Each test
 * checks two things: the text lines the ISL received and the baselines it stored. setUp builds a
 * host for an ISL of version 2.0 and installs two third-party packages. Tests that tamper rewrite
 * a file through the host, so the next hash of that file changes. Every request goes through send,
 * which clears earlier reports, idles the host and drops progress lines.
 */
package com.teldelio.isa;

import static com.brivevio.agent.callback.IslStandIn.hex;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.os.RemoteException;

import com.brivevio.agent.callback.IslStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** Each request goes through the agent's binder as the ISL sends it, on files the test writes. */
@RunWith(RobolectricTestRunner.class)
public class IntegrityAgentTest {

    private static final String NOTES = "org.example.notes";
    private static final String MAPS = "org.example.maps";

    private IsaExample.Host host;
    private IslStandIn isl;

    /**
     * Lets a test hand send a method reference or lambda that may throw.
     */
    interface Request {
        void send() throws Exception;
    }

    @Before
    public void setUp() throws Exception {
        host = new IsaExample.Host("2.0");
        isl = host.isl;
        host.install(host.thirdParty(NOTES));
        host.install(host.thirdParty(MAPS));
    }

    /**
     * Sends a request, lets the agent's worker run it and returns what the ISL received, progress
     * left out.
     */
    private List<String> send(Request request) throws Exception {
        // Clearing first means the returned lines belong to this request alone.
        isl.received.clear();
        request.send();
        host.idle();
        List<String> reports = new ArrayList<>();
        for (String line : isl.received) {
            // Progress lines are dropped so tests can compare status and event lines exactly. The
            // progress test reads isl.received directly instead.
            if (!line.startsWith("setProgress")) {
                reports.add(line);
            }
        }
        return reports;
    }

    private static byte[] sha256(byte[] bytes) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(bytes);
    }

    private byte[] platformFingerprint() throws Exception {
        // SHA-256 over the whole image file: 32 bytes, or 64 hex digits once passed through hex.
        return sha256(Files.readAllBytes(host.platformImage.toPath()));
    }

    private void tamper(String fileName) throws Exception {
        // Fixed replacement bytes, so the file's next hash differs from any baseline taken before.
        host.write(fileName, "tampered".getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void refusesCallerWithoutIslPermission() throws Exception {
        // Denies the ISL permission to the service's application, so the binder call itself must
        // fail.
        shadowOf(host.service.getApplication())
                .denyPermissions("android.permission.sec.MDM_ENTERPRISE_ISL");
        RemoteException refused = assertThrows(RemoteException.class, isl::performPreBaselineScan);
        // The exception reaches the caller through the reply parcel, and its message must match
        // exactly.
        assertEquals("permission denied", refused.getMessage());
        // Idling afterwards shows that nothing was queued: not even a progress line reaches the
        // ISL.
        host.idle();
        assertTrue(isl.received.isEmpty());
    }

    @Test
    public void preBaselineScanStoresDigestOfPlatformAndPackages() throws Exception {
        // The pre-baseline request reports request number 1 and nothing else.
        assertEquals(asList("setStatus request=1"), send(isl::performPreBaselineScan));
        // The package hashes that the pre-baseline covers, in scan order.
        send(() -> isl.establishBaseline(false));
        // Expected digest: SHA-256 over the platform fingerprint, then each package's UTF-8 name
        // and 32-byte hash in the map's iteration order. For two packages that is 32 bytes, a
        // name, 32 bytes, a name, 32 bytes.
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(platformFingerprint());
        for (Map.Entry<String, byte[]> entry : isl.stored.packages.entrySet()) {
            expected.write(entry.getKey().getBytes(StandardCharsets.UTF_8));
            expected.write(entry.getValue());
        }
        assertTrue(isl.stored.packages.keySet().containsAll(asList(NOTES, MAPS)));
        // The pre-baseline is read after establishBaseline(false), so this relies on that request
        // leaving the stored pre-baseline unchanged.
        assertArrayEquals(sha256(expected.toByteArray()), isl.stored.preBaseline);
    }

    @Test
    public void establishBaselineOnlyWhenPreBaselineStillMatches() throws Exception {
        send(isl::performPreBaselineScan);
        // Changing a package after the pre-baseline was taken makes the comparison fail.
        tamper(NOTES + ".apk");
        // A failed comparison reports type 1, scan type 13 and no package, with no setStatus, and
        // stores neither platform nor package baselines.
        assertEquals(asList("reportEvent type=1 scan=13 package=null request=2"),
                send(() -> isl.establishBaseline(true)));
        assertNull(isl.stored.platform);
        assertTrue(isl.stored.packages.isEmpty());

        // A fresh pre-baseline takes in the tampered file, so the same comparison now matches.
        send(isl::performPreBaselineScan);
        assertEquals(asList("setStatus request=2"), send(() -> isl.establishBaseline(true)));
        assertArrayEquals(platformFingerprint(), isl.stored.platform);
        assertTrue(isl.stored.packages.keySet().containsAll(asList(NOTES, MAPS)));
    }

    @Test
    public void scanNowReportsScannedFingerprintBesideStoredBaseline() throws Exception {
        send(() -> isl.establishBaseline(false));
        // Right after the baseline, a full scan (type 13, no names) finds no difference, so only
        // the status line comes back.
        assertEquals(asList("setStatus request=3"), send(() -> isl.performScan(13, emptyList())));

        String notesBaseline = hex(isl.stored.packages.get(NOTES));
        String platformBaseline = hex(isl.stored.platform);
        // Both the package and the platform image change, yet the type-12 scan of NOTES reports
        // only the package.
        tamper(NOTES + ".apk");
        tamper("platform.img");
        List<String> packageScan = send(() -> isl.performScan(12, singletonList(NOTES)));
        assertEquals(2, packageScan.size());
        // Sixty-four hex digits is one SHA-256 digest, and the stored baseline is reported beside
        // it.
        assertTrue(packageScan.get(0), packageScan.get(0).matches("reportDetail type=1 scan=12"
                + " package=" + NOTES + " fingerprint=[0-9a-f]{64} baseline=" + notesBaseline
                + " request=3"));
        assertFalse(packageScan.get(0).contains("fingerprint=" + notesBaseline));
        assertEquals("setStatus request=3", packageScan.get(1));

        // Type 11 reports the platform with a null package, and its fingerprint equals the test's
        // own hash of the changed image.
        assertEquals(asList("reportDetail type=1 scan=11 package=null fingerprint="
                        + hex(platformFingerprint()) + " baseline=" + platformBaseline
                        + " request=3",
                "setStatus request=3"), send(() -> isl.performScan(11, emptyList())));

        // An unknown name gives a single event and no setStatus line.
        assertEquals(asList("reportEvent type=1 scan=12 package=org.example.unknown request=3"),
                send(() -> isl.performScan(12, singletonList("org.example.unknown"))));
    }

    @Test
    public void putAndRemovePackageInBaseline() throws Exception {
        send(() -> isl.establishBaseline(false));
        byte[] before = isl.stored.packages.get(NOTES);
        tamper(NOTES + ".apk");
        // Putting the package after tampering re-hashes it, so the following scan of NOTES matches
        // and reports only status.
        assertEquals(asList("setStatus request=5"), send(() -> isl.putPackageToBaseline(NOTES)));
        assertFalse(Arrays.equals(before, isl.stored.packages.get(NOTES)));
        assertEquals(asList("setStatus request=3"),
                send(() -> isl.performScan(12, singletonList(NOTES))));

        // Removing MAPS must leave NOTES's baseline in place.
        assertEquals(asList("setStatus request=6"),
                send(() -> isl.removePackageFromBaseline(MAPS)));
        assertFalse(isl.stored.packages.containsKey(MAPS));
        assertTrue(isl.stored.packages.containsKey(NOTES));
    }

    @Test
    public void clearBaselineRemovesPlatformAndPackageBaselines() throws Exception {
        send(() -> isl.establishBaseline(false));
        assertEquals(asList("setStatus request=4"), send(isl::clearBaseline));
        assertNull(isl.stored.platform);
        assertTrue(isl.stored.packages.isEmpty());
    }

    @Test
    public void updatePlatformBaselineNeedsOneToReplace() throws Exception {
        // With no platform baseline to replace, the update reports an event of scan type 11 and no
        // status line.
        assertEquals(asList("reportEvent type=1 scan=11 package=null request=7"),
                send(isl::updatePlatformBaseline));

        send(() -> isl.establishBaseline(false));
        tamper("platform.img");
        assertEquals(asList("setStatus request=7"), send(isl::updatePlatformBaseline));
        assertArrayEquals(platformFingerprint(), isl.stored.platform);
    }

    @Test
    public void reportsPackageSharesAndPlatformLevelsAsProgress() throws Exception {
        // Two packages report progress in halves: one of two done is 50 and two of two is 100.
        send(() -> isl.performScan(12, asList(NOTES, MAPS)));
        assertEquals(asList("setProgress progress=50 request=3",
                        "setProgress progress=100 request=3"),
                isl.received.subList(0, 2));

        // Keeps only the levels this platform scan sends.
        isl.levels.clear();
        send(() -> isl.performScan(11, emptyList()));
        List<String> expected = new ArrayList<>();
        // Each level the ISL sent must come back as a setProgress line for request 3, in the same
        // order and ahead of any other line.
        for (int level : isl.levels) {
            expected.add("setProgress progress=" + level + " request=3");
        }
        // More than one level needs the image to take more than one 4096-byte read in IslStandIn.
        assertTrue(expected.size() > 1);
        assertEquals(expected, isl.received.subList(0, expected.size()));
    }

    /** NOTES's hash as declared, with its permissions reordered and with its features reordered. */
    private List<String> hashesOfReorderings() throws Exception {
        PackageInfo info = host.thirdParty(NOTES);
        String[] permissions = info.requestedPermissions;
        FeatureInfo[] features = info.reqFeatures;
        List<String> hashes = new ArrayList<>();
        // Variant 0 is as declared, 1 swaps the first two permissions, and 2 swaps the first two
        // features with the permissions restored. NOTES must declare at least two of each.
        for (int variant = 0; variant < 3; variant++) {
            info.requestedPermissions = variant == 1
                    ? new String[] {permissions[1], permissions[0]} : permissions;
            info.reqFeatures = variant == 2
                    ? new FeatureInfo[] {features[1], features[0]} : features;
            // Reinstalling the edited PackageInfo before each put makes the agent hash that order.
            host.install(info);
            assertEquals(asList("setStatus request=5"),
                    send(() -> isl.putPackageToBaseline(NOTES)));
            hashes.add(hex(isl.stored.packages.get(NOTES)));
        }
        return hashes;
    }

    @Test
    public void v1IslHashesPackagesFromPackageManagerInDeclaredOrder() throws Exception {
        // With a versioned ISL the three orders give one hash, so reordering changes nothing.
        assertEquals(1, new HashSet<>(hashesOfReorderings()).size());

        // A null version gives an ISL that refuses to list or query packages.
        host = new IsaExample.Host(null);
        isl = host.isl;
        // Now each order gives its own hash, so the agent hashes what the PackageManager returns,
        // in declared order.
        assertEquals(3, new HashSet<>(hashesOfReorderings()).size());
        // Establishing a baseline still succeeds and covers both packages.
        assertEquals(asList("setStatus request=2"), send(() -> isl.establishBaseline(false)));
        assertTrue(isl.stored.packages.keySet().containsAll(asList(NOTES, MAPS)));
    }

    @Test
    public void systemPackagesAreLeftOutOfTheBaseline() throws Exception {
        PackageInfo flagged = host.thirdParty("org.example.flagged");
        // FLAG_SYSTEM marks this package as a system application.
        flagged.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        host.install(flagged);
        // Readable through its public path, but installed under /system/.
        PackageInfo bundled = host.thirdParty("org.example.bundled");
        bundled.applicationInfo.sourceDir = "/system/app/bundled.apk";
        host.install(bundled);

        // The request succeeds and keeps NOTES, but neither system package may appear.
        assertEquals(asList("setStatus request=2"), send(() -> isl.establishBaseline(false)));
        assertTrue(isl.stored.packages.containsKey(NOTES));
        assertFalse(isl.stored.packages.containsKey("org.example.flagged"));
        assertFalse(isl.stored.packages.containsKey("org.example.bundled"));
    }

    @Test
    public void unreadableSourceDirFallsBackToPublicSourceDir() throws Exception {
        send(() -> isl.putPackageToBaseline(NOTES));
        byte[] fromSourceDir = isl.stored.packages.get(NOTES);

        PackageInfo info = host.thirdParty(NOTES);
        // sourceDir now names a file that does not exist. The hash must still equal the earlier
        // one, so it was read through publicSourceDir, which this edit leaves as host.thirdParty
        // set it.
        info.applicationInfo.sourceDir = new File(host.dir, "missing.apk").getPath();
        host.install(info);
        assertEquals(asList("setStatus request=5"), send(() -> isl.putPackageToBaseline(NOTES)));
        assertArrayEquals(fromSourceDir, isl.stored.packages.get(NOTES));
    }
}
