/*
 * Shows a selectable list of forms and reports the user's choice back to its host. The host
 * context must implement FormSelectListener, checked in onAttach, and gets onFormSelected for a
 * tapped row or onCancel for the toolbar's navigation button. The listener is held only between
 * onAttach and onDetach, so callbacks outside that span are dropped.
 */
package app.assignment.details

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseFragment
import com.lanvinor.virtualbadge.R
import com.lanvinor.virtualbadge.data.Form
import com.lanvinor.virtualbadge.ui.forms.FormsAdapter

class FormSelectDialogFragment : BaseFragment() {
    /**
     * Created with the fragment, so setForms works before onCreateView; the adapter is attached to
     * the list when the view is built.
     */
    private val formsAdapter: FormsAdapter = FormsAdapter(this::notifyFormSelected)
    private var listener: FormSelectListener? = null

    fun setForms(forms: List<Form>) {
        formsAdapter.setForms(forms)
        formsAdapter.notifyDataSetChanged()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is FormSelectListener) {
            listener = context
        } else {
            // Failing at attach time surfaces a host that does not implement the listener
            // immediately, instead of silently dropping every callback.
            throw ClassCastException("$context must implement FormSelectListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_form_select_dialog, container, false)
        view.findViewById<Toolbar>(R.id.form_select_dialog_toolbar).setNavigationOnClickListener(this::notifyCancelled)
        view.findViewById<RecyclerView>(R.id.form_select_dialog_forms).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = formsAdapter
        }
        return view
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    private fun notifyFormSelected(form: Form) {
        listener?.onFormSelected(form)
    }

    /**
     * The View parameter is unused but needed to match the navigation click listener's signature.
     */
    private fun notifyCancelled(view: View) {
        listener?.onCancel()
    }

    companion object {
        fun newInstance(): FormSelectDialogFragment = FormSelectDialogFragment()
    }

    interface FormSelectListener {
        fun onFormSelected(form: Form)
        fun onCancel()
    }
}
