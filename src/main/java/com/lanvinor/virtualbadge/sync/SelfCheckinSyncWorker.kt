/*
 * Uploads pending self check-ins in the background and reports the outcome through WorkManager's
 * future. startWork stores the completer before starting a lazy coroutine, so runSync always has
 * it when the sync finishes. runSync subscribes to the chain from createSyncObservable, which
 * reads the pending list once, uploads each item and marks each accepted one synced. On
 * completion, synced and checked-out rows are deleted and the work succeeds; any error that
 * reaches runSync ends the run with failure.
 */
package com.lanvinor.virtualbadge.sync

import android.annotation.SuppressLint
import android.content.Context
import android.net.TrafficStats
import android.util.Log
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import app.checkin.SelfCheckinApi
import com.lanvinor.virtualbadge.data.SharedPrefsSessionManager
import com.lanvinor.virtualbadge.data.repositories.SelfCheckinRepository
import com.google.common.util.concurrent.ListenableFuture
import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.network.ApiClient
import app.badge.support.ErrorLogger
import java.io.IOException

/**
 * Uploads pending self check-ins one at a time. Any check-in whose upload fails stays pending and
 * is tried again on a later run.
 */
class SelfCheckinSyncWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : ListenableWorker(appContext, workerParams) {

    private var completer: CallbackToFutureAdapter.Completer<Result>? = null

    /**
     * Built on first use, which happens inside the upload step, so a missing authentication token
     * throws there and reaches runSync's onError as a failure.
     */
    private val selfCheckinApi: SelfCheckinApi by lazy {
        ApiClient.getClient(SharedPrefsSessionManager(applicationContext).authenticationToken!!)
            .create(SelfCheckinApi::class.java)
    }

    private var trafficStatsTag = 10335

    override fun startWork(): ListenableFuture<Result> {
        val sync = CoroutineScope(Dispatchers.Default).launch(start = CoroutineStart.LAZY) {
            TrafficStats.setThreadStatsTag(trafficStatsTag)

            runSync()
        }
        // The completer is completed by runSync() once the sync finishes; the sync starts once
        // it is stored
        return CallbackToFutureAdapter.getFuture {
            completer = it
            sync.start()
            // CallbackToFutureAdapter uses this block's return value only as a debug label; the
            // future's real result is whatever runSync passes to completer.set.
            Result.success()
        }
    }

    @SuppressLint("CheckResult")
    private fun runSync() {
        log("Begin sync")

        // subscribeOn(Schedulers.single()) runs the whole chain on one Rx thread, so uploads
        // happen strictly one after another; the returned Disposable is not kept, hence the
        // CheckResult suppression.
        createSyncObservable()
            .subscribeOn(Schedulers.single())
            .subscribeBy(onError = {
                it.printStackTrace()
                ErrorLogger.reportException(it, "warning", "Exception in SelfCheckinSyncService")
                log("Error in sync")
                completer?.set(Result.failure())
            }, onComplete = {
                val numRowsDeleted =
                    SelfCheckinRepository.getInstance(applicationContext)
                        .deleteSyncedAndCheckedOutSelfCheckins()
                log("Deleted $numRowsDeleted self checkin rows")
                log("End sync")
                completer?.set(Result.success())
            })
    }

    private fun createSyncObservable(): Observable<String> {
        // firstOrError takes only the first emitted list, so the run works on that snapshot; if
        // the source completes without emitting, the chain errors and the work fails.
        return SelfCheckinRepository.getInstance(applicationContext)
            .getPendingSelfCheckins()
            .firstOrError().toObservable()
            .share()
            .doOnNext {
                log("${it.size} self checkins to sync")
            }
            .flatMap {
                Observable.fromIterable(it)
            }
            .map { item ->
                log("Syncing ${item.id}")
                // An IOException becomes null and the item maps to an empty string, so it stays
                // pending while the loop goes on; any other exception, such as a null badgeId or
                // id, stops the remaining items.
                val response = try {
                    // The upload runs on an Rx thread, not the coroutine's, so it is tagged here.
                    TrafficStats.setThreadStatsTag(trafficStatsTag)
                    selfCheckinApi.syncSelfCheckin(item.badgeId!!, item.id!!, item)
                        .execute()
                } catch (e: IOException) {
                    null
                }

                if (response != null && response.isSuccessful &&
                    response.body()?.success == true
                ) {
                    return@map item.id!!
                }
                log("SelfCheckin ${item.id} not synced")
                ""
            }
            .doOnNext {
                // For example, with pending ids a, b and c where b's upload fails, the map emits
                // a, "" and c, and only a and c are passed to updateSynced.
                if (it.isNotEmpty()) {
                    log("Synced self checkin: $it")
                    SelfCheckinRepository.getInstance(applicationContext)
                        .updateSynced(it)
                }
            }
    }

    private fun log(message: String) {
        Log.d("VB/SelfCheckinSync", message)
    }

    companion object
}
