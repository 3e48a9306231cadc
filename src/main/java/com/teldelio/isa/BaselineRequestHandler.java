package com.teldelio.isa;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/** 
 * Processes request to the service.
 *
 */
final class BaselineRequestHandler implements Handler.Callback {

   /**
    * Owning service; every handler reaches the callback, scanner, progress reporter and package
    * manager through it.
    */
   final TeldelioISAService service;
   
   BaselineRequestHandler(TeldelioISAService service) {
      this.service = service;
   }

   // ---------- Request handlers -----
   
   @Override
   public boolean handleMessage(Message msg) {
      // peekData() may return null when the message carries no bundle; the cases that read bundle
      // fields then throw a NullPointerException here, outside any handler's try block.
      Bundle bundle = msg.peekData();
      // Request codes are the message's what value; each handler reports its own outcome through
      // the callback's setStatus or reportEvent.
      switch (msg.what) {
         case 0:
            // Client wants to know the ISA version for the service.
            Log.d(TeldelioISAService.logTag, String.format("Checking ISA Version: %d", 1));
            break;
         case 1:
            clearBaseline();
            break;
         case 4:
            // perform a scan
            performScan(bundle.getInt("scanType"), bundle.getStringArrayList("packageNames"));
            break;
         case 6:
            // put the package to baseline
            putPackageToBaseline(bundle.getString("packageName"));
            break;
         case 7:
            // remove the package from baseline
            removePackageFromBaseline(bundle.getString("packageName"));
            break;
         case 2:
            // establish baseline
            establishBaseline(bundle.getBoolean("compareWithPreBaseline"));
            break;
         case 3:
            // perform pre-baseline scan
            performPreBaselineScan();
            break;
         case 9:
            // update platform baseline
            updatePlatformBaseline();
            break;
         case 5:
         case 8:
            // Known requests that need no handling here
            break;
         default:
            // Unknown codes are only logged; no failure event is sent back to the client.
            Log.e(TeldelioISAService.logTag, "Received a message of unknown type.");
            break;
      }
      
      // Free up wasted objects
      System.gc();
      
      // Always true, so the message is treated as consumed for every what value, known or not.
      return true;
   }
   
   /**
    * Clear the baseline fingerprint stored for this device.
    */
   private void clearBaseline(){
      Log.d(TeldelioISAService.logTag, "Processing clearBaseline request.");
      // Result flag for the whole request; each &= below keeps a false once any step has returned
      // false.
      boolean verify = true;
      try{
         service.progressListener.reset();
         // Clearing the baseline reports its progress like a package scan
         service.progressListener.begin(service.callback, 
               12, 
               4);

         // This opens the change sequence that commitTransaction() closes; a false return here also
         // skips that step and leads to the failure path.
         verify &= service.callback.beginTransaction();

         if(!service.callback.removePlatformBaseline()) {
            Log.w(TeldelioISAService.logTag, "Trying to delete platform baseline, " +
            "but it does not already exist.");
         }
         
         // Delete all the package entries with the callback.
         if (service.isLegacyIsl()) {
            PackageManager pm = service.getPackageManager();
            // Only installed packages with non-null applicationInfo are counted as processed, but
            // numApps includes all of them, so progress may end below 100 percent.
            List<PackageInfo> packageInfoList = pm.getInstalledPackages(PackageManager.GET_SIGNATURES |
                  PackageManager.GET_CONFIGURATIONS | 
                  PackageManager.GET_PERMISSIONS);
            int numApps = packageInfoList.size();
            int count = 0;
            for(PackageInfo data : packageInfoList){
               if(data.applicationInfo == null){
                  continue;
               }
               // Clear the database entry for this package
               if (!(IsaUtils.isSystemPackage(data) || 
                     service.callback.removePackageBaseline(data.packageName))) {
                  Log.w(TeldelioISAService.logTag, String.format("Trying to delete " +
                     "baseline for package %s, but it does not already exist.", data.packageName));
               }
               count++;
               service.progressListener.updatePackageProgress(count, numApps);
            }
         } else {
            if (!service.callback.removePackageBaselines()) {
               Log.w(TeldelioISAService.logTag, "error encountered while clearing 3rd party baseline");
            }
            // Non-legacy path clears everything in one call and reports progress as complete (1 of
            // 1, i.e. 100).
            service.progressListener.updatePackageProgress(1, 1);
         }

         // reset() drops the listener, so later progress updates are not forwarded.
         service.progressListener.reset();

         // commitTransaction() is only called when every earlier step succeeded.
         if (verify) {
            verify &= service.callback.commitTransaction();
         }

         if (verify) {
            service.callback.setStatus(4);
         } else {
            Log.e(TeldelioISAService.logTag, "Failed to clear baseline");
            // beginTransaction() is called again here to undo partial changes before the failure is
            // reported.
            if (!service.callback.beginTransaction()) {
               Log.w(TeldelioISAService.logTag, "Failed to rollback before reporting error");
            }
            reportFailure(4);
         }         
      }catch(Exception e){
         Log.e(TeldelioISAService.logTag, "clearBaselineFailed: ", e);
         try{
            // The failure is reported before the rollback call, so the client hears of the error
            // even if the rollback throws.
            reportFailure(4);
            service.callback.beginTransaction();
         } catch(Exception e1){
            Log.e(TeldelioISAService.logTag, "Failed to report error for an exception: ", e1);
         }
      }
   }
   
