/*
 * Shows the verification-code screen and reports user actions to its host activity, which must
 * implement VerificationListener. The EULA controls depend on eulaRequired, so setEulaRequired has
 * to be called before onStart to take effect. Clicks are wired once in onCreateView. Later lookups
 * go through findViewCached, whose cache lives only as long as the fragment's view. The host also
 * drives the screen back through setSubmitEnabled and showError, for example enabling submit once
 * it learns the EULA was accepted.
 */
package app.auth.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import com.lanvinor.virtualbadge.R
import com.google.android.material.textfield.TextInputEditText
import base.BaseFragment
import extensions.setVisible

class VerificationFragment : BaseFragment() {

    /**
     * Defaults to true, so the EULA button and checkbox show unless the host turns them off first.
     */
    private var eulaRequired = true
    private var listener: VerificationListener? = null
    /**
     * Keyed by view id and cleared in onDestroyView so it never holds views from a destroyed
     * layout.
     */
    private val viewCache = mutableMapOf<Int, View>()

    interface VerificationListener {
        fun onCodeSubmitted(code: String)
        fun onViewEula()
        fun onEulaAccepted(isEulaAccepted: Boolean)
        fun onHelpRequested()
    }

    companion object {
        fun newInstance() = VerificationFragment()
    }

    /**
     * With eulaRequired true, both EULA controls show and submit starts disabled. With false, they
     * hide and submit is enabled at once.
     */
    override fun onStart() {
        super.onStart()
        findViewCached<Button>(R.id.viewEulaButton).setVisible(eulaRequired)
        findViewCached<CheckBox>(R.id.acceptEulaCheckbox).setVisible(eulaRequired)
        setSubmitEnabled(!eulaRequired)
    }

    override fun onResume() {
        super.onResume()
        // Unchecks on every resume, and a box that was checked fires the change listener with
        // false, so the host sees the EULA as not accepted again.
        findViewCached<CheckBox>(R.id.acceptEulaCheckbox).also {
            it.isChecked = false
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails fast when the host activity does not implement VerificationListener.
        listener = when (context) {
            is VerificationListener -> context
            else -> {
                throw RuntimeException("$context must implement VerificationListener")
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_verification, container, false).apply {
            findViewById<Button>(R.id.viewEulaButton)
                .setOnClickListener {
                    listener?.onViewEula()
                }

            findViewById<CheckBox>(R.id.acceptEulaCheckbox).setOnCheckedChangeListener { buttonView, isChecked ->
                listener?.onEulaAccepted(isChecked)
            }

            findViewById<Button>(R.id.submitButton).setOnClickListener {
                // Forwards the trimmed code only when it is non-empty. Otherwise isInputValid puts
                // the required-field error on the input.
                if (isInputValid()) listener?.onCodeSubmitted(getInputCode())
            }
            findViewById<Button>(R.id.helpButton)
                .setOnClickListener {
                    listener?.onHelpRequested()
                }
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewCache.clear()
    }

    override fun onDetach() {
        super.onDetach()
        // Clearing the listener turns any later callback into a no-op through the safe calls.
        listener = null
    }

    /**
     * Trimming means input of only spaces, such as "   ", becomes empty and fails validation.
     */
    private fun getInputCode(): String = findViewCached<TextInputEditText>(R.id.codeInput).text.toString().trim()
    private fun isInputValid(): Boolean {
        if (getInputCode().isEmpty()) {
            findViewCached<TextInputEditText>(R.id.codeInput).error = getString(R.string.error_field_required)
            return false
        }

        return true
    }

    // Looks the view up in the fragment's layout once and keeps it until the view is destroyed.
    @Suppress("UNCHECKED_CAST")
    private fun <T : View> findViewCached(id: Int): T {
        var cachedView = viewCache[id]
        if (cachedView == null) {
            view?.apply {
                cachedView = findViewById(id)
                if (cachedView != null) {
                    // Only found views are cached, so a lookup made before the view exists is
                    // tried again next time.
                    viewCache[id] = cachedView as T
                }
            }
        }

        return cachedView as T
    }

    fun setSubmitEnabled(isEnabled: Boolean) {
        findViewCached<Button>(R.id.submitButton).isEnabled = isEnabled
    }

    fun showError(errorMessage: String) {
        findViewCached<TextInputEditText>(R.id.codeInput).also {
            it.error = errorMessage
        }
    }

    /**
     * Only stores the flag. Visibility and the submit state change at the next onStart.
     */
    fun setEulaRequired(isRequired: Boolean) {
        eulaRequired = isRequired
    }
}
