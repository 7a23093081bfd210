/*
 * Drives the account screens through Robolectric against the test server. It covers editing
 * account information from Home's drawer, the credentials screen reached from the badge, adding
 * images under camera permissions, and the network status screen. The helpers build on each other:
 * home() builds HomeActivity and picks the first badge, then accountInfo() and credentials() open
 * their screens from it. rows() lays out the credential list so its row views exist and can be
 * looked up by the credential name shown. Each test clicks through the UI and then checks the
 * server's store, the session and the screen.
 */
package com.lanvinor.virtualbadge.ui

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import app.badge.support.ImageUtils
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.navigation.NavigationView
import com.google.gson.JsonArray
import com.lanvinor.virtualbadge.R
import com.lanvinor.virtualbadge.data.CurrentUser
import com.lanvinor.virtualbadge.data.FormSubmission
import com.lanvinor.virtualbadge.data.SelfCheckin
import com.lanvinor.virtualbadge.data.repositories.FormSubmissionRepository
import com.lanvinor.virtualbadge.data.repositories.SelfCheckinRepository
import com.lanvinor.virtualbadge.ui.accountinformation.AccountInfoActivity
import com.lanvinor.virtualbadge.ui.home.HomeActivity
import com.lanvinor.virtualbadge.ui.networkstatus.NetworkStatusActivity
import com.lanvinor.virtualbadge.ui.usercredentials.UserCredentialActivity
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.jsonOf
import server.str
import testing.AppTest

@RunWith(RobolectricTestRunner::class)
class AccountScreensTest : AppTest() {
    /**
     * JUnit creates a new instance for each test, so every test starts signed in with this user.
     */
    init {
        session.currentUser = CurrentUser("u-ann", "token-ann", "Ann", "Lee", "ann@example.com", "5550100", 1)
    }

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Presses the positive button of the most recently shown dialog, which must be a
     * MaterialDialog.
     */
    private fun confirm() = click((ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE))

    /** Home with Ann's badge picked from the badge grid, which loads it from the server. */
    private fun home(): HomeActivity {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Settling first lets the badge grid load from the server, so row 0 exists before it is
        // clicked.
        settle()
        click(home.row(R.id.change_badge_recycler, 0))
        return home
    }

    /**
     * Depth-first search of the view tree; returns the first NavigationView found, or null if
     * there is none.
     */
    private fun navigation(view: View): NavigationView? = when (view) {
        is NavigationView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { navigation(view.getChildAt(it)) }
        else -> null
    }

    private fun accountInfo(): Pair<HomeActivity, AccountInfoActivity> {
        val home = home()
        // The menu item starts AccountInfoActivity for a result, and the captured intent builds
        // the real activity so it sees the same extras.
        navigation(home.window.decorView)!!.menu.performIdentifierAction(R.id.nav_account_information, 0)
        val started = shadowOf(home).nextStartedActivityForResult
        assertEquals(AccountInfoActivity.requestCode, started.requestCode)
        // Home is returned as well, so the test can deliver the result back to it.
        return home to Robolectric.buildActivity(AccountInfoActivity::class.java, started.intent).setup().get()
    }

    @Test
    fun accountInformationIsSavedAndHomeShowsIt() {
        val (home, account) = accountInfo()
        assertEquals("ann@example.com", account.text(R.id.emailInput))
        account.type(R.id.lastNameInput, "Lee-Park")
        // The save goes to the server first; on success the session user gets the new name, the
        // token stays, the result is RESULT_OK and the screen finishes.
        click(account.findViewById(R.id.saveButton))

        assertEquals("Lee-Park", server.store.user("u-ann").str("last_name"))
        assertEquals("Lee-Park", session.currentUser!!.lastName)
        assertEquals("token-ann", session.authenticationToken)
        assertEquals(Activity.RESULT_OK, shadowOf(account).resultCode)
        assertTrue(account.isFinishing)

        // Robolectric does not hand the result back to Home by itself, so it is delivered here by
        // hand, after which Home shows the updated user.
        shadowOf(home).receiveResult(AccountInfoActivity.createIntent(home), Activity.RESULT_OK, null)
        settle()
        assertEquals("Lee-Park", home.text(R.id.text_user_last_name))
    }

    @Test
    fun accountSaveErrorShowsTheServersMessage() {
        val (_, account) = accountInfo()
        // This address belongs to another account on the server, so the save is refused.
        account.type(R.id.emailInput, "bob@example.com")
        click(account.findViewById(R.id.saveButton))

        assertEquals("That e-mail address belongs to another account.", ShadowToast.getTextOfLatestToast())
        assertFalse(account.isFinishing)
        // On failure the screen stays open and the session keeps the old address.
        assertEquals("ann@example.com", session.currentUser!!.email)
    }

