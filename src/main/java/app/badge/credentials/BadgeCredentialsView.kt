package app.badge.credentials

import base.BaseView
import com.lanvinor.virtualbadge.data.badgeapplication.BadgeType
import com.lanvinor.virtualbadge.data.badgeapplication.Credential
import com.lanvinor.virtualbadge.data.badgeapplication.UserCredential
import io.reactivex.Observable

/** The credentials step of the badge application, as its presenter drives it. */
interface BadgeCredentialsView : BaseView<BadgeCredentialsPresenter> {
    fun setSubmitEnabled(enabled: Boolean)
    fun setBadgeType(badgeType: BadgeType)
    /** Emits a credential whose "add photos" was tapped. */
    fun observeCredentials(): Observable<Credential>
    fun pickCredentialImage(credentialImage: CredentialImage)
    /** Emits each image once it is stored in its file. */
    fun observeCredentialImages(): Observable<CredentialImage>
    fun addCredentialImage(credentialImage: CredentialImage)
    fun getUserCredentials(): List<UserCredential>
    fun clearCredentials()
}
