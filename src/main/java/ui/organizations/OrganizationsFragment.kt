/*
 * Screen that shows the organization grid and passes taps to its presenter. The presenter attaches
 * itself through setPresenter. Until then, every call to it is silently skipped. On resume the
 * presenter calls back with either the list or an empty state. showOrganizations pushes the list
 * into the adapter and refreshes it.
 */
package ui.organizations

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import base.BaseFragment
import com.lanvinor.virtualbadge.R
import com.lanvinor.virtualbadge.data.badgeapplication.Organization
import com.google.android.material.snackbar.Snackbar
import kotlinx.android.synthetic.main.fragment_organizations.*
import kotlinx.android.synthetic.main.fragment_organizations.view.*

class OrganizationsFragment : BaseFragment(),OrganizationsView, OrganizationsAdapter.Listener {

    companion object Factory {
        fun create(): OrganizationsFragment {
            return OrganizationsFragment()
        }
    }

    // The fragment is the adapter's listener, so tile taps come back to the methods below.
    private val adapter = OrganizationsAdapter(this)
    // Stays null until the presenter's init calls setPresenter.
    private var presenter: OrganizationsPresenter? = null

    override fun onStart() {
        super.onStart()
        presenter?.onStart()
    }

    override fun onResume() {
        super.onResume()
        presenter?.onResume()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_organizations, container, false).apply {
            recycler_organizations.adapter = adapter
            // Two columns, so the code tile and the first organization share the top row.
            recycler_organizations.layoutManager = GridLayoutManager(requireContext(),2)
        }


    override fun onEnterCodeClicked() {
        presenter?.onEnterCodeClicked()
    }

    override fun showEmptyState() {
        // Anchored on the recycler, which must already be inflated. onResume runs after
        // onCreateView, so it is.
        Snackbar.make(recycler_organizations, R.string.badge_application_organizations_no_organizations_found, Snackbar.LENGTH_LONG).show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
    override fun setPresenter(presenter: OrganizationsPresenter) {
        this.presenter = presenter
    }

    override fun onOrganizationSelected(organization: Organization) {
        presenter?.onOrganizationSelected(organization)
    }

    override fun showOrganizations(organizations: List<Organization>) {
        adapter.setOrganizations(organizations)
        // Needed because setOrganizations only swaps the data and does not notify the adapter.
        adapter.notifyDataSetChanged()
    }
}
