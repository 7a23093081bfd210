/*
 * Keeps the signed-in session in the app's default SharedPreferences. Each property reads or
 * writes its own key on every access, and list and map values are stored as Gson JSON strings that
 * are parsed again on each read. Writes mostly go through apply, so they are asynchronous. The
 * current badge id is pushed into a PublishSubject both by its setter and by a preference change
 * listener, and currentBadgeIdObservable exposes that subject. Setting currentUser subscribes to
 * notifications, and signOut tears down the database, repository singletons and queued work before
 * it removes the session keys.
 */
package com.lanvinor.virtualbadge.data

import android.annotation.SuppressLint
import android.content.Context
import android.preference.PreferenceManager
import android.text.TextUtils
import androidx.core.content.edit
import com.lanvinor.virtualbadge.data.repositories.AnnouncementRepository
import com.lanvinor.virtualbadge.data.repositories.AssignmentRepository
import com.lanvinor.virtualbadge.data.repositories.BadgeRepository
import com.lanvinor.virtualbadge.data.repositories.BootstrapRepository
import com.lanvinor.virtualbadge.data.repositories.FormRepository
import com.lanvinor.virtualbadge.data.repositories.FormSubmissionRepository
import com.lanvinor.virtualbadge.data.repositories.SelfCheckinRepository
import com.lanvinor.virtualbadge.data.repositories.SiteRepository
import com.lanvinor.virtualbadge.data.repositories.dbhelpers.BriteDatabaseProvider
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import notifications.NotificationSubscriptions
import org.joda.time.DateTime
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import app.badge.support.ErrorLogger
import app.badge.support.GsonProvider
import androidx.work.WorkManager

internal class SharedPrefsSessionManager(context: Context) : SessionManager {
    /**
     * The application context is kept, so a short-lived Activity passed in is not retained by this
     * manager.
     */
    private val context = context.applicationContext
    private val mPrefs = PreferenceManager.getDefaultSharedPreferences(this.context)

    init {
        // Forwards badge id changes written to the preferences into the subject
        mPrefs.registerOnSharedPreferenceChangeListener { preferences, key ->
            if (key == KEY_CURRENT_BADGE_ID) {
                // A removed key also reaches this listener, as in signOut, and then the fallback
                // default is emitted instead of null.
                currentBadgeIdSubject.onNext(preferences.getString(key, "")!!)
            }
        }
    }

    private val currentBadgeIdSubject: PublishSubject<String> = PublishSubject.create<String>()

    /**
     * Parsed again on every access, so callers get a fresh list; when the key has never been
     * written, the result is an empty list.
     */
    private val savedAnswerList: List<SavedAnswer>
        get() {
            val jsonString = mPrefs.getString(KEY_SAVED_ANSWERS, null)

            return jsonString?.let {
                GsonProvider.gson.fromJson(it, Array<SavedAnswer>::class.java).toList()
            } ?: listOf()
        }

    override var heartbeatHash: String?
        get() = mPrefs.getString(KEY_HEARTBEAT_HASH, null)
        set(value) {
            mPrefs.edit(commit = false) {
                putString(KEY_HEARTBEAT_HASH, value)
            }
        }

    // Long.MIN_VALUE is stored when there is no authentication time
    override var biometricAuthenticatedAt: Long?
        get() = mPrefs.getLong(KEY_BIOMETRICS_AUTHENTICATED_AT, Long.MIN_VALUE).takeIf { it != Long.MIN_VALUE }

        set(value) {
            // A null value writes the sentinel rather than removing the key, so the getter maps it
            // back to null.
            value?.also {
                mPrefs.edit(commit = false) {
                    putLong(KEY_BIOMETRICS_AUTHENTICATED_AT, it)
                }
            } ?: mPrefs.edit(commit = false) {
                putLong(KEY_BIOMETRICS_AUTHENTICATED_AT, Long.MIN_VALUE)
            }
        }

    override var askingPermission: Boolean
        get() = mPrefs.getBoolean(KEY_ASKING_PERMISSION, false)

