/*
 * Presenter for the organization grid. It keeps a list that is set from outside and passes taps on
 * to the BadgeApplicationView controller. It registers itself with its view as soon as it is
 * created.
 */
package ui.organizations

import app.badgeapplication.view.BadgeApplicationView
import com.lanvinor.virtualbadge.data.badgeapplication.Organization

class OrganizationsPresenterImpl (private val organizationsView: OrganizationsView, private val controller: BadgeApplicationView): OrganizationsPresenter {
    /**
     * Starts empty, so a resume before setOrganizations shows the empty state.
     */
    private var organizations:List<Organization> = emptyList()

    init {
        // Registers with the view during construction, so the view can call back at once.
        organizationsView.setPresenter(this)
    }

    override fun onStart() {

    }

    override fun onResume() {
        // The empty state is only a snackbar, and the adapter keeps whatever it showed before.
        if(organizations.isEmpty())
            organizationsView.showEmptyState()
        else organizationsView.showOrganizations(organizations)
    }

    override fun onEnterCodeClicked() {
        controller.showCodeEntry()
    }

    override fun onOrganizationSelected(organization: Organization) {
        controller.showOrganization(organization)
    }

    /**
     * Only stores the list. The view sees it on the next onResume.
     */
    fun setOrganizations(organizations: List<Organization>) {
        this.organizations = organizations
    }
}
