package com.teldelio.isa;

import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.RemoteException;
import android.util.Log;

import com.brivevio.agent.callback.IIntegrityAgentCallback;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * Scan a package to generate an ISL baseline entry.
 * <p>
 * Instances of this class are used to scan a package for all the elements
 * expected to be included in an ISL baseline. The TeldelioISAService instantiates
 * this scanner.
 * <p>
 * Hashing is done through the IsaUtils class.
 */
final class PackageScanner {
    /**
     * The service instance to use when accessing things like the
     * system PackageManager.
     */
    private TeldelioISAService service;

    /**
     * The logging tag.
     */
    private static final String logTag = IsaUtils.getTag(PackageScanner.class);

    /**
     * A simple class to do a string comparison on feature names and only
     * fall back to string comparison on the GL ES version and flags when the
     * feature name is null.
     */
    private static Comparator featureOrder = new FeatureComparator();

    /**
     * Creates a new scanner for the specified service.
     *
     * @param service The service returned for any requests like: getPackageManager
     */
    public PackageScanner(TeldelioISAService service) {
        this.service = service;
    }

    /**
     * Returns null unless exactly one PackageInfo comes back.
     */
    private PackageInfo queryPackageInfo(IIntegrityAgentCallback callback, String packageName) throws RemoteException {
        List queried = callback.queryPackages(Collections.singletonList(packageName));

        if (queried == null || queried.size() != 1) {
            return null;
        }

        return (PackageInfo) queried.get(0);
    }

    private List queryAllPackages(IIntegrityAgentCallback callback) throws RemoteException {
        return callback.queryPackages(callback.getPackageNames());
    }

    /**
     * Computes the hash of a package.
     *
     * @param info PackageInfo object for which hash should be computed
     */
    private byte[] computePackageHash(PackageInfo info) {
        byte[] hash = null;

        // A null PackageInfo gives a null hash without logging.
        if (info == null) {
            // Do nothing..
        } else try {
            File apk = new File(info.applicationInfo.sourceDir);
            File publicApk = new File(info.applicationInfo.publicSourceDir);
            // Hashing goes ahead if either path exists; hashPackageStreams chooses which one it
            // can open.
            if (!apk.exists() && !publicApk.exists()) {
                Log.e(logTag, "Error finding the application package");
            } else {
                List streams = new LinkedList();
                byte[] next;

                // The field order here defines the hash. Reordering, adding or dropping a field
                // changes every baseline value.
                next = info.packageName.getBytes("UTF-8");
                streams.add(next);

                if (info.sharedUserId != null) {
                    next = info.sharedUserId.getBytes("UTF-8");
                    streams.add(next);
                }

                // Always added, even when sharedUserLabel is 0; that gives the bytes "0".
                next = String.valueOf(info.sharedUserLabel).getBytes("UTF-8");
                streams.add(next);

                if (info.reqFeatures != null) {
                    // Legacy ISL hashes features in declared order. Newer ISL sorts them, so the
                    // declaration order does not change the hash.
                    if (service.isLegacyIsl()) {
                        for (FeatureInfo featureInfo : info.reqFeatures) {
                            // Unnamed OpenGL ES entries contribute only their flags.
                            if (featureInfo.name != null) {
                                next = featureInfo.name.getBytes("UTF-8");
                                streams.add(next);
                            }

                            next = String.valueOf(featureInfo.flags).getBytes("UTF-8");
                            streams.add(next);
                        }
                    } else {
                        // Perform a sorted traversal of the features.
                        PriorityQueue<FeatureInfo> featureSet =
                            new PriorityQueue<FeatureInfo>(info.reqFeatures.length, featureOrder);

                        Collections.addAll(featureSet, info.reqFeatures);

                        FeatureInfo next_feature;
                        while ((next_feature = featureSet.poll()) != null) {
                            if (next_feature.name != null) {
                                next = next_feature.name.getBytes("UTF-8");
                                streams.add(next);
                            }

                            next = String.valueOf(next_feature.flags).getBytes("UTF-8");
                            streams.add(next);
                        }
                    }
                }

                if (info.requestedPermissions != null) {
                    if (service.isLegacyIsl()) {
                        for (String permission : info.requestedPermissions) {
                            next = permission.getBytes("UTF-8");
                            streams.add(next);
                        }
                    } else {
                        // Case-insensitive ordering. Names that differ only by case keep no
                        // guaranteed relative order.
                        PriorityQueue<String> permissionSet = new PriorityQueue<String>(
                                info.requestedPermissions.length,
                                String.CASE_INSENSITIVE_ORDER);

                        Collections.addAll(permissionSet, info.requestedPermissions);

                        String next_permission;
                        while ((next_permission = permissionSet.poll()) != null) {
                            next = next_permission.getBytes("UTF-8");
                            streams.add(next);
                        }
                    }
                }

                if (info.signatures != null) {
                    for (Signature sig : info.signatures) {
                        next = sig.toByteArray();
                        streams.add(next);
                    }
                }

                // The version code is hashed as decimal text; for example, 42 becomes the bytes
                // "42".
                next = String.valueOf(info.versionCode).getBytes("UTF-8");
                streams.add(next);

                if (info.versionName != null) {
                    next = info.versionName.getBytes("UTF-8");
                    streams.add(next);
                }
                // The APK bytes come first in the digest, followed by these metadata fields.
                hash = hashPackageStreams(streams, info.applicationInfo);
            }
        } catch(Exception e) {
            Log.e(logTag, "Error while scanning a package", e);
        }
        
        return hash;
    }
    
