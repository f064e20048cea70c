/*
 * Keeps one shared model per history file name, listing the activities that can handle an intent
 * in an order set by a sorter from a history of past choices. getInstance creates or reuses the
 * model from a static map and, on first use, queues a history load on a single-thread executor
 * that all models share. setIntent fills the activity list from the package manager and sorts it.
 * chooseActivity and setDefaultActivity each add a weighted record, which trims the history,
 * queues a save on the same executor and re-sorts, telling registered observers through
 * DataSetObservable. List and flag updates in getInstance, addHistoricalRecord,
 * sortActivitiesIfNeeded and setIntent run under mInstanceLock.
 */
package com.mellazo.anasid.afasy;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.DataSetObservable;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class ActivityHistoryModel extends DataSetObservable {
   static final String TAG = ActivityHistoryModel.class.getSimpleName();
   /**
    * Guards sDataModels and model creation, so concurrent getInstance calls for one file name get
    * the same model.
    */
   private static final Object LOCK = new Object();
   /**
    * Maps the file name exactly as passed to getInstance, before the .xml suffix is added, to its
    * shared model.
    */
   private static final Map sDataModels = new HashMap();
   final String mHistoryFileName;
   private final List mActivities;
   /**
    * Records are appended at the end by addHistoricalRecord and trimmed from the front, so the
    * oldest record sits at index 0.
    */
   final List mHistoricalRecords;
   final Object mInstanceLock;
   private Intent mIntent;
   private OnChooseActivityListener mOnChooseActivityListener;
   private ActivitySorter mActivitySorter;
   /**
    * Upper bound on stored records that trimHistoricalRecords enforces; starts at 50.
    */
   private int mHistoryMaxSize;
   /**
    * getInstance queues a load only while this and mHistoryChanged are both true; it is cleared
    * when a load is queued and set again when a save is queued.
    */
   private boolean mCanReadHistory;
   /**
    * Set when getInstance first requests a load; addHistoricalRecord throws IllegalStateException
    * while it is still false.
    */
   private boolean mHistoricalDataRead;
   boolean mHistoryChanged;
   final Context mContext;
   /**
    * One worker thread for all models, so queued loads and saves run one at a time in the order
    * submitted.
    */
   private static final Executor sSharedExecutor = Executors.newSingleThreadExecutor();
   /**
    * The no-argument Handler binds to the Looper of the thread that builds the model, so the first
    * getInstance for a file name must run on a thread that has one.
    */
   final Handler mHandler;

   private ActivityHistoryModel(Context context, String historyFileName) {
      super();
      mInstanceLock = new Object();
      mActivities = new ArrayList();
      mHistoricalRecords = new ArrayList();
      mActivitySorter = new ActivitySorterImpl(this);
      mHistoryMaxSize = 50;
      // Both flags start true so that the first getInstance for this file queues a load.
      mCanReadHistory = true;
      mHistoricalDataRead = false;
      mHistoryChanged = true;
      mHandler = new Handler();
      // The model stays in the static map after the caller is gone, so it keeps the application
      // context instead of the one passed in.
      mContext = context.getApplicationContext();
      // Appends the suffix when missing: "recent" becomes "recent.xml", "recent.xml" stays as is,
      // and a null or empty name is kept, which turns off loading and saving.
      if(!TextUtils.isEmpty(historyFileName) && !historyFileName.endsWith(".xml")) {
         mHistoryFileName = historyFileName + ".xml";
      } else {
         mHistoryFileName = historyFileName;
      }

   }

   public static ActivityHistoryModel getInstance(Context context, String historyFileName) {
      ActivityHistoryModel dataModel;
      synchronized(LOCK) {
         dataModel = (ActivityHistoryModel)sDataModels.get(historyFileName);
         if(dataModel == null) {
            dataModel = new ActivityHistoryModel(context, historyFileName);
            sDataModels.put(historyFileName, dataModel);
         }

         // Locks are taken in the order LOCK, then mInstanceLock.
         synchronized(dataModel.mInstanceLock) {
            if(dataModel.mCanReadHistory && dataModel.mHistoryChanged) {
               dataModel.mCanReadHistory = false;
               dataModel.mHistoricalDataRead = true;
               if(!TextUtils.isEmpty(dataModel.mHistoryFileName)) {
                  sSharedExecutor.execute(new LoadHistoryRunnable(dataModel));
               }
            }
         }

         return dataModel;
      }
   }

   /**
    * Appends a record, trims the history, queues a save and re-sorts; ArrayList.add always returns
    * true, so every call reaches all of these steps.
    */
   private boolean addHistoricalRecord(HistoricalRecord historicalRecord) {
      synchronized(this.mInstanceLock) {
         boolean added = this.mHistoricalRecords.add(historicalRecord);
         if(added) {
            this.mHistoryChanged = true;
            this.trimHistoricalRecords();
            synchronized(this.mInstanceLock) {
               if(!this.mHistoricalDataRead) {
                  throw new IllegalStateException("No preceding call to #readHistoricalData");
               }

               // mHistoryChanged was just set true above, so each added record clears it, allows a
               // later load in getInstance again, and queues a save when a file name is set.
               if(this.mHistoryChanged) {
                  this.mHistoryChanged = false;
                  this.mCanReadHistory = true;
                  if(!TextUtils.isEmpty(this.mHistoryFileName)) {
                     sSharedExecutor.execute(new PersistHistoryRunnable(this));
                  }
               }
            }

            // Re-sorting runs after the save is queued and still under the lock, so observers see
            // the order that the new record produces.
            this.sortActivitiesIfNeeded();
         }

         return added;
      }
   }

   final void sortActivitiesIfNeeded() {
      synchronized(this.mInstanceLock) {
         // The sorter gets a read-only view of the history, so it can reorder activities but
         // cannot change the records.
         if(this.mActivitySorter != null && !this.mActivities.isEmpty()) {
            this.mActivitySorter.sort(this.mActivities, Collections.unmodifiableList(this.mHistoricalRecords));
            this.notifyChanged();
         }

      }
   }

   /**
    * Drops the oldest records until at most mHistoryMaxSize remain: with the limit at 50 and 53
    * records, the record at index 0 is removed three times. addHistoricalRecord calls this while
    * holding mInstanceLock.
    */
   final void trimHistoricalRecords() {
      List historicalRecords = this.mHistoricalRecords;
      int remainingRecordCount = historicalRecords.size();
      int recordsToPruneCount = remainingRecordCount - this.mHistoryMaxSize;
      if(recordsToPruneCount > 0) {
         this.mHistoryChanged = true;

         for(int i = 0; i < recordsToPruneCount; ++i) {
            historicalRecords.remove(0);
         }
      }

   }

   public final int getActivityCount() {
      synchronized(this.mInstanceLock) {
         return this.mActivities.size();
      }
   }

   /**
    * Matches by reference, not equals, so only ResolveInfo objects handed out by this model are
    * found; returns -1 when none matches.
    */
   public final int getActivityIndex(ResolveInfo activity) {
      List activities = this.mActivities;
      int activityCount = activities.size();

      for(int i = 0; i < activityCount; ++i) {
         ActivityEntry currentActivity = (ActivityEntry)activities.get(i);
         if(currentActivity.resolveInfo == activity) {
            return i;
         }
      }

      return -1;
   }

   public final ResolveInfo getActivity(int index) {
      synchronized(this.mInstanceLock) {
         return ((ActivityEntry)this.mActivities.get(index)).resolveInfo;
      }
   }

   public final void setIntent(Intent intent) {
      synchronized(this.mInstanceLock) {
         // Passing the same Intent object again keeps the list and skips the query; an equal but
         // different object causes a rebuild.
         if(this.mIntent != intent) {
            this.mIntent = intent;
            this.mActivities.clear();
            if(this.mIntent != null) {
               List resolveInfos = this.mContext.getPackageManager().queryIntentActivities(this.mIntent, 0);
               int resolveInfoCount = resolveInfos.size();

               for(int i = 0; i < resolveInfoCount; ++i) {
                  ResolveInfo resolveInfo = (ResolveInfo)resolveInfos.get(i);
                  this.mActivities.add(new ActivityEntry(this, resolveInfo));
               }

               this.sortActivitiesIfNeeded();
            }
            // The sort tells observers only of a list that has entries; an emptied one is told here.
            if(this.mActivities.isEmpty()) {
               this.notifyChanged();
            }
         }

      }
   }

   public final void setOnChooseActivityListener(OnChooseActivityListener listener) {
      this.mOnChooseActivityListener = listener;
   }

   /**
    * Builds a copy of the current intent aimed at the chosen activity. A listener that returns
    * true takes over the choice: null is returned and no record is written. Otherwise the choice
    * is recorded with weight 1.0.
    */
   public final Intent chooseActivity(int index) {
      ActivityEntry chosenEntry = (ActivityEntry)this.mActivities.get(index);
      ComponentName chosenName = new ComponentName(chosenEntry.resolveInfo.activityInfo.packageName, chosenEntry.resolveInfo.activityInfo.name);
      Intent choiceIntent = new Intent(this.mIntent);
      choiceIntent.setComponent(chosenName);
      if(this.mOnChooseActivityListener != null) {
         if(this.mOnChooseActivityListener.onChooseActivity()) {
            return null;
         }
      }

      HistoricalRecord historicalRecord = new HistoricalRecord(chosenName, System.currentTimeMillis(), 1.0F);
      this.addHistoricalRecord(historicalRecord);
      return choiceIntent;
   }

   public final ResolveInfo getDefaultActivity() {
      synchronized(this.mInstanceLock) {
         // After sorting, index 0 holds the default; returns null when the list is empty.
         return !this.mActivities.isEmpty()?((ActivityEntry)this.mActivities.get(0)).resolveInfo:null;
      }
   }

   /**
    * Requires a non-empty list and a valid index, or ArrayList.get throws.
    */
   public final void setDefaultActivity(int index) {
      ActivityEntry newDefaultActivity = (ActivityEntry)this.mActivities.get(index);
      ActivityEntry oldDefaultActivity = (ActivityEntry)this.mActivities.get(0);
      float weight;
      if(oldDefaultActivity != null) {
         // The record weight is the old default's weight minus the new one's plus 5: with weights
         // 3.0 and 1.5, the record gets 6.5.
         weight = oldDefaultActivity.weight - newDefaultActivity.weight + 5.0F;
      } else {
         weight = 1.0F;
      }

      ComponentName defaultName = new ComponentName(newDefaultActivity.resolveInfo.activityInfo.packageName, newDefaultActivity.resolveInfo.activityInfo.name);
      HistoricalRecord historicalRecord = new HistoricalRecord(defaultName, System.currentTimeMillis(), weight);
      this.addHistoricalRecord(historicalRecord);
   }


}