   /**
    * Report a generic event of failure to ISL.
    * @param status Nature of the failure.
    * @throws RemoteException Thrown when there is an error in communicating with ISL.
    */
   private void reportFailure(int status) throws RemoteException {
      // Event type 1 with scan type 0 and no package name marks a failure not tied to one scan.
      service.callback.reportEvent(1, 0, null, status);
   }
   
   /**
    * Report a generic event of failure to ISL.
    * @param scanType Type of scan that was performed (platform, packages or both).
    * @param packageName Name of the package (leave NULL for platform).
    * @param status Nature of the failure.
    * @throws RemoteException Thrown when there is a problem communicating to the client.
    */
   private void reportFailure(int scanType, String packageName, int status) throws RemoteException{
      service.callback.reportEvent(1, scanType, packageName, status);
   }
   
   /**
    * Perform a scan (platform and/or package)
    * @param scanType Nature of scan to be performed (11 platform, 12 packages, 13 both).
    * @param packageNames Names of the packages to be scanned in a package-only scan.
    */
   private void performScan(int scanType, List packageNames){
      Log.d(TeldelioISAService.logTag, "Processing performScanNow request.");
      try{
         service.progressListener.reset();
         service.progressListener.begin(service.callback, 
                  scanType, 3);

         boolean result = true;

         // Check for package signatures
         if(scanType == 13 
               || scanType == 12){
            Map<String, byte[]> scannedPackages = null;
            // Type 12 scans only the named packages; an empty list falls through to a full scan
            // or, for legacy ISL, to an empty result.
            if (scanType == 12) {
               scannedPackages = new HashMap<String, byte[]>();
               // packageNames must be non-null here, or a NullPointerException is caught below and
               // reported as a scan failure.
               int numApps = packageNames.size();
               if (numApps > 0) {
                  byte[] data = null;
                  int count = 0;
                  for(Object pn : packageNames){
                     // The list is raw, so each element is cast; a non-String element throws
                     // ClassCastException into the catch.
                     String packageName = (String)pn;
                     data = service.scanner.scanPackage(packageName, service.callback);
                     if(data == null){
                        Log.e(TeldelioISAService.logTag, String.format("Package scan " +
                              "for %s returned null result.", packageName));
                        reportFailure(scanType, packageName, 
                                 3);
                        // The first package that yields no fingerprint ends the whole scan;
                        // setStatus(3) is not sent.
                        return;
                     }
                     scannedPackages.put(packageName, data);
                     count++;
                     service.progressListener.updatePackageProgress(count, numApps);
                  }
               } else if (service.isLegacyIsl()) {
                  // Legacy ISL with no names compares nothing; scannedPackages stays an empty map,
                  // so the loop below does no work.
                  service.progressListener.updatePackageProgress(1, 1);
               } else {
                  scannedPackages = service.scanner.scanPackages(service.progressListener, service.callback);
                  if(scannedPackages == null){
                     Log.e(TeldelioISAService.logTag, "Third party packages scan " +
                           "returned null result...");
                     reportFailure(scanType, null, 3);
                     return;
                  }
               }

            } else {
               scannedPackages = service.scanner.scanPackages(service.progressListener, service.callback);
               if(scannedPackages == null){
                  Log.e(TeldelioISAService.logTag, "Third party packages scan " +
                  "returned null result.");
                  reportFailure(scanType, null, 3);
                  return;
               }
            }

            // Verify if the fingerprints are the same as the one stored
            // with the callback.
            for(Map.Entry<String, byte[]> entry : scannedPackages.entrySet()){
               String name = entry.getKey();
               byte[] fingerprint = entry.getValue();
               byte[] baseline = service.callback.getPackageBaseline(name);
               // A missing baseline is still compared; Arrays.equals with null is false, so it
               // counts as a mismatch.
               if(baseline == null){
                  Log.w(TeldelioISAService.logTag, String.format("Baseline " +
                        "for package %s does not exist.", name));
               }
               if(!Arrays.equals(fingerprint, baseline)){
                  // One or more data entries has changed -- possibly because
                  // of tampering.
                  Log.w(TeldelioISAService.logTag, "Fingerprints for package " + name + " do not match.");
                  // Report the mismatch
                  service.callback.reportDetail(1, 
                        scanType, name, fingerprint, baseline, 3);
                  result = false;
               }                  
            }
         }

         // Check for platform signatures
         if(scanType == 11 
               || scanType == 13) {
            byte[] fingerprint = service.callback.scanPlatform();
            if(fingerprint == null){
               Log.e(TeldelioISAService.logTag, "Platform scan returned null result.");
               reportFailure(scanType, null, 3);
               return;
            }
            byte[] baseline = service.callback.getPlatformBaseline();
            if(baseline == null){
               Log.w(TeldelioISAService.logTag, "Platform baseline does not exist.");
            }
            if(!Arrays.equals(fingerprint, baseline)){
               // Report the platform difference
               service.callback.reportDetail(1, 
                  scanType, null, fingerprint, baseline, 3);
               result = false;
            }
         }        

         service.progressListener.reset();
         if(!result){
            Log.w(TeldelioISAService.logTag, "Device did not pass the integrity check.");
         }
         // Status 3 is sent whether or not the fingerprints matched; a mismatch shows up only
         // through reportDetail.
         service.callback.setStatus(3);
      }catch(Exception e){
         Log.e(TeldelioISAService.logTag, "performScanNow failed: ", e);
         try{
            reportFailure(scanType, null, 3);
            service.callback.beginTransaction();
         } catch(Exception e1){
            Log.e(TeldelioISAService.logTag, "Failed to report error " +
                  "for exception. ", e1);
         }
      }
   }
   
