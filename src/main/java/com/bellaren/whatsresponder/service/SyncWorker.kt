/*
 * WorkManager job that starts the Firebase stats upload and returns success at once, without
 * waiting for the upload's result.
 */
package com.bellaren.whatsresponder.service

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class SyncWorker(private val context: Context, workerParameters: WorkerParameters) :
    Worker(context, workerParameters) {

    override fun doWork(): Result {
        AlarmReceiver().updateServerStats(context)
        return Result.success()
    }
}