        set(value) {
            mPrefs.edit(commit = false) {
                putBoolean(KEY_ASKING_PERMISSION, value)
            }
        }

    override var isBiometricAuthenticated: Boolean
        get() = biometricAuthenticatedAt != null

        set(value) {
            // Setting true stamps the current time in milliseconds. Setting false clears the
            // stamp, so the getter then reports false.
            biometricAuthenticatedAt = if (value) {
                DateTime.now().millis
            } else {
                null
            }
        }

    override var currentBadgeId: String?
        get() = mPrefs.getString(KEY_CURRENT_BADGE_ID, null)

        set(value) {
            // The previous id is read before the edit so a badge switch can be detected. Going
            // from "a" to "b", or from "a" to null, clears the current site. Going from null to
            // "a" keeps it.
            val initialValue = mPrefs.getString(KEY_CURRENT_BADGE_ID, null)

            mPrefs.edit(commit = false) {
                putString(KEY_CURRENT_BADGE_ID, value)

                if (initialValue != null && initialValue != value) {
                    remove(KEY_CURRENT_SITE_ID)
                    remove(KEY_CURRENT_SITE_NAME)
                    remove(KEY_CURRENT_SITE_REQUIRE_CONFIRMATION)
                }
            }

            // The subject is told at once instead of waiting for the listener. A null id is never
            // emitted.
            value?.also(currentBadgeIdSubject::onNext)
        }

    override var inGeofence: String
        get() = mPrefs.getString(KEY_IN_GEOFENCE, "")!!

        set(value) {
            mPrefs.edit(commit = false) {
                putString(KEY_IN_GEOFENCE, value)
            }
        }

    override var lastStatus: String
        get() = mPrefs.getString(KEY_LAST_STATUS, "")!!

        set(value) {
            mPrefs.edit(commit = false) {
                putString(KEY_LAST_STATUS, value)
            }
        }

    /**
     * Unlike biometricAuthenticatedAt, the Long.MIN_VALUE default is returned as is when no sync
     * was ever stored.
     */
    override var lastSyncedAt: Long
        get() = mPrefs.getLong(KEY_LAST_SYNCED_AT, Long.MIN_VALUE)

        set(value) {
            mPrefs.edit(commit = false) {
                putLong(KEY_LAST_SYNCED_AT, value)
            }
        }
    override var geofenceList: ArrayList<String>
        get() {
            val json = mPrefs.getString(KEY_GEOFENCE_LIST, "[]")

            val listType = object : TypeToken<ArrayList<String>>() {}.type

            // Each read builds a new list, so changes to the returned list are lost unless the
            // list is assigned back.
            return Gson().fromJson(json, listType)
        }
        set(value) {
            mPrefs.edit().putString(KEY_GEOFENCE_LIST, Gson().toJson(value))
                    .apply()
        }
    /**
     * A new chain is built on every access. A subscriber first gets the stored id, if any. Because
     * both the setter and the listener can push the same id, distinctUntilChanged drops the
     * repeat.
     */
    override val currentBadgeIdObservable: Observable<String>
        get() {
            return if (currentBadgeId != null) {
                currentBadgeIdSubject.startWith(currentBadgeId).distinctUntilChanged()
            } else {
                currentBadgeIdSubject.distinctUntilChanged()
            }
        }

    override val currentSiteId: String?
        get() = mPrefs.getString(KEY_CURRENT_SITE_ID, null)

    override val currentSiteName: String?
        get() = mPrefs.getString(KEY_CURRENT_SITE_NAME, null)

    /**
     * Falls back to true when no site is stored, so this never yields null despite its type.
     */
    override val currentSiteRequireConfirmation: Boolean?
        get() = mPrefs.getBoolean(KEY_CURRENT_SITE_REQUIRE_CONFIRMATION, true)

    /**
     * False both when the token is missing and when it is an empty string.
     */
    override val isSignedIn: Boolean
        get() = !TextUtils.isEmpty(mPrefs.getString(KEY_AUTHENTICATION_TOKEN, null))

