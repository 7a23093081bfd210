package ui.organizations

import app.base.BasePresenter
import com.lanvinor.virtualbadge.data.badgeapplication.Organization

/**
 * Taps on the organizations screen, forwarded by the view.
 */
interface OrganizationsPresenter : BasePresenter {
    fun onEnterCodeClicked()
    fun onOrganizationSelected(organization: Organization)
}
