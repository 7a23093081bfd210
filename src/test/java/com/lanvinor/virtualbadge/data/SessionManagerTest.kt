/*
 * Checks SharedPrefsSessionManager against the app's default shared preferences under Robolectric.
 * One test drives sign-in, badge and site choice, then sign-out, watching the badge-id observable
 * and PushService's registered user along the way. The other stores answers per question and reads
 * the raw "savedAnswers" JSON to confirm that a repeated question replaces its earlier answer
 * instead of adding a second one.
 */
package com.lanvinor.virtualbadge.data

import android.preference.PreferenceManager
import com.google.gson.JsonParser
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import push.PushService

@RunWith(RobolectricTestRunner::class)
class SessionManagerTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun storesTheSignedInUserAndBadgeAndSignOutClearsThem() {
        val session = SharedPrefsSessionManager(context)
        // Subscribed before any badge is set, so the assertValues check below, which demands
        // exactly one value, also proves that subscribing with no badge emits nothing.
        val badgeIds = session.currentBadgeIdObservable.test()

        session.currentUser = CurrentUser("u-1", "token-1", "Ann", "Lee", "ann@example.com", "5550100", 2)
        session.currentBadgeId = "badge-1"
        session.setCurrentSite("site-1", "Main gate", false)

        assertTrue(session.isSignedIn)
        assertEquals("token-1", session.authenticationToken)
        assertEquals("Ann Lee", session.currentUser!!.fullName)
        assertEquals(2, session.currentUser!!.badgeCount)
        // Setting currentUser also registers the user's id with PushService, and signOut below
        // resets it to null.
        assertEquals("u-1", PushService.registeredUserId)
        badgeIds.assertValues("badge-1")
        // another badge clears the site chosen for the previous one
        session.currentBadgeId = "badge-2"
        assertNull(session.currentSiteId)

        session.signOut()

        assertFalse(session.isSignedIn)
        assertNull(session.currentUser)
        assertNull(session.currentBadgeId)
        assertNull(PushService.registeredUserId)
        // kept to prefill the next sign-in
        assertEquals("ann@example.com", session.signInEmail)
    }

    @Test
    fun aQuestionKeepsOnlyItsNewestSavedAnswer() {
        val session = SharedPrefsSessionManager(context)
        session.addSavedAnswer("q-site", "Pier 7")
        session.addSavedAnswer("q-crane", "C-12")
        session.addSavedAnswer("q-site", "Pier 8")

        assertEquals("Pier 8", session.getSavedAnswer("q-site"))
        assertEquals("C-12", session.getSavedAnswer("q-crane"))
        // one stored answer a question
        val stored = PreferenceManager.getDefaultSharedPreferences(context).getString("savedAnswers", null)
        // Two entries rather than three, because the second "q-site" answer replaced the first one
        // in the stored array.
        assertEquals(2, JsonParser.parseString(stored).asJsonArray.size())
    }
}
