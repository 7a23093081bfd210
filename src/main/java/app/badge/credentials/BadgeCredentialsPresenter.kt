/*
 * The getters feed the fragment's header, and onViewAttached and onDetach bracket the view's
 * subscriptions. The implementation shown needs setBadgeData before onViewAttached, and it clears
 * any entered credentials inside setBadgeData.
 */
package app.badge.credentials

import base.BasePresenter
import com.lanvinor.virtualbadge.data.badgeapplication.BadgeType
import com.lanvinor.virtualbadge.data.badgeapplication.Organization
import java.io.File

/** The credentials step's presenter: the header's data, the view's lifecycle and the submit. */
interface BadgeCredentialsPresenter : BasePresenter {
    fun getOrganizationName(): String
    fun getBadgeTypeName(): String
    fun getBadgePhotoFile(): File?
    fun requiresCredentials(): Boolean
    fun onViewAttached()
    fun onDetach()
    fun onCredentialsChanged()
    fun submitCredentials()
    fun setBadgeData(organization: Organization, badgeType: BadgeType, badgePhotoFile: File)
    fun setBadgePhotoFile(file: File?)
}