   /**
    * Put the package to baseline.
    * @param packageName Name of the package.
    */
   private void putPackageToBaseline(String packageName){
      Log.d(TeldelioISAService.logTag, "Processing putPackageToBaseline request.");
      try{
         byte[] data = service.scanner.scanPackage(packageName, service.callback);
         if(data == null){
            Log.e(TeldelioISAService.logTag, "Package scan returned null result.");
            reportFailure(0, packageName, 
                     5);
         }else{
            boolean verify = true;
            verify &= service.callback.beginTransaction();
            // Clear the existing database entry
            if (service.callback.removePackageBaseline(packageName)) {
               Log.w(TeldelioISAService.logTag, String.format("Baseline for package %s already exists. " +
                        "Will replace with the new one.", packageName));
            }
            // Put the package to baseline
            verify &= service.callback.putPackageBaseline(packageName, data);
            if(verify){
               verify &= service.callback.commitTransaction();
            }

            if(verify){
               service.callback.setStatus(5);
            } else {
               Log.e(TeldelioISAService.logTag, String.format("Failed to " +
                     "put package %s to baseline.", packageName));
               if (!service.callback.beginTransaction()) {
                  Log.w(TeldelioISAService.logTag, "Failed to rollback before reporting error.");
               }
               reportFailure(0, packageName,
                  5);
            }
         }
      }catch(Exception e){
         Log.e(TeldelioISAService.logTag, "putPackageToBaseline failed: ", e);
         try{
            reportFailure(0, null, 5);
            service.callback.beginTransaction();
         } catch(Exception e1){
            Log.e(TeldelioISAService.logTag, "Failed to report error for exception. ", e1);
         }
      }
   }
   
