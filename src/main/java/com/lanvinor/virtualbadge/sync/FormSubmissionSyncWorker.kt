/*
 * Uploads pending form submissions and answer images as a WorkManager job, then deletes the rows
 * marked synced. startWork stores the future's completer before launching runSync, which sets the
 * final result through it. runSync chains three Rx passes in order: submissions, fast image
 * uploads, then full image uploads. Each pass reads one pending list from
 * FormSubmissionRepository, uploads items one at a time and marks those that return an id. A
 * failed upload yields an empty string and stays pending.
 */
package com.lanvinor.virtualbadge.sync

import android.content.Context
import android.net.TrafficStats
import android.util.Log
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ListenableWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import app.badge.support.ErrorLogger
import app.badge.support.ImageUtils
import app.network.ApiClient
import api.FormSubmissionApi
import app.network.SuccessResponse
import com.lanvinor.virtualbadge.data.AnswerImage
import com.lanvinor.virtualbadge.data.FormSubmission
import com.lanvinor.virtualbadge.data.SharedPrefsSessionManager
import com.lanvinor.virtualbadge.data.repositories.FormSubmissionRepository
import com.google.common.util.concurrent.ListenableFuture
import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import retrofit2.Response
import java.io.IOException

class FormSubmissionSyncWorker(appContext: Context, workerParams: WorkerParameters) : ListenableWorker(appContext, workerParams) {

    /**
     * Held between startWork and runSync; it stays null until the future block runs, and the safe
     * calls in runSync set nothing before then.
     */
    private var completer: CallbackToFutureAdapter.Completer<Result>? = null

    /**
     * Built on the first upload rather than at construction, from the stored authentication token.
     * If no token is stored, the !! throws inside an Rx map stage, which ends the run through
     * runSync's error handler.
     */
    private val formSubmissionApi: FormSubmissionApi by lazy {
        ApiClient.getClient(SharedPrefsSessionManager(applicationContext).authenticationToken!!)
            .create(FormSubmissionApi::class.java)
    }

    /**
     * Tag applied to a thread before its network calls so TrafficStats attributes the traffic. The
     * upload methods set it again because they run on the Rx scheduler thread, not the coroutine
     * thread.
     */
    private var threadStatsTag = 10334

    /**
     * firstElement().toSingle() takes only the first list the repository emits, so items added
     * later wait for the next run. A source that completes with no list raises an error and fails
     * the whole sync.
     */
    private fun syncFastAnswerImages(): Observable<String> {
        return FormSubmissionRepository.getInstance(applicationContext)
            .pendingFastAnswerImages
            .firstElement()
            .toSingle()
            .doOnSuccess { logFastSyncCount(it) }
            .flatMapObservable { fastImagesFromList(it) }
            .map { fastSyncAnswerImage(it) }
            .doOnNext { markFastSynced(it) }
    }

    /**
     * Unlike syncAnswerImage, this pass keeps the image file after upload, so the later full pass
     * in the same run can still read it.
     */
    private fun fastSyncAnswerImage(answerImage: AnswerImage): String {
        log("Fast Syncing image: " + answerImage.id)
        val file = ImageUtils.formSubmissionImageFile(applicationContext, answerImage.id)
        if (!file.exists()) {
            ErrorLogger.logError("Image file does not exist: " + file.absolutePath)
            return ""
        }

        val body = ImageUtils.compressToRequestBody(file, 20, 0.2)
        var response: Response<SuccessResponse>? = null
        try {
            TrafficStats.setThreadStatsTag(threadStatsTag)
            // execute() blocks this thread. An IOException is swallowed and leaves response null,
            // which falls through to the not-synced path, so the image stays pending.
            response = formSubmissionApi.uploadAnswerImage(answerImage.badgeId, answerImage.id, body).execute()
        } catch (e: IOException) {
        }

        // Success needs both a 2xx status and a body whose success flag is true; a missing body
        // counts as failure.
        if (response != null && response.isSuccessful && (response.body()?.success == true)) {
            return answerImage.id
        }

        log("Answer image " + answerImage.id + " not synced")
        return ""
    }

    /**
     * Empty ids stand for a missing file or a failed upload and are skipped, so only confirmed
     * uploads get the fast-synced flag.
     */
    private fun markFastSynced(answerImageId: String) {
        if (answerImageId.length > 0) {
            log("Synced answer image: " + answerImageId)
            FormSubmissionRepository.getInstance(applicationContext)
                .updateAnswerImageFastSynced(answerImageId)
        }
    }

    private fun syncAnswerImages(): Observable<String> {
        return FormSubmissionRepository.getInstance(applicationContext)
            .pendingAnswerImages
            .firstElement()
            .toSingle()
            .doOnSuccess { logSyncCount(it) }
            .flatMapObservable { answerImagesFromList(it) }
            .map { syncAnswerImage(it) }
            .doOnNext { markAnswerImageSynced(it) }
    }