    override val authenticationToken: String?
        get() = mPrefs.getString(KEY_AUTHENTICATION_TOKEN, null)

    override var currentUser: CurrentUser?
        get() {
            // The token and the id are both required, or the whole user is null. The other fields
            // may be null, and the badge count defaults to 0.
            val authenticationToken = mPrefs.getString(KEY_AUTHENTICATION_TOKEN, null)
                    ?: return null

            val id = mPrefs.getString(KEY_ID, null) ?: return null
            val firstName = mPrefs.getString(KEY_FIRST_NAME, null)
            val lastName = mPrefs.getString(KEY_LAST_NAME, null)
            val email = mPrefs.getString(KEY_EMAIL, null)
            val phone = mPrefs.getString(KEY_PHONE, null)
            val badgeCount = mPrefs.getInt(KEY_BADGE_COUNT, 0)

            return CurrentUser(id, authenticationToken, firstName, lastName, email, phone, badgeCount)
        }
        set(currentUser) {
            // Assigning null does nothing; only signOut clears these keys.
            currentUser?.apply {
                val editor = mPrefs.edit()

                editor.putString(KEY_AUTHENTICATION_TOKEN, authenticationToken)
                        .putString(KEY_ID, id)
                        .putString(KEY_FIRST_NAME, firstName)
                        .putString(KEY_LAST_NAME, lastName)
                        .putString(KEY_EMAIL, email)
                        .putString(KEY_PHONE, phoneNumber)
                        .putInt(KEY_BADGE_COUNT, badgeCount)
                        .apply()

                // Runs after the prefs edit is queued, with the same user id that was just
                // written.
                NotificationSubscriptions.subscribe(id)

                ErrorLogger.setUser(this)
            }
        }

    override val signInEmail: String?
        get() = mPrefs.getString(KEY_EMAIL, null)

    override val signInPhoneNumber: String?
        get() = mPrefs.getString(KEY_PHONE, null)

    @SuppressLint("CommitPrefEdits")
    override fun addSavedAnswer(questionId: String, value: String) {
        val editor = mPrefs.edit()
        // Any earlier answer for this question is dropped before the new one is appended, so each
        // question keeps at most one entry.
        val savedAnswers = savedAnswerList.filter { it.questionId != questionId }.plus(SavedAnswer(questionId, value))

        val json = GsonProvider.gson.toJson(savedAnswers.toTypedArray())

        editor.putString(KEY_SAVED_ANSWERS, json)
                .apply()
    }

    @SuppressLint("CommitPrefEdits")
    override fun incrementBadgeCount() {
        // The count is read first and then written back plus one, so a missing count becomes 1.
        val initialBadgeCount = mPrefs.getInt(KEY_BADGE_COUNT, 0)

        mPrefs.edit(commit = false) {
            putInt(KEY_BADGE_COUNT, initialBadgeCount + 1)
        }
    }

    @SuppressLint("CommitPrefEdits")
    override fun setCurrentSite(siteId: String?, siteName: String?, requireConfirmation: Boolean) {
        val editor = mPrefs.edit()
        // All three site keys go into a single apply, so they are written together.
        editor.putString(KEY_CURRENT_SITE_ID, siteId)
                .putString(KEY_CURRENT_SITE_NAME, siteName)
                .putBoolean(KEY_CURRENT_SITE_REQUIRE_CONFIRMATION, requireConfirmation)
                .apply()
    }

    @SuppressLint("CommitPrefEdits")
    override fun clearGeofences() {
        // Stores an empty JSON array instead of removing the key.
        geofenceList = arrayListOf()
    }

