package app.badgeapplication.view

import com.lanvinor.virtualbadge.data.badgeapplication.BadgeType
import com.lanvinor.virtualbadge.data.badgeapplication.Organization
import com.lanvinor.virtualbadge.data.badgeapplication.UserCredential
import java.io.File

/** The badge application host, which the steps' presenters move forward: code entry, organization, badge type, photo, submit. */
interface BadgeApplicationView {
    /** Opens the organization-code step. */
    fun showCodeEntry()
    fun showOrganization(organization: Organization)
    fun showBadgeType(badgeType: BadgeType)
    fun showBadgeImage(photoFile: File)
    fun submitApplication(badgeType: BadgeType, userCredentials: List<UserCredential>)
    fun signOut()
}
