/*
 * Declares the session state contract without implementing it: sign-in identity, current site and
 * badge, geofences, tracking permissions, sync time, saved answers and biometric status.
 */
package com.lanvinor.virtualbadge.data

import java.util.ArrayList
import java.util.HashMap
import io.reactivex.Observable

interface SessionManager {
  fun signOut()
  var geofenceList: ArrayList<String>
  var inGeofence: String
  var lastSyncedAt: Long
  var askingPermission: Boolean
  var acceptedTrackingPermission: HashMap<String, Boolean>
  fun setAcceptedTrackingPermissionKeyValue(key: String, value: Boolean)
  fun clearGeofences()
  val isSignedIn: Boolean
  val currentSiteId: String?
  val currentSiteName: String?
  val currentSiteRequireConfirmation: Boolean?
  fun setCurrentSite(siteId: String?, siteName: String?, requireConfirmation: Boolean)
  val currentBadgeIdObservable: Observable<String>
  var currentBadgeId: String?
  fun incrementBadgeCount()
  val authenticationToken: String?
  val signInPhoneNumber: String?
  val signInEmail: String?
  var currentUser: CurrentUser?
  var lastStatus: String
  var heartbeatHash: String?
  fun getSavedAnswer(questionId: String): String?
  fun addSavedAnswer(questionId: String, value: String)
  var isBiometricAuthenticated: Boolean
  var biometricAuthenticatedAt: Long?
}