   /**
    * Establish the baseline for this device. 
    * The device must pass the PreBaseline scan before it can be updated with 
    * the baseline fingerprint or if the boolean flag is false.
    * @param compareWithPreBaseline Compare the new fingerprints before switching
    *    on the new baseline fingerprint.
    */
   private void establishBaseline(boolean compareWithPreBaseline){
      Log.d(TeldelioISAService.logTag, "Processing establishBaselineScan request.");
      try{
         service.progressListener.reset();
         // Establishing a baseline is equivalent to performing the PreBaseline
         // (platform and package) and switching on a platform baseline
         service.progressListener.begin(service.callback, 
                  13, 
                  2);
         // The package scan runs before the platform fingerprint; a null from either stops before
         // any stored data changes.
         Map<String, byte[]> scannedPackages = service.scanner.scanPackages(service.progressListener, service.callback);
         if(scannedPackages == null){
            Log.e(TeldelioISAService.logTag, "Third party package scan returned null result.");
            reportFailure(13, null, 2);
         }else{
            byte[] platformFingerprint = service.callback.scanPlatform();
            if(platformFingerprint == null){
               Log.e(TeldelioISAService.logTag, "Platform scan returned null result.");
               reportFailure(13, null, 2);
            }else{
               service.progressListener.reset();
               // When the flag is false the new baseline is stored with no pre-baseline check.
               if (compareWithPreBaseline) {
                  // Compare the computed fingerprint with that stored in 
                  // the callback
                  byte[] fingerprint = computePreBaselineFingerprint(platformFingerprint,
                           scannedPackages);
                  if(fingerprint == null){
                     Log.e(TeldelioISAService.logTag, "Failed to create pre-baseline fingerprint.");
                     reportFailure(13, null, 2);
                     return;
                  }
                  byte[] baseline = service.callback.getPreBaseline();
                  if(baseline == null){
                     Log.e(TeldelioISAService.logTag, "Pre-baseline fingerprint does not already exist.");
                     reportFailure(13, null, 2);
                     return;
                  }
                  // The stored pre-baseline must equal the one computed now, or nothing is
                  // written.
                  if(!Arrays.equals(fingerprint, baseline)){
                     // Only establish baseline if both the prebaseline fingerprints 
                     // are the same.
                     Log.e(TeldelioISAService.logTag, "Pre-baseline fingerprints does not match.");
                     reportFailure(13, null, 2);
                     return;
                  }
               }

               boolean verify = true;
               verify &= service.callback.beginTransaction();

               // Store platform baseline
               if(service.callback.removePlatformBaseline()){
                  Log.w(TeldelioISAService.logTag, "Platform baseline already exists. " +
                           "Will replace with the new one.");
               }
               // Stores the platform fingerprint; its failure is only seen at the final verify
               // check.
               verify &= service.callback.putPlatformBaseline(platformFingerprint);

               // Store package baseline
               for(Map.Entry<String, byte[]> entry : scannedPackages.entrySet()){
                  // Each existing entry is removed before the new one is written, so the write
                  // replaces it and is never a duplicate.
                  if(service.callback.removePackageBaseline(entry.getKey())){
                     Log.w(TeldelioISAService.logTag, String.format("Baseline for package %s " +
                              "already exists. Will replace with the new one.", entry.getKey()));
                  }
                  verify &= service.callback.putPackageBaseline(entry.getKey(), entry.getValue());
               }
               if(verify){
                  verify &= service.callback.commitTransaction();
               }

               if(verify){
                  service.callback.setStatus(2);
               } else {
                  Log.e(TeldelioISAService.logTag, "Failed to establise baseline.");
                  if (!service.callback.beginTransaction()) {
                     Log.w(TeldelioISAService.logTag, "Failed to rollback before reporting error.");
                  }
                  reportFailure(13, null, 
                        2);
               }
               // Not reached by the early returns above, which leave the reporter's state as it
               // was.
               service.progressListener.reset();
            }
         }
      }catch(Exception e){
         Log.e(TeldelioISAService.logTag, "establishBaselineScan failed: ", e);
         try{
            reportFailure(13, null, 2);
            service.callback.beginTransaction();
         } catch(Exception e1){
            Log.e(TeldelioISAService.logTag, "Failed to report error for an exception: ", e1);
         }
      }
   }
   
