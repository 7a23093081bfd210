/*
 * Credential screen contract: it supplies a stream of credential images and shows a badge,
 * possibly null, and an image.
 */
package app.badge

import app.badge.credentials.CredentialImage
import base.BaseView
import com.lanvinor.virtualbadge.data.Badge
import io.reactivex.Observable

interface UserCredentialView : BaseView<UserCredentialPresenter> {
    val credentialImage: Observable<CredentialImage>

    fun showBadge(badge: Badge?)

    fun showCredentialImage(credentialImage: CredentialImage)
}
