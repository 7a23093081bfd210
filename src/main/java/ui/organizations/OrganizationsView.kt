/*
 * Contract the presenter uses to show either the organization list or an empty state.
 */
package ui.organizations

import base.BaseView
import com.lanvinor.virtualbadge.data.badgeapplication.Organization

interface OrganizationsView : BaseView<OrganizationsPresenter> {
    fun showEmptyState()
    fun showOrganizations(organizations:List<Organization>)
}
