/*
 * Walks BadgeApplicationActivity through its steps, organization or code, badge type, photo and
 * credentials, against the fake server store, and checks the records the store holds after submit.
 * The screen is opened either through HomeActivity for a user with no badge or directly by ann()
 * with a cancellable flag; either way its ActivityController is kept in a field so tests can
 * pause, stop, recreate or destroy it mid-flow. The grid helpers lay each RecyclerView out at a
 * fixed size and find rows by their shown name. Failure paths include a wrong code, a denied
 * camera, a stopped server, and a badge type or credential the server withdraws between steps.
 */
package com.lanvinor.virtualbadge.ui.badgeapplication

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.content.pm.PackageManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.auth.ui.VerificationFragment
import app.badge.credentials.BadgeCredentialsFragment
import badgetypes.BadgeTypesFragment
import com.google.android.material.R as MaterialR
import com.lanvinor.virtualbadge.R
import com.lanvinor.virtualbadge.data.CurrentUser
import com.lanvinor.virtualbadge.ui.authentication.AuthenticationActivity
import com.lanvinor.virtualbadge.ui.home.HomeActivity
import badgephoto.BadgePhotoFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import server.jsonOf
import server.str
import ui.organizations.OrganizationsFragment
import testing.AppTest

@RunWith(RobolectricTestRunner::class)
class BadgeApplicationTest : AppTest() {
    /**
     * Every settle() in this class, the helpers' calls included, goes through settleWithClock.
     */
    override fun settle() = settleWithClock()

    /** The screen's life, for pausing, recreating or leaving it. */
    private lateinit var controller: ActivityController<BadgeApplicationActivity>

    /** Eve has just registered: she holds no badge, so Home sends her to apply. */
    private fun newUser(): BadgeApplicationActivity {
        // The user record goes into the server store, and the session is signed in as that user
        // with 0 as the last field, where ann() passes 1.
        server.store.users += jsonOf("id" to "u-eve", "first_name" to "Eve", "last_name" to "Hart", "email" to "eve@example.com",
                "phone" to "5550103", "token" to "token-eve")
        session.currentUser = CurrentUser("u-eve", "token-eve", "Eve", "Hart", "eve@example.com", "5550103", 0)
        // Home is set up only to capture the activity it starts, then torn down so that only the
        // application screen stays alive.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val opened = shadowOf(home.get()).nextStartedActivity
        home.pause().stop().destroy()
        controller = Robolectric.buildActivity(BadgeApplicationActivity::class.java, opened).setup()
        return controller.get().also { settle() }
    }

    /** Ann applies for another badge, from a notification: she may leave the first step. */
    private fun ann(cancellable: Boolean = true): BadgeApplicationActivity {
        session.currentUser = CurrentUser("u-ann", "token-ann", "Ann", "Lee", "ann@example.com", "5550100", 1)
        // cancellable decides whether back on the first step leaves the screen, as the back test
        // checks.
        controller = Robolectric.buildActivity(BadgeApplicationActivity::class.java, BadgeApplicationActivity.createIntent(app, cancellable)).setup()
        return controller.get().also { settle() }
    }

    /**
     * The fragment in the content container is the current step; it is null before any fragment is
     * added.
     */
    private fun BadgeApplicationActivity.step() = supportFragmentManager.findFragmentById(R.id.badge_application_fragment_content)

    private fun BadgeApplicationActivity.subtitle() = findViewById<Toolbar>(R.id.toolbar).subtitle?.toString()

    /**
     * Laid out at 1080 by 3000 so the grid binds its children; every child is returned, including
     * any that is not a named tile.
     */
    private fun BadgeApplicationActivity.grid(id: Int): List<View> = findViewById<RecyclerView>(id).run {
        measure(0, 0)
        layout(0, 0, 1080, 3000)
        (0 until childCount).map { getChildAt(it) }
    }

    private fun View.name() = findViewById<TextView>(R.id.text_name_row_1).text.toString()

