/*
 * Hosts the badge type grid. The presenter registers itself through setPresenter and pushes the
 * list through showBadgeTypes, which the adapter draws in two columns. A tap on a tile goes back
 * to the presenter's onBadgeTypeSelected.
 */
package badgetypes

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseFragment
import base.BaseView
import com.lanvinor.virtualbadge.R
import com.lanvinor.virtualbadge.data.badgeapplication.BadgeType

/** A grid of badge types, each with its logo and name. */
class BadgeTypesFragment : BaseFragment(), BaseView<BadgeTypesPresenter> {

    companion object {
        fun newInstance() = BadgeTypesFragment()
    }

    private var presenter: BadgeTypesPresenter? = null
    /**
     * The lambda reads presenter at tap time, so a tap before setPresenter does nothing.
     */
    private val adapter = BadgeTypesAdapter { presenter?.onBadgeTypeSelected(it) }

    /**
     * The adapter is a field of the fragment, so a re-created view gets the same adapter and the
     * list it already holds.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_badge_types, container, false).apply {
            val recycler = findViewById<RecyclerView>(R.id.recycler_badge_types)
            recycler.adapter = adapter
            recycler.layoutManager = GridLayoutManager(requireContext(), 2)
        }

    override fun setPresenter(presenter: BadgeTypesPresenter) {
        this.presenter = presenter
    }

    fun showBadgeTypes(badgeTypes: List<BadgeType>) {
        // Replaces the whole list; an empty list shows an empty grid.
        adapter.setBadgeTypes(badgeTypes)
    }
}