   /**
    * Compute the pre-baseline fingerprint for the current device state (platform+packages).
    * @param platformFingerprint The fingerprint of the platform.
    * @param data Map of the package names and their fingerprints.
    * @return Returns the fingerprint computed for the data.
    */
   private byte[] computePreBaselineFingerprint(byte[] platformFingerprint, Map<String, byte[]> data){
      BufferedInputStream platformStream = null;
      SequenceInputStream packageStream = null, sequenceStream = null;
      try{
         // The stream order is platform fingerprint, then each key's UTF-8 bytes followed by its
         // value, as given by the map's iteration order.
         platformStream = new BufferedInputStream(new ByteArrayInputStream(platformFingerprint));
         LinkedList<Object> list = new LinkedList<Object>();
         for(Map.Entry<String, byte[]> entry : data.entrySet()){
            list.add(entry.getKey().getBytes("UTF-8"));
            list.add(entry.getValue());
         }
         // A HashMap's order is not fixed, so two equal maps can yield different digests unless
         // ByteStreamEnumeration orders the entries.
         packageStream = new SequenceInputStream(new ByteStreamEnumeration(list));
         sequenceStream = new SequenceInputStream(platformStream, packageStream);
         return IsaUtils.digest(sequenceStream);
      }catch(Exception e){
         Log.e(TeldelioISAService.logTag, "Error performing pre-baseline scan.", e);
      }finally{
         // The outer stream is closed first; closing the inner streams afterwards is harmless on
         // the byte-array streams.
         if(sequenceStream != null){
            try{
               sequenceStream.close();
            }catch(IOException e){
               Log.e(TeldelioISAService.logTag, "Error closing sequenceStream.", e);
            }
         }
         if(packageStream != null){
            try{
               packageStream.close();
            }catch(IOException e){
               Log.e(TeldelioISAService.logTag, "Error closing packageStream.", e);
            }
         }
         if(platformStream != null){
            try{
               platformStream.close();
            }catch(IOException e){
               Log.e(TeldelioISAService.logTag, "Error closing platformStream.", e);
            }
         }
      }
      // Any exception, including an unsupported SHA-256, ends up as a null return, which callers
      // treat as failure.
      return null;
   }
   
   /**
    * Perform a PreBaseline scan before switching on the baseline fingerprint.
    */
   private void performPreBaselineScan(){
      Log.d(TeldelioISAService.logTag, "Processing performPreBaselineScan request.");
      try{
         service.progressListener.reset();
         service.progressListener.begin(service.callback, 
                  13, 
                  1);
         Map<String, byte[]> scannedPackages = service.scanner.scanPackages(service.progressListener, service.callback);
         if(scannedPackages == null){
            Log.e(TeldelioISAService.logTag, "Third-party package scan returned null result.");
            reportFailure(13, null, 1);
         }else{
            byte[] fingerprint = service.callback.scanPlatform();
            if(fingerprint == null){
               Log.e(TeldelioISAService.logTag, "Platform scan returned null result.");
               reportFailure(13, null, 1);
            }else{
               service.progressListener.reset();
               // Compute the fingerprint of the data
               byte[] data = computePreBaselineFingerprint(fingerprint, scannedPackages);
               if(data == null){
                  Log.e(TeldelioISAService.logTag, "Failed to create pre-baseline scan.");
                  reportFailure(13, null, 1);
               }else{
                  boolean verify = true;
                  boolean result = true;
                  verify &= service.callback.beginTransaction();

                  if(service.callback.removePreBaseline()){
                     Log.w(TeldelioISAService.logTag, "A prebaseline already exists. " +
                              "Will replace with the new one.");
                  }                  
                  // Store the computed fingerprint value into the callback.
                  result &= service.callback.putPreBaseline(data);

                  verify &= result;
                  if(verify){
                     verify &= service.callback.commitTransaction();
                  }

                  if (verify) {
                     service.callback.setStatus(1);
                  } else {
                     Log.e(TeldelioISAService.logTag, "Failed to perform pre-baseline scan.");
                     if (!service.callback.beginTransaction()) {
                        Log.w(TeldelioISAService.logTag, "Failed to rollback before reporting error");
                     }
                     reportFailure(13, null, 
                        1);
                  }
                  service.progressListener.reset();
               }
            }
         }
      }catch(Exception e){
         Log.e(TeldelioISAService.logTag, "performPreBaselineScan failed:", e);
         try{
            reportFailure(13, null, 1);
            service.callback.beginTransaction();
         } catch(Exception e1){
            Log.e(TeldelioISAService.logTag, "Failed to report error for exception. ", e1);
         }
      }
   }
   