    /** The credentials screen, opened from the badge's credentials label; its rows by credential name. */
    private fun credentials(): Pair<UserCredentialActivity, Map<String, View>> {
        val home = home()
        click(home.findViewById(R.id.text_label_credentials))
        val screen = Robolectric.buildActivity(UserCredentialActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        settle()
        return screen to rows(screen)
    }

    private fun rows(screen: UserCredentialActivity): Map<String, View> {
        val recycler = screen.findViewById<RecyclerView>(R.id.credentialRecycler)
        // The list has no real window here, so it is measured and laid out by hand; a 1080 by 4000
        // px area is tall enough for the rows of these tests to all get views.
        recycler.measure(0, 0)
        recycler.layout(0, 0, 1080, 4000)
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
                .associateBy { it.findViewById<TextView>(R.id.userCredentialName).text.toString() }
    }

    @Test
    fun ownCredentialsShowTheirMarksExpiryAndDescription() {
        // An approved, unexpired credential with an expiry date, stored before the screen loads
        // it.
        server.store.userCredentials["uc-1"] = jsonOf("id" to "uc-1", "user_id" to "u-ann", "credential_id" to "cr-license",
                "text" to "SL-4471", "approved" to true, "rejected" to false, "expired" to false, "expires" to true,
                "expiration_date" to "2027-03-01T12:00:00.000Z").apply { add("attachment_ids", JsonArray()) }

        val (_, rows) = credentials()

        val licence = rows.getValue("Safety licence number")
        assertTrue(licence.findViewById<View>(R.id.userCredentialApproved).isShown)
        assertFalse(licence.findViewById<View>(R.id.userCredentialRejected).isShown)
        assertEquals("March 1, 2027", licence.findViewById<TextView>(R.id.userCredentialExpiration).text.toString())
        assertEquals("The number on your safety licence", licence.findViewById<TextView>(R.id.userCredentialDescription).text.toString())
        // A credential the user already holds has no upload button, while the optional photo ID
        // the user lacks still offers one.
        assertFalse(licence.findViewById<View>(R.id.uploadUserCredentialButton).isShown)
        assertTrue(rows.getValue("Photo ID (optional)").findViewById<View>(R.id.uploadUserCredentialButton).isShown)
    }

    /** Adds an image as the gallery hands it back through the chooser. */
    private fun pickImage(screen: UserCredentialActivity, row: View) {
        click(row.findViewById(R.id.addCredentialImageButton))
        screen.pickFromChooser("picked.png")
    }

    @Test
    fun textThenImageCredentialsAreUploadedTheImageWithItsImagesAndNoText() {
        imageApps()
        shadowOf(app).grantPermissions(CAMERA, READ_EXTERNAL_STORAGE)
        // Marks the badge type's first credential as optional on the server, so its row name gains
        // the " (optional)" suffix.
        server.store.badgeType("bt-worker")!!.second.getAsJsonArray("credentials")[0].asJsonObject.addProperty("optional", true)
        val (screen, rows) = credentials()
        click(rows.getValue("Safety licence number (optional)").findViewById(R.id.uploadUserCredentialButton))
        // rows(screen) is called again after each click, since the views found earlier may no
        // longer be the ones shown.
        rows(screen).getValue("Safety licence number (optional)").findViewById<EditText>(R.id.userCredentialText).setText("UNI-5531")
        click(rows(screen).getValue("Safety licence number (optional)").findViewById(R.id.submitUserCredentialButton))
        // A text credential is posted as soon as it is submitted.
        assertEquals("UNI-5531", server.store.userCredentials.values.single().str("text"))
        click(rows(screen).getValue("Photo ID (optional)").findViewById(R.id.uploadUserCredentialButton))
        pickImage(screen, rows(screen).getValue("Photo ID (optional)"))
        pickImage(screen, rows(screen).getValue("Photo ID (optional)"))
        val images = rows(screen).getValue("Photo ID (optional)").findViewById<ViewGroup>(R.id.userCredentialImages)
        assertEquals(2, images.childCount)
        // Clicking a picked image asks to remove it, and confirming leaves only one.
        click(images.getChildAt(1))
        confirm()
        assertEquals(1, images.childCount)

        click(rows(screen).getValue("Photo ID (optional)").findViewById(R.id.submitUserCredentialButton))

        // The image credential is sent with empty text and a single attachment id for the
        // remaining image.
        val sent = server.store.userCredentials.values.single { it.str("credential_id") == "cr-id" }
        assertEquals("", sent.str("text"))
        val attachment = sent.getAsJsonArray("attachment_ids").single().asString
        assertTrue(server.store.attachments.getValue(attachment).isNotEmpty())
        // After the upload the image's local file is deleted, and the row loses its upload button
        // because the credential is now held.
        assertFalse(ImageUtils.credentialImageFile(app, attachment).exists())
        assertFalse(rows(screen).getValue("Photo ID (optional)").findViewById<View>(R.id.uploadUserCredentialButton).isShown)
    }

    @Test
    fun deniedCameraOffersTheSettings() {
        imageApps()
        val (screen, rows) = credentials()
        click(rows.getValue("Photo ID (optional)").findViewById(R.id.uploadUserCredentialButton))
        // No permissions were granted, so adding an image first asks for them.
        click(rows(screen).getValue("Photo ID (optional)").findViewById(R.id.addCredentialImageButton))

        val asked = shadowOf(screen).lastRequestedPermission
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        // After both are denied, confirming the dialog that follows opens the app's settings page.
        confirm()

        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(screen).nextStartedActivity.action)
    }