    /**
     * single() fails the test if the name matches no tile or more than one.
     */
    private fun BadgeApplicationActivity.pick(gridId: Int, name: String) = click(grid(gridId).single { it.name() == name })

    /**
     * The cast fails the test if the newest dialog is not an AlertDialog.
     */
    private fun alert() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Takes the badge photo with the camera and uses it. */
    private fun BadgeApplicationActivity.takePhoto() {
        // The first press takes the picture: the button then reads Retake and Use becomes enabled,
        // and pressing Use moves on to the credentials step.
        click(findViewById(R.id.takePhotoButton))
        assertEquals("Retake", findViewById<Button>(R.id.takePhotoButton).text.toString())
        assertTrue(findViewById<Button>(R.id.usePhotoButton).isEnabled)
        click(findViewById(R.id.usePhotoButton))
    }

    /** The credential rows by name. */
    private fun BadgeApplicationActivity.credentials(): Map<String, View> =
            grid(R.id.recycler_credentials).filter { it.findViewById<TextView>(R.id.credentialName) != null }
                    .associateBy { it.findViewById<TextView>(R.id.credentialName).text.toString() }

    /**
     * The submit button sits in one of the grid's children; firstNotNullOf throws if none of them
     * holds it.
     */
    private fun BadgeApplicationActivity.submit() = grid(R.id.recycler_credentials).firstNotNullOf { it.findViewById<Button>(R.id.submitCredentialsButton) }

    /** The gallery hands back a picture through the image chooser. */
    private fun BadgeApplicationActivity.addPhoto(credential: String) {
        // imageApps() runs before the click that opens the chooser, and pickFromChooser then
        // answers it with id.png.
        imageApps()
        click(credentials().getValue(credential).findViewById(R.id.addPhotos))
        pickFromChooser("id.png")
    }

    @Test
    fun newUserEntersACodeAndAppliesWithAPhotoAndCredentials() {
        shadowOf(app).grantPermissions(CAMERA, READ_EXTERNAL_STORAGE)
        val apply = newUser()
        assertTrue(apply.step() is OrganizationsFragment)
        assertEquals("Which organization are you applying to?", apply.subtitle())
        // For this user the list has no organizations: a snackbar says so and only the Enter Code
        // tile is offered.
        assertEquals(app.getString(R.string.badge_application_organizations_no_organizations_found),
                apply.findViewById<TextView>(MaterialR.id.snackbar_text).text.toString())
        assertEquals(listOf("Enter Code"), apply.grid(R.id.recycler_organizations).map { it.name() })

        apply.pick(R.id.recycler_organizations, "Enter Code")
        // the user reads the code in another app and comes back
        controller.pause().stop().restart().start().resume()
        // After the pause, stop and restart round trip, the code-entry step must still be the one
        // shown.
        settle()
        assertTrue(apply.step() is VerificationFragment)
        // The code is typed in lower case and leads to the organization's badge types.
        apply.findViewById<EditText>(R.id.codeInput).setText("harbor")
        click(apply.findViewById(R.id.submitButton))
        assertTrue(apply.step() is BadgeTypesFragment)
        assertEquals(listOf("Site worker", "Contractor"), apply.grid(R.id.recycler_badge_types).map { it.name() })

        apply.pick(R.id.recycler_badge_types, "Site worker")
        assertTrue(apply.step() is BadgePhotoFragment)
        apply.takePhoto()
        assertTrue(apply.step() is BadgeCredentialsFragment)
        // Submit stays disabled until the required licence number is typed; the photo ID is
        // optional and is added afterwards.
        assertFalse(apply.submit().isEnabled)
        apply.credentials().getValue("Safety licence number").findViewById<EditText>(R.id.credentialTextInput).setText("SL-4471")
        settle()
        assertTrue(apply.submit().isEnabled)
        apply.addPhoto("Photo ID (optional)")

        // the user leaves the app for a moment while it sends
        apply.submit().performClick()
        // The screen is paused and resumed while the submit is in flight, and settleUntil waits
        // until it finishes.
        controller.pause().resume()
        settleUntil { apply.isFinishing }

        // On the server the new badge is pending, its photo bytes are stored, the licence text is
        // saved, and the photo ID's one attachment id points at stored bytes.
        val badge = server.store.badges.single { it.str("user_id") == "u-eve" }
        assertEquals("pending", badge.str("status"))
        assertTrue(server.store.badgePhotos.getValue(badge.str("id")!!).isNotEmpty())
        val credentials = server.store.userCredentials.values.filter { it.str("user_id") == "u-eve" }
        assertEquals("SL-4471", credentials.single { it.str("credential_id") == "cr-license" }.str("text"))
        val attachment = credentials.single { it.str("credential_id") == "cr-id" }.getAsJsonArray("attachment_ids").single().asString
        assertTrue(server.store.attachments.getValue(attachment).isNotEmpty())
        // Locally the session now points at the new badge and counts one badge for the user.
        assertEquals(badge.str("id"), session.currentBadgeId)
        assertEquals(1, session.currentUser!!.badgeCount)
        assertTrue(apply.isFinishing)
    }