    private fun syncAnswerImage(answerImage: AnswerImage): String {
        log("Syncing image: " + answerImage.id)
        val file = ImageUtils.formSubmissionImageFile(applicationContext, answerImage.id)
        if (!file.exists()) {
            ErrorLogger.logError("Image file does not exist: " + file.absolutePath)
            return ""
        }

        val body = ImageUtils.compressToRequestBody(file)
        var response: Response<SuccessResponse>? = null
        try {
            TrafficStats.setThreadStatsTag(threadStatsTag)
            response = formSubmissionApi.uploadAnswerImage(answerImage.badgeId, answerImage.id, body).execute()
        } catch (e: IOException) { }

        if (response != null && response.isSuccessful && (response.body()?.success == true)) {
            // The local file is removed only after the server confirms the upload, so a failed
            // upload can retry on a later run.
            file.delete()
            return answerImage.id
        }

        log("Answer image " + answerImage.id + " not synced")
        return ""
    }

    private fun markAnswerImageSynced(answerImageId: String) {
        if (answerImageId.length > 0) {
            log("Synced answer image: " + answerImageId)
            FormSubmissionRepository.getInstance(applicationContext)
                .updateAnswerImageSynced(answerImageId)
        }
    }

    private fun syncFormSubmissions(): Observable<String> {
        return FormSubmissionRepository.getInstance(applicationContext)
            .pendingFormSubmissions
            .firstElement()
            .toSingle()
            .doOnSuccess { logFormSubmissionCount(it) }
            .flatMapObservable { formSubmissionsFromList(it) }
            .map { syncFormSubmission(it) }
            .doOnNext { markFormSubmissionSynced(it) }
    }

    /**
     * Sends the whole submission object as the request body under its badge id. The same success
     * test as the image uploads decides the returned value.
     */
    private fun syncFormSubmission(formSubmission: FormSubmission): String {
        log("Syncing " + formSubmission.id)
        var response: Response<SuccessResponse>? = null
        try {
            TrafficStats.setThreadStatsTag(threadStatsTag)
            response = formSubmissionApi.uploadFormSubmission(formSubmission.badgeId, formSubmission).execute()
        } catch (e: IOException) { }

        if (response != null && response.isSuccessful && (response.body()?.success == true)) {
            return formSubmission.id
        }

        log("Form submission " + formSubmission.id + " not synced")
        return ""
    }

    private fun markFormSubmissionSynced(formSubmissionId: String) {
        if (formSubmissionId.length > 0) {
            log("Synced form submission: " + formSubmissionId)
            FormSubmissionRepository.getInstance(applicationContext)
                .updateFormSubmissionSynced(formSubmissionId)
        }
    }

    fun runSync() {
        log("Begin sync")
        // concat subscribes to each source only after the previous one completes, and
        // Schedulers.single keeps all blocking uploads on one thread. Failed uploads do not error
        // the stream, so the run still ends in success. Only a thrown exception skips the rest and
        // reports failure.
        Observable
            .concat(syncFormSubmissions(), syncFastAnswerImages(), syncAnswerImages())
            .subscribeOn(Schedulers.single())
            .subscribeBy(
                { throwable: Throwable ->
                    throwable.printStackTrace()
                    ErrorLogger.reportException(throwable, "warning", "Exception in FormSubmissionSyncService")
                    log("Error in sync")
                    completer?.set(Result.failure())
                },
                {
                    // Cleanup runs only after all three passes complete, removing the rows just
                    // marked synced.
                    val deleted = FormSubmissionRepository.getInstance(applicationContext).deleteSyncedFormSubmissions()
                    log("Deleted $deleted form submission rows")

                    val imagesDeleted = FormSubmissionRepository.getInstance(applicationContext).deleteSyncedAnswerImages()
                    log("Deleted $imagesDeleted answer image rows")

                    log("End sync")
                    completer?.set(Result.success())
                })
    }

    override fun startWork(): ListenableFuture<Result> {
        // LAZY start keeps runSync from running before the completer is assigned below.
        val sync = CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.LAZY) {
            TrafficStats.setThreadStatsTag(threadStatsTag)
            runSync()
        }
        // The worker's result is whatever runSync passes to the completer, so runSync starts only
        // once it is stored. The value returned by this block only labels the future.
        return CallbackToFutureAdapter.getFuture {
            completer = it
            sync.start()
            Result.success()
        }
    }

    /**
     * Emits items in list order; an empty list completes at once, so that pass uploads nothing.
     */
    private fun fastImagesFromList(answerImages: List<AnswerImage>): Observable<AnswerImage> {
        return Observable.fromIterable(answerImages)
    }

    private fun logFastSyncCount(list: List<AnswerImage>) {
        log(list.count().toString() + " images to fast sync")
    }

    private fun logSyncCount(list: List<AnswerImage>) {
        log(list.count().toString() + " images to sync")
    }

    private fun answerImagesFromList(answerImages: List<AnswerImage>): Observable<AnswerImage> {
        return Observable.fromIterable(answerImages)
    }

    private fun logFormSubmissionCount(list: List<FormSubmission>) {
        log(list.count().toString() + " form submissions to sync")
    }

    private fun formSubmissionsFromList(formSubmissions: List<FormSubmission>): Observable<FormSubmission> {
        return Observable.fromIterable(formSubmissions)
    }

    private fun log(message: String) {
        Log.d("VB/FormSync", message)
    }

    companion object
}
