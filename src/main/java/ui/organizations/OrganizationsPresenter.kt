package ui.organizations

import base.BasePresenter
import com.lanvinor.virtualbadge.data.badgeapplication.Organization

/**
 * Taps on the organizations screen, forwarded by the view.
 */
interface OrganizationsPresenter : BasePresenter {
    fun onStart()
    fun onResume()
    fun onEnterCodeClicked()
    fun onOrganizationSelected(organization: Organization)
}
