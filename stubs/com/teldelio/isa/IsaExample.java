package com.teldelio.isa;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.RemoteException;

import com.brivevio.agent.callback.IslStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

/**
 * The start: under Robolectric, does the device's part around the agent and sends it the ISL's
 * requests through the stand-in ISL, printing what the ISL receives and the agent's log.
 * Run with: mvn -q test -Dtest=IsaExample
 */
@RunWith(RobolectricTestRunner.class)
public class IsaExample {

    /** A temporary folder with the files, the agent bound as the platform binds it, its ISL. */
    static final class Host {
        final File dir = Files.createTempDirectory("isa").toFile();
        final File platformImage = write("platform.img", new byte[10000]);
        final TeldelioISAService service =
                Robolectric.buildService(TeldelioISAService.class).create().bind().get();
        final IslStandIn isl;

        /** A null version makes the ISL a V1 one. */
        Host(String islVersion) throws IOException, RemoteException {
            // The platform grants the ISL its permission; the agent refuses any other caller.
            shadowOf(service.getApplication())
                    .grantPermissions("android.permission.sec.MDM_ENTERPRISE_ISL");
            isl = new IslStandIn(service.onBind(null), service.getPackageManager(), platformImage,
                    islVersion);
            isl.registerCallback();
        }

        File write(String fileName, byte[] content) throws IOException {
            return Files.write(new File(dir, fileName).toPath(), content).toFile();
        }

        /** A third-party package whose APK is a file of this folder; install() installs it. */
        PackageInfo thirdParty(String name) throws IOException {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.versionCode = 3;
            info.versionName = "1.3";
            info.requestedPermissions =
                    new String[] {"android.permission.INTERNET", "android.permission.CAMERA"};
            FeatureInfo camera = new FeatureInfo();
            camera.name = "android.hardware.camera";
            FeatureInfo openGlEs = new FeatureInfo();
            openGlEs.reqGlEsVersion = 0x20000;
            info.reqFeatures = new FeatureInfo[] {camera, openGlEs};
            byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
            info.signatures = new Signature[] {new Signature(bytes)};
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.sourceDir = write(name + ".apk", bytes).getPath();
            info.applicationInfo.publicSourceDir = info.applicationInfo.sourceDir;
            return info;
        }

        void install(PackageInfo info) {
            shadowOf(service.getPackageManager()).installPackage(info);
        }

        /** Waits until the agent's worker has run every queued request. */
        void idle() {
            shadowOf(service.handler.getLooper()).idle();
        }
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Host host = new Host("2.0");
        host.install(host.thirdParty("org.example.notes"));
        host.install(host.thirdParty("org.example.maps"));
        IslStandIn isl = host.isl;

        isl.performPreBaselineScan();
        host.idle();
        isl.establishBaseline(true);
        host.idle();
        isl.performScan(13, Collections.emptyList());
        host.idle();
        host.write("org.example.notes.apk", "notes, tampered".getBytes(StandardCharsets.UTF_8));
        isl.performScan(12, Collections.singletonList("org.example.notes"));
        host.idle();
        isl.putPackageToBaseline("org.example.notes");
        host.idle();
        isl.removePackageFromBaseline("org.example.maps");
        host.idle();
        host.write("platform.img", new byte[12000]);
        isl.updatePlatformBaseline();
        host.idle();
        isl.performScan(11, Collections.emptyList());
        host.idle();
        isl.clearBaseline();
        host.idle();
    }
}