    @Test
    fun credentialRefusedByTheServerShowsItsMessage() {
        val (screen, rows) = credentials()
        // meanwhile the organization no longer asks for a photo ID
        server.store.badgeType("bt-worker")!!.second.getAsJsonArray("credentials").remove(1)
        click(rows.getValue("Photo ID (optional)").findViewById(R.id.uploadUserCredentialButton))
        imageApps()
        shadowOf(app).grantPermissions(CAMERA, READ_EXTERNAL_STORAGE)
        pickImage(screen, rows(screen).getValue("Photo ID (optional)"))

        click(rows(screen).getValue("Photo ID (optional)").findViewById(R.id.submitUserCredentialButton))

        assertEquals("is not asked for by this badge", ShadowToast.getTextOfLatestToast())
        assertTrue(server.store.userCredentials.isEmpty())
        // On refusal the server's message is shown, nothing is stored, and the submit button stays
        // so the user can retry.
        assertTrue(rows(screen).getValue("Photo ID (optional)").findViewById<View>(R.id.submitUserCredentialButton).isShown)
    }

    @Test
    fun imageCredentialWhosePhotoIsMissingIsNotTakenAsSent() {
        imageApps()
        shadowOf(app).grantPermissions(CAMERA, READ_EXTERNAL_STORAGE)
        val (screen, rows) = credentials()
        click(rows.getValue("Photo ID (optional)").findViewById(R.id.uploadUserCredentialButton))
        click(rows(screen).getValue("Photo ID (optional)").findViewById(R.id.addCredentialImageButton))
        // the camera app reports a photo taken but wrote none
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        settle()

        // With no photo file written, submitting finds nothing to upload, so it reports failure
        // and the row stays unsent.
        click(rows(screen).getValue("Photo ID (optional)").findViewById(R.id.submitUserCredentialButton))

        assertEquals("Uploading failed.", ShadowToast.getTextOfLatestToast())
        assertTrue(rows(screen).getValue("Photo ID (optional)").findViewById<View>(R.id.submitUserCredentialButton).isShown)
    }

    @Test
    fun networkStatusShowsTheSyncAndThePendingWork() {
        val configuration = Configuration.Builder().build()
        // The sync button enqueues work, so this test installs its own WorkManager delegate and
        // removes it again before the sign-out check.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, configuration, WorkManagerTaskExecutor(configuration.taskExecutor), true))
        session.lastStatus = "heartbeat_status_green"
        // A fixed sync time keeps the "last synced" label text predictable.
        session.lastSyncedAt = DateTime(2026, 12, 16, 15, 5).millis
        // One pending submission with one image answer and one pending check-in produce the three
        // counts of "1".
        FormSubmissionRepository.getInstance(app).saveFormSubmission(FormSubmission("sub-1", "f-safety", "b-ann", null).apply {
            addImagesAnswer("q-photo", listOf("img-1"))
        })
        SelfCheckinRepository.getInstance(app).saveSelfCheckin(SelfCheckin("c-1", "b-ann", "s-gate", "Main gate", false, DateTime(), null), "b-ann")

        val screen = Robolectric.buildActivity(NetworkStatusActivity::class.java).setup().get()
        settle()
        assertEquals("Good", screen.text(R.id.network_status_text_status))
        assertEquals(app.getColor(R.color.indicatorGreen), screen.findViewById<TextView>(R.id.network_status_text_status).currentTextColor)
        assertEquals("Last synced at 3:05PM on Dec 16, 2026", screen.text(R.id.network_status_text_last_synced))
        assertEquals(listOf("1", "1", "1"), listOf(R.id.network_status_text_pending_forms_count,
                R.id.network_status_text_pending_images_count, R.id.network_status_text_pending_self_checkins_count).map { screen.text(it) })

        click(screen.findViewById(R.id.network_status_button_sync))
        // Pressing sync enqueues a single heartbeat under its unique name.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("VB/Heartbeat").get().size)
        // A heartbeat broadcast with a yellow status switches the label to "Fair".
        app.sendBroadcast(Intent("heartbeat").putExtra("com.lanvinor.virtualbadge.extras.heartbeat.status", "heartbeat_status_yellow"))
        settle()
        assertEquals("Fair", screen.text(R.id.network_status_text_status))
        // Only the app's own broadcasts arrive, and one without extras leaves the status as it was
        assertTrue(shadowOf(app).registeredReceivers.single { it.intentFilter.hasAction("heartbeat") }.flags and Context.RECEIVER_NOT_EXPORTED != 0)
        app.sendBroadcast(Intent("heartbeat"))
        settle()
        assertEquals("Fair", screen.text(R.id.network_status_text_status))
        WorkManagerImpl.setDelegate(null)

        session.signOut()
        // Opened with no signed-in user, the screen finishes at once.
        assertTrue(Robolectric.buildActivity(NetworkStatusActivity::class.java).setup().get().isFinishing)
    }
}