    @Test
    fun wrongCodeShowsTheErrorAndHelpReturnsToTheGrid() {
        val apply = ann()
        // A user who already holds a badge sees the organization next to the Enter Code tile.
        assertEquals(listOf("Enter Code", "Harbor Works"), apply.grid(R.id.recycler_organizations).map { it.name() })
        apply.pick(R.id.recycler_organizations, "Enter Code")
        apply.findViewById<EditText>(R.id.codeInput).setText("NOPE")
        click(apply.findViewById(R.id.submitButton))

        // An unknown code is reported as the EditText's error, and help goes back to the grid.
        assertEquals("That code does not match any organization.", apply.findViewById<EditText>(R.id.codeInput).error.toString())
        click(apply.findViewById(R.id.helpButton))
        assertTrue(apply.step() is OrganizationsFragment)
    }

    @Test
    fun leavingWhileTheCodeIsCheckedEndsTheCheck() {
        val apply = ann()
        apply.pick(R.id.recycler_organizations, "Enter Code")
        apply.findViewById<EditText>(R.id.codeInput).setText("harbor")
        // uncaught collects throwables raised during the block; the test passes only if none were.
        val crashes = uncaught {
            apply.findViewById<Button>(R.id.submitButton).performClick()
            Thread.sleep(800) // the answer is mostly in the main thread's queue by the time the user leaves
            // The screen is destroyed before settle() delivers the queued answer, so that answer
            // reaches a screen that is gone.
            controller.pause().stop().destroy()
            settle()
        }

        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun turningTheScreenBeforeTheOrganizationsLoadKeepsTheApplication() {
        // With the server stopped the first organization load fails; the screen is recreated once
        // the server is back.
        server.stop()
        ann()
        server.start()
        controller.recreate()
        settle()

        // The recreated screen is still on the organization step and, having loaded again, shows
        // both tiles.
        assertTrue(controller.get().step() is OrganizationsFragment)
        assertEquals(listOf("Enter Code", "Harbor Works"), controller.get().grid(R.id.recycler_organizations).map { it.name() })
    }

    @Test
    fun backWalksTheStepsBackAndLeavesOnlyWhenCancellable() {
        val apply = ann()
        // Picking an organization moves to the badge type step, whose subtitle is checked.
        apply.pick(R.id.recycler_organizations, "Harbor Works")
        assertEquals("What type of badge do you need?", apply.subtitle())
        apply.onBackPressed()
        settle()
        assertTrue(apply.step() is OrganizationsFragment)
        // A second back on the first step finishes the cancellable screen.
        apply.onBackPressed()
        assertTrue(apply.isFinishing)

        // Opened with cancellable false, back on the first step leaves the screen open on the
        // organization step.
        val required = ann(cancellable = false)
        required.onBackPressed()
        settle()
        assertFalse(required.isFinishing)
        assertTrue(required.step() is OrganizationsFragment)
    }

    @Test
    fun pricedAndAutoCheckinTypesAskFirst() {
        // A Driver type is added with an empty price and auto_checkin true, so picking it reaches
        // the location dialog without a price one.
        server.store.organizations.single().getAsJsonArray("badge_types").add(jsonOf("id" to "bt-driver", "name" to "Driver", "logo_url" to "",
                "price" to "", "auto_checkin" to true, "biometrics" to false, "credentials" to emptyList<Any>()))
        val apply = ann()
        apply.pick(R.id.recycler_organizations, "Harbor Works")

        apply.pick(R.id.recycler_badge_types, "Contractor")
        // Contractor has a price, so picking it shows a dialog whose message contains 25.00; its
        // negative button stays on the type list and its positive one moves on to the photo.
        assertTrue(alert().findViewById<TextView>(android.R.id.message)!!.text.contains("25.00"))
        click(alert().getButton(AlertDialog.BUTTON_NEGATIVE))
        assertTrue(apply.step() is BadgeTypesFragment)
        apply.pick(R.id.recycler_badge_types, "Contractor")
        click(alert().getButton(AlertDialog.BUTTON_POSITIVE))
        assertTrue(apply.step() is BadgePhotoFragment)

        apply.onBackPressed()
        settle()
        // Driver shows the GPS required dialog instead, and confirming it also goes to the photo
        // step.
        apply.pick(R.id.recycler_badge_types, "Driver")
        assertEquals(app.getString(R.string.gps_required_dialog_title), alert().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        click(alert().getButton(AlertDialog.BUTTON_POSITIVE))
        assertTrue(apply.step() is BadgePhotoFragment)
    }

    @Test
    fun deniedCameraOffersRetryOrSignOut() {
        val apply = ann()
        apply.pick(R.id.recycler_organizations, "Harbor Works")
        apply.pick(R.id.recycler_badge_types, "Site worker")
        // Camera is not granted in this test, so reaching the photo step asks for the camera
        // alone.
        val asked = shadowOf(apply).lastRequestedPermission
        assertEquals(listOf(CAMERA), asked.requestedPermissions.toList())

        val photo = apply.step()!!
        photo.onRequestPermissionsResult(100, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        settle()
        // The explanation dialog appears, and its negative button signs the user out and starts
        // AuthenticationActivity.
        assertEquals(app.getString(R.string.badge_photo_camera_permission_explanation), alert().findViewById<TextView>(android.R.id.message)!!.text.toString())
        click(alert().getButton(AlertDialog.BUTTON_NEGATIVE))

        assertEquals(AuthenticationActivity::class.java.name, shadowOf(apply).nextStartedActivity.component!!.className)
        assertFalse(session.isSignedIn)
    }

    @Test
    fun stillValidCredentialCanStayOrBeReplacedAndAFailedSubmitIsRetried() {
        // An approved, unexpired licence is already on file for the user, with no attachments.
        server.store.userCredentials["uc-1"] = jsonOf("id" to "uc-1", "user_id" to "u-ann", "credential_id" to "cr-license", "text" to "SL-1000",
                "approved" to true, "rejected" to false, "expired" to false).apply { add("attachment_ids", com.google.gson.JsonArray()) }
        shadowOf(app).grantPermissions(CAMERA)
        val apply = ann()
        apply.pick(R.id.recycler_organizations, "Harbor Works")
        apply.pick(R.id.recycler_badge_types, "Site worker")
        click(apply.findViewById(R.id.takePhotoButton))
        // Pressing take a second time discards the picture: the label returns to Take photo and
        // Use is disabled again.
        click(apply.findViewById(R.id.takePhotoButton))
        assertEquals("Take photo", apply.findViewById<Button>(R.id.takePhotoButton).text.toString())
        assertFalse(apply.findViewById<Button>(R.id.usePhotoButton).isEnabled)
        apply.takePhoto()
        val licence = apply.credentials().getValue("Safety licence number")
        assertEquals(app.getString(R.string.badge_application_existing_credential_still_valid), licence.findViewById<TextView>(R.id.existingCredentialMessage).text.toString())
        // The approved licence counts as given, so submit is enabled without typing anything.
        assertTrue(apply.submit().isEnabled)
        click(licence.findViewById(R.id.replaceExistingCredential))
        assertTrue(apply.credentials().getValue("Safety licence number").findViewById<View>(R.id.credentialTextInput).isShown)
        apply.credentials().getValue("Safety licence number").findViewById<EditText>(R.id.credentialTextInput).setText("SL-2000")
        settle()
        // Cancelling the replacement brings the existing credential back and drops the typed
        // SL-2000, so no new credential record appears later.
        click(apply.credentials().getValue("Safety licence number").findViewById(R.id.cancelReplaceUserCredentialButton))
        assertTrue(apply.credentials().getValue("Safety licence number").findViewById<View>(R.id.existingUserCredentialLayout).isShown)
        // meanwhile the organization withdraws the badge type
        val types = server.store.organizations.single().getAsJsonArray("badge_types")
        // The first badge type is removed from the organization and put back only after the failed
        // submit.
        val worker = types.remove(0)

        click(apply.submit())

        // The server rejects the withdrawn type and the snackbar shows its message; the user still
        // holds only the one badge they had before.
        assertEquals("is not valid", apply.findViewById<TextView>(MaterialR.id.snackbar_text).text.toString())
        assertEquals(1, server.store.badges.count { it.str("user_id") == "u-ann" })
        types.add(worker)
        // The snackbar's action retries; this time a pending badge is made, and the user's
        // credentials are still only uc-1.
        click(apply.findViewById(MaterialR.id.snackbar_action))
        assertEquals("pending", server.store.badges.last().str("status"))
        assertEquals(setOf("uc-1"), server.store.userCredentials.keys)
        assertTrue(apply.isFinishing)
    }

    @Test
    fun aCredentialRefusedOrANetworkFailureAfterTheBadgeIsMadeIsRetriedOnThatBadge() {
        shadowOf(app).grantPermissions(CAMERA)
        val apply = ann()
        apply.pick(R.id.recycler_organizations, "Harbor Works")
        apply.pick(R.id.recycler_badge_types, "Site worker")
        apply.takePhoto()
        apply.credentials().getValue("Safety licence number").findViewById<EditText>(R.id.credentialTextInput).setText("SL-4471")
        settle()
        // meanwhile the organization stops asking for the licence
        val asked = server.store.badgeType("bt-worker")!!.second.getAsJsonArray("credentials")
        val licence = asked.single { it.asJsonObject.str("id") == "cr-license" }.also { asked.remove(it) }

        click(apply.submit())
        assertEquals("is not asked for by this badge", apply.findViewById<TextView>(MaterialR.id.snackbar_text).text.toString())
        asked.add(licence)
        server.stop()
        click(apply.findViewById(MaterialR.id.snackbar_action))
        // A stopped server gives the network error snackbar, and no dialog is left showing.
        assertEquals(app.getString(R.string.error_network), apply.findViewById<TextView>(MaterialR.id.snackbar_text).text.toString())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        server.start()
        click(apply.findViewById(MaterialR.id.snackbar_action))

        // After the last retry the user has two badges, the one held before and one new, so the
        // retries added no further badge; exactly one credential carries SL-4471.
        assertTrue(apply.isFinishing)
        assertEquals(2, server.store.badges.count { it.str("user_id") == "u-ann" })
        assertEquals("SL-4471", server.store.userCredentials.values.single { it.str("user_id") == "u-ann" }.str("text"))
    }
}
