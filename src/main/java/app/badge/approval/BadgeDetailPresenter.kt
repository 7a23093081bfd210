/*
 * Declares what the badge detail screen asks of its presenter: loading a badge, choosing an
 * expiry, approving, rejecting, deactivating and inspecting credentials.
 */
package app.badge.approval

import base.BasePresenter
import com.lanvinor.virtualbadge.data.Badge
import org.joda.time.DateTime

interface BadgeDetailPresenter : BasePresenter {
    fun showCredentials()
    fun requestExpiryDate()
    fun setExpiresAt(expiresAt: DateTime)
    fun approve()
    fun reject(rejectReason: String)
    fun deactivate()
    fun selectCredential(credential: Badge.Credential)
    fun loadBadge()
    fun dispose()
}
