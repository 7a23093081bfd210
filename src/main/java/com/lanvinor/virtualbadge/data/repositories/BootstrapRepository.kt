/*
 * Fetches a badge's bootstrap bundle from the API and spreads it across the badge, form,
 * assignment, site and self-checkin repositories, then stores the bundle's hash in the session.
 * loadBootstrap returns an asynchronous Single and loadBootstrapSync blocks; both save through
 * saveBootstrap only after a successful response.
 */
package com.lanvinor.virtualbadge.data.repositories

import android.annotation.SuppressLint
import android.content.Context
import com.lanvinor.virtualbadge.data.Bootstrap
import com.lanvinor.virtualbadge.data.SharedPrefsSessionManager
import io.reactivex.Single
import app.network.ApiClient
import app.api.BadgeBootstrapApi
import java.io.IOException

class BootstrapRepository private constructor(val context: Context) {
    private val sessionManager: SharedPrefsSessionManager = SharedPrefsSessionManager(context)
    /**
     * Built from the session's token when the instance is made; construction throws if no token is
     * stored.
     */
    private val bootstrapService = ApiClient.getClient(sessionManager.authenticationToken!!)
            .create(BadgeBootstrapApi::class.java)

    private fun saveBootstrap(bootstrap: Bootstrap) {
        BadgeRepository.getInstance(context).saveBadge(bootstrap.data.badge)

        FormRepository.getInstance(context).saveForms(bootstrap.data.forms, bootstrap.data.badge.id)

        AssignmentRepository.getInstance(context).saveAssignments(bootstrap.data.assignments)

        SiteRepository.getInstance(context).saveSites(bootstrap.data.sites, bootstrap.data.badge.id)

        SelfCheckinRepository.getInstance(context).saveSelfCheckins(bootstrap.data.selfCheckins, bootstrap.data.badge.id)

        // Set last, so the hash is recorded only after every save above returns; those saves are
        // separate writes, not one transaction.
        sessionManager.heartbeatHash = bootstrap.hash
    }

    fun loadBootstrap(badgeId: String): Single<Boolean> {
        return bootstrapService.getBootstrapSingle(badgeId)
                .map {
                    saveBootstrap(it)
                    return@map true
                }
                .doOnError {
                    // Only logs; the error still reaches the subscriber.
                    it.printStackTrace()
                }
    }

    fun loadBootstrapSync(badgeId: String): Boolean {
        val response = try {
            // execute blocks the calling thread; only IOException becomes false, and other
            // exceptions pass to the caller.
            bootstrapService.getBootstrapCall(badgeId).execute()
        } catch (e: IOException) {
            return false
        }
        val bootstrap = response.body()

        // A network failure, a non-success response or an empty body returns false and saves
        // nothing.
        if (!response.isSuccessful || bootstrap == null) {
            return false
        }

        saveBootstrap(bootstrap)

        return true
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: BootstrapRepository? = null

        @JvmStatic
        fun getInstance(context: Context): BootstrapRepository {
            if (instance == null) {
                instance = BootstrapRepository(context.applicationContext)
            }

            return instance!!
        }

        @JvmStatic
        fun destroyInstance() {
            instance = null
        }
    }
}
