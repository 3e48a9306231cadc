/*
 * Tracks platform and package scan percentages and forwards them to the client callback as a
 * single progress value. begin binds the listener, scan type and maximum, setPlatformProgress and
 * updatePackageProgress store a percentage and report it at once, and reset clears progress and
 * detaches the listener so later updates are dropped. begin leaves stored percentages untouched,
 * so reset should come first to avoid carrying values over from an earlier scan.
 */
package com.teldelio.isa;

import android.os.RemoteException;
import android.util.Log;

import com.brivevio.agent.callback.IIntegrityAgentCallback;

/** Responsible for tracking progress of a scan and reporting to the client. */
final class ScanProgressReporter {

   private static final String TAG = IsaUtils.getTag(ScanProgressReporter.class);
   
   private int platformProgress = 0;
   private int packageProgress = 0;
   private IIntegrityAgentCallback listener = null;
   private int scanType = 0;
   private int maxProgress = 0;
   private int totalCount = 0;

   public ScanProgressReporter() {
   }
   
   /**
    * Only scan types 11, 12 and 13 send anything; any other type, or no listener, reports nothing.
    */
   private synchronized void reportProgress() throws RemoteException {
      if(this.listener == null) return;
      if(scanType == 11){
         Log.d(TAG, String.format("Reporting platform scan progress: %d", platformProgress));
         this.listener.setProgress(platformProgress, maxProgress);
      }else if(scanType == 12){
         Log.d(TAG, String.format("Reporting package scan progress: %d", packageProgress));
         this.listener.setProgress(packageProgress, maxProgress);
      }else if(scanType == 13){
         // Weight package progress by the number of packages, at most half
         double scale = (((double)totalCount / 200)) * 0.5;
         if (scale >= 0.5) {
            scale = 0.5;
         } else {
            scale = (Math.round(scale * 10.0) / 10.0);
         }
         double total = (scale * packageProgress) + ((1.0 - scale) * platformProgress);
         Log.d(TAG, String.format("Platform scan progress: %d", platformProgress));
         Log.d(TAG, String.format("Package scan progress: %d", packageProgress));
         Log.d(TAG, String.format("Reporting total scan progress: %d", (int)total));
         this.listener.setProgress((int)total, maxProgress);
      }
   }

   public void reset() {
      this.platformProgress = 0;
      this.packageProgress = 0;
      this.listener = null;
      this.totalCount = 0;
   }

   public synchronized void setPlatformProgress(int percentComplete) throws RemoteException {
      this.platformProgress = percentComplete;
      reportProgress();
   }

   public synchronized void updatePackageProgress(int current, int total) throws RemoteException {
      // Only the first total seen after begin or reset sets the count used for weighting.
      if (totalCount == 0) {
         totalCount = total;
      }
      // For example, 3 of 4 packages gives 75.
      this.packageProgress = (int)(((double)current / total) * 100);
      reportProgress();
   }

   public void begin(IIntegrityAgentCallback listener, int scanType, int max) {
      this.listener = listener;
      this.scanType = scanType;
      this.maxProgress = max;
      this.totalCount = 0;
   }
}