    @SuppressLint("CommitPrefEdits")
    override fun signOut() {
        // Must run first, while the user id is still stored.
        NotificationSubscriptions.unsubscribe(mPrefs.getString(KEY_ID, null))

        BriteDatabaseProvider.dropDatabase(context)
        BootstrapRepository.destroyInstance()
        BadgeRepository.destroyInstance()
        FormRepository.destroyInstance()
        FormSubmissionRepository.destroyInstance()
        AssignmentRepository.destroyInstance()
        AnnouncementRepository.destroyInstance()
        SelfCheckinRepository.destroyInstance()
        SiteRepository.destroyInstance()
        // Work is cancelled before the keys are removed.
        WorkManager.getInstance(context).cancelAllWork()

        // Email, phone, geofence data, tracking permissions, the biometric stamp and sync status
        // are not removed, so signInEmail and signInPhoneNumber keep returning the last values
        // after sign-out.
        mPrefs.edit(commit = false) {
            remove(KEY_AUTHENTICATION_TOKEN)
            remove(KEY_ID)
            remove(KEY_FIRST_NAME)
            remove(KEY_LAST_NAME)
            remove(KEY_BADGE_COUNT)
            remove(KEY_CURRENT_BADGE_ID)
            remove(KEY_CURRENT_SITE_ID)
            remove(KEY_CURRENT_SITE_NAME)
            remove(KEY_CURRENT_SITE_REQUIRE_CONFIRMATION)
            remove(KEY_SAVED_ANSWERS)
            remove(KEY_HEARTBEAT_HASH)
        }
    }

    override fun getSavedAnswer(questionId: String): String? {
        // findLast makes the newest entry win if a question ever appears more than once.
        return savedAnswerList.findLast { it.questionId == questionId }?.value
    }

    override var acceptedTrackingPermission: HashMap<String, Boolean>
        get() {
            // When nothing is stored, the "{}" default parses to an empty map.
            val jsonString = mPrefs.getString(KEY_ACCEPTED_TRACKING_PERMISSION, "{}")
            val mapType = object : TypeToken<HashMap<String, Boolean>>() {}.type
            return Gson().fromJson(jsonString, mapType)
        }
        set(value) {
            mPrefs.edit()
                    .putString(KEY_ACCEPTED_TRACKING_PERMISSION, Gson().toJson(value))
                    .apply()
        }

    /**
     * Read, copy, set and then write the whole map back. For example, {"a":true} with ("b", false)
     * is stored as {"a":true,"b":false}.
     */
    override fun setAcceptedTrackingPermissionKeyValue(key: String, value: Boolean) {
        val currentValue = acceptedTrackingPermission
        val newValue = currentValue.clone() as HashMap<String, Boolean>
        newValue[key] = value
        acceptedTrackingPermission = newValue
    }

    /**
     * These strings are the stored preference keys, so renaming one leaves the value saved under
     * the old key unreachable.
     */
    companion object {
        private const val KEY_BADGE_COUNT = "badgeCount"
        private const val KEY_CURRENT_BADGE_ID = "currentBadgeId"
        private const val KEY_CURRENT_SITE_ID = "currentSiteId"
        private const val KEY_CURRENT_SITE_NAME = "currentSiteName"
        private const val KEY_CURRENT_SITE_REQUIRE_CONFIRMATION = "currentSiteRequireConfirmation"
        private const val KEY_AUTHENTICATION_TOKEN = "authenticationToken"
        private const val KEY_ID = "id"
        private const val KEY_FIRST_NAME = "firstName"
        private const val KEY_LAST_NAME = "lastName"
        private const val KEY_EMAIL = "email"
        private const val KEY_PHONE = "phone"
        private const val KEY_SAVED_ANSWERS = "savedAnswers"
        private const val KEY_BIOMETRICS_AUTHENTICATED_AT = "biometricsAuthenticatedAt"
        private const val KEY_HEARTBEAT_HASH = "heartbeatHash"
        private const val KEY_LAST_SYNCED_AT = "lastSyncedAt"
        private const val KEY_LAST_STATUS = "lastStatus"
        private const val KEY_ASKING_PERMISSION = "askingPermission"
        private const val KEY_IN_GEOFENCE = "inGeofence"
        private const val KEY_GEOFENCE_LIST = "geofenceList"
        private const val KEY_ACCEPTED_TRACKING_PERMISSION = "acceptedTrackingPermission"
    }
}