    /**
     * Returns null if neither APK path can be opened or hashing fails; the error is logged and not
     * thrown.
     */
    private byte[] hashPackageStreams(List streams, ApplicationInfo info) {
        byte[] baseline = null;
        InputStream apkStream = null, combinedStream = null, sequenceStream = null;

        try {
            boolean openPublic = false;
            try {
                
                // throws a FileNotFoundException if you can't read the APK file
                apkStream = new BufferedInputStream(new FileInputStream(new File(info.sourceDir)));
            } catch (FileNotFoundException fnfe) {
                // Code catches the FileNotFoundException
                // And it will attempt to open the public source dir if it differs
                Log.w(logTag, "inaccessible, falling back");
                // Falls back only when the public path differs. Otherwise retrying the same path
                // would fail the same way, so the original error is rethrown.
                openPublic = !(info.publicSourceDir.equals(info.sourceDir));
                if (!openPublic) {
                    throw fnfe;
                }
            }
            if (openPublic) {
                apkStream = new BufferedInputStream(new FileInputStream(new File(info.publicSourceDir)));
            }

            // Combine all the streams into one stream for hashing purposes.
            ByteStreamEnumeration enumeration = new ByteStreamEnumeration(streams);

            combinedStream = new SequenceInputStream(enumeration);
            // APK content comes first, then the metadata streams in list order.
            sequenceStream = new SequenceInputStream(apkStream, combinedStream);

            // Hash that stream.
            baseline = IsaUtils.digest(sequenceStream);
        } catch (Exception e) {
            Log.e(logTag, "Error generating hash for " + info.packageName);
        } finally {
            // Nested finally blocks ensure a failure closing one stream still lets the others be
            // closed.
            try {
                if (sequenceStream != null) {
                    sequenceStream.close();
                }
            } catch (IOException e) {
                Log.e(logTag, "Error closing sequenceStream", e);
            } finally {
                try {
                    if (combinedStream != null) {
                        combinedStream.close();
                    }
                } catch (IOException e) {
                    Log.e(logTag, "Error closing scanResultStream", e);
                } finally {
                    try {
                        if (apkStream != null) {
                            apkStream.close();
                        }
                    } catch (IOException e) {
                        Log.e(logTag, "Error closing apkStream", e);
                    }
                }
            }
        }
        return baseline;
    }

    /**
     * Scans for Packages
     *
     * Returns a mapping between the package names and corresponding
     * hash.
     *
     * If an error occurs while obtaining or scanning the packages,
     * returns null.
     */
    public Map scanPackages(ScanProgressReporter listener, IIntegrityAgentCallback callback) {
        // Null means packages could not be listed. An empty map means nothing was scanned or
        // nothing passed the filter.
        Map baseline = null;
        List<PackageInfo> packages;

        try {
            if (service.isLegacyIsl()) {
                // The legacy ISL uses the PackageManager
                PackageManager pkgMgr = service.getPackageManager();
                packages = pkgMgr.getInstalledPackages(
                    PackageManager.GET_SIGNATURES |
                    PackageManager.GET_PERMISSIONS |
                    PackageManager.GET_CONFIGURATIONS);
            } else {
                // Newer ISL versions are queried through the callback object
                packages = queryAllPackages(callback);
            }
        } catch(Exception e) {
            Log.e(logTag, "Error while obtaining packages.");
            return baseline;
        }

        // Now filter the packages down to ones we should scan.
        List<PackageInfo> filtered = new LinkedList<PackageInfo>();

        try {
            // LinkedHashMap keeps the baseline in scan order.
            baseline = new LinkedHashMap();

            // Packages that are null, lack applicationInfo or are system packages are not part of
            // the baseline.
            for (PackageInfo pkg : packages) {
                if (pkg == null ||
                    pkg.applicationInfo == null ||
                    IsaUtils.isSystemPackage(pkg)) {
                    continue;
                }

                filtered.add(pkg);
            }

            // scan the non-filtered packages
            int max_packages = filtered.size();
            if (max_packages > 0) {
                int numscanned = 0;

                for (final PackageInfo pkg : filtered) {
                    byte[] result = computePackageHash(pkg);

                    // Packages whose hash fails are left out and do not advance the progress
                    // count, so the last report can be below max_packages.
                    if (result != null) {
                        baseline.put(pkg.packageName, result);

                        if (listener != null) {
                            listener.updatePackageProgress(++numscanned, max_packages);
                        }
                    }
                }
            } else {
                if (listener != null) {
                    // With nothing to scan, progress is reported as complete, 1 of 1.
                    listener.updatePackageProgress(1, 1);
                }
            }
        } catch(Exception e) {
            // Any failure during the loop discards the whole partial baseline.
            Log.e(logTag, "Error while scanning packages.", e);
            baseline = null;
        }

        return baseline;
    }

    /**
     * Scan a single package to generate the initial package entry.
     *
     * @param pkgName the package to scan.
     *
     * @return a byte[] of the resulting hash or null if the scan failed.
     */
    public byte[] scanPackage(String pkgName, IIntegrityAgentCallback callback) {
        try {
            PackageInfo pkg_info;

            if (service.isLegacyIsl()) {
                // for the legacy ISL, retrieve from PackageManager
                PackageManager pkgMgr = service.getPackageManager();
                pkg_info = pkgMgr.getPackageInfo(
                    pkgName,
                    PackageManager.GET_SIGNATURES |
                    PackageManager.GET_PERMISSIONS |
                    PackageManager.GET_CONFIGURATIONS);
            } else {
                // otherwise, retrieve via the callback
                pkg_info = queryPackageInfo(callback, pkgName);
            }

            // A package the callback cannot resolve arrives here as null and yields a null hash.
            return computePackageHash(pkg_info);
        } catch(Exception e) {
            Log.e(logTag, "Error while scanning package.", e);
        }
        return null;
    }
}