   /**
    * Remove the package from baseline.
    * @param packageName Name of the package.
    */
   private void removePackageFromBaseline(String packageName){
      Log.d(TeldelioISAService.logTag, "Processing removePackageFromBaseline request.");
      try{
         boolean verify = true;
         verify &= service.callback.beginTransaction();

         // Clear the database entry
         if (!service.callback.removePackageBaseline(packageName)) {
            Log.w(TeldelioISAService.logTag, String.format("Trying to delete " +
                "baseline for package %s, but it does not already exist.", packageName));
         }
         
         if(verify){
            verify &= service.callback.commitTransaction();
         }
         if(verify){
            service.callback.setStatus(6);
         } else {
            Log.e(TeldelioISAService.logTag, String.format("Failed to remove package " +
                     "'%s' from baseline.", packageName));
            if (!service.callback.beginTransaction()) {
               Log.w(TeldelioISAService.logTag, "Failed to rollback before reporting error.");
            }
            reportFailure(0, packageName, 
               6);
         }
      }catch(Exception e){
         Log.e(TeldelioISAService.logTag, "removePackageFromBaseline failed: ", e);
         try{
            reportFailure(0, null, 6);
            service.callback.beginTransaction();
         } catch(Exception e1){
            Log.e(TeldelioISAService.logTag, "Failed to report error for exception. ", e1);
         }
      }
   }
   
   /**
    * Update the platform scan result stored in the callback table.
    */
   private void updatePlatformBaseline(){
      Log.d(TeldelioISAService.logTag, "Processing updatePlatformBaseline request.");
      try{
         // First check if the platform baseline already exists
         if(service.callback.getPlatformBaseline() == null){
            Log.e(TeldelioISAService.logTag, "There does not already exist a platform baseline");
            reportFailure(11, null, 7);
         }else{
            service.progressListener.reset();
            // Updating the baseline is like performing a platform scan
            service.progressListener.begin(service.callback, 
                     11, 
                     7);
            byte[] fingerprint = service.callback.scanPlatform();
            if(fingerprint == null){
               Log.e(TeldelioISAService.logTag, "Platform scan returned null result.");
               reportFailure(11, null, 7);
            }else{
               service.progressListener.reset();
               boolean verify = true;
               verify &= service.callback.beginTransaction();

               // Store the new platform fingerprint
               verify &= service.callback.replacePlatformBaseline(fingerprint);
                  
               if(verify){
                  verify &= service.callback.commitTransaction();
               }
   
               if(verify){
                  service.callback.setStatus(7);
               } else {
                  Log.e(TeldelioISAService.logTag, "Failed to update platform baseline");
                  if (!service.callback.beginTransaction()) {
                     Log.w(TeldelioISAService.logTag, "Failed to rollback before reporting error");
                  }
                  reportFailure(11, null, 7);
               }
               service.progressListener.reset();
            }
         }
      }catch(Exception e){
         Log.e(TeldelioISAService.logTag, "updatePlatformBaseline failed: ", e);
         try{
            reportFailure(11, null, 7);
            service.callback.beginTransaction();
         } catch(Exception e1){
            Log.e(TeldelioISAService.logTag, "Failed to report error for exception. ", e1);
         }
      }
   }
}
