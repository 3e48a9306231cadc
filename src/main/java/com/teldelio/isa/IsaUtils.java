package com.teldelio.isa;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Various utilities for the ISA.
 * 
 */
final class IsaUtils {
   
   /** Generates the tag name used for logging from the given class. */
   public static String getTag(Class<?> logClass) {
      // For example, ScanProgressReporter becomes "IntegrityAgent:ScanProgressReporter".
      return String.format("IntegrityAgent:%s", logClass.getSimpleName());
   }

   /**
    * Get whether or not the package does not need to be verified.
    * @param packageInfo The package to verify.
    */
   public static boolean isSystemPackage(PackageInfo packageInfo) {
      if ((packageInfo == null) || (packageInfo.applicationInfo == null)) {
         return false;
      } else {
         // A system flag, an updated-system flag, or an APK under /system/ each make the package
         // count as a system package; a null sourceDir throws here.
         return ((packageInfo.applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) 
                  || packageInfo.applicationInfo.sourceDir.startsWith("/system/");
      }
   }

   /**
    * Calculates the digest for the given stream. 
    * @return The digest of the stream's content.
    * @throws IOException Thrown when there is an error during I/O operations.
    * @throws NoSuchAlgorithmException Thrown when the algorithm does not exist.
    */
   public static byte[] digest(InputStream is) throws IOException, NoSuchAlgorithmException {      
      // Get the digest for the entire file.
      return IsaUtils.sha256Digest(is);
   }
   
   /**
    * Calculates a SHA-256 digest for the given stream.
    * @param is The stream to read bytes from.
    * @throws IOException Thrown when there is an error during I/O operations.
    * @throws NoSuchAlgorithmException Thrown when the algorithm does not exist.
    */
   public static byte[] sha256Digest(InputStream is) throws IOException, NoSuchAlgorithmException {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      // Fresh instance from getInstance, so reset() does not change the result.
      digest.reset();
      DigestInputStream dis = new DigestInputStream(is, digest);
      byte[] buffer = new byte[8192];
      // Reading to the end passes every byte through the digest; the read data is thrown away.
      while(dis.read(buffer) != -1){
         //Do nothing
      }
      // The stream is left open; closing it is up to the caller.
      return digest.digest();
   }
}
