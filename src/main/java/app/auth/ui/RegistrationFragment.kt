/*
 * Collects four registration fields and hands them, as an AuthenticationUser, to the host through
 * RegistrationInteractionListener. The submit button pressed picks email or phone registration.
 * Both buttons run the same validation first. The public methods let the host show server field
 * errors, clear the form or toggle the buttons. They read views through requireView, so they may
 * only be called while the view exists.
 */
package app.auth.ui

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import app.auth.service.AuthenticationUser
import base.BaseFragment
import com.lanvinor.virtualbadge.R
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class RegistrationFragment : BaseFragment() {

    private var listener: RegistrationInteractionListener? = null

    /**
     * Trims before checking, so whitespace-only input counts as empty. Every field is checked, so
     * all blank ones are flagged in one pass. Returns true only if none is blank.
     */
    private fun validateFields(): Boolean {
        var valid = true

        val firstNameInput = requireView().findViewById<TextInputEditText>(R.id.first_name_input)
        if (TextUtils.isEmpty(firstNameInput.text.toString().trim())) {
            firstNameInput.error = getString(R.string.error_field_required)
            valid = false
        }

        val lastNameInput = requireView().findViewById<TextInputEditText>(R.id.last_name_input)
        if (TextUtils.isEmpty(lastNameInput.text.toString().trim())) {
            lastNameInput.error = getString(R.string.error_field_required)
            valid = false
        }

        val emailEditText = requireView().findViewById<TextInputEditText>(R.id.email_input)
        if (TextUtils.isEmpty(emailEditText.text.toString().trim())) {
            emailEditText.error = getString(R.string.error_field_required)
            valid = false
        }

        val phoneEditText = requireView().findViewById<TextInputEditText>(R.id.phone_input)
        if (TextUtils.isEmpty(phoneEditText.text.toString().trim())) {
            phoneEditText.error = getString(R.string.error_field_required)
            valid = false
        }

        return valid
    }

    private fun collectRegistrationUser(): AuthenticationUser {
        val firstName = requireView().findViewById<TextInputEditText>(R.id.first_name_input).text.toString().trim()
        val lastName = requireView().findViewById<TextInputEditText>(R.id.last_name_input).text.toString().trim()
        val email = requireView().findViewById<TextInputEditText>(R.id.email_input).text.toString().trim()
        val phone = requireView().findViewById<TextInputEditText>(R.id.phone_input).text.toString().trim()

        return AuthenticationUser(firstName, lastName, email, phone)
    }

    fun setButtonsEnabled(enabled: Boolean) {
        requireView().findViewById<Button>(R.id.submit_email).isEnabled = enabled
        requireView().findViewById<Button>(R.id.submit_phone).isEnabled = enabled
    }

    /**
     * Each key is a server field name mapped to its messages, which are joined onto the matching
     * input. For example, phone with ["too short", "invalid"] shows "too short, invalid". Unknown
     * keys are ignored, and inputs absent from the map keep any earlier error.
     */
    fun showErrors(errors: Map<String, List<String>>) {
        errors.forEach { entry ->
            val error = TextUtils.join(", ", entry.value)

            when (entry.key) {
                "first_name" -> requireView().findViewById<TextInputEditText>(R.id.first_name_input).error = error
                "last_name" -> requireView().findViewById<TextInputEditText>(R.id.last_name_input).error = error
                "email" -> requireView().findViewById<TextInputEditText>(R.id.email_input).error = error
                "phone" -> requireView().findViewById<TextInputEditText>(R.id.phone_input).error = error
            }
        }
    }

    fun clearForm() {
        requireView().findViewById<TextInputEditText>(R.id.first_name_input).setText("")
        requireView().findViewById<TextInputEditText>(R.id.last_name_input).setText("")

        val emailInput = requireView().findViewById<TextInputEditText>(R.id.email_input)
        emailInput.setText("")
        emailInput.error = null

        val phoneInput = requireView().findViewById<TextInputEditText>(R.id.phone_input)
        phoneInput.setText("")
        phoneInput.error = null
    }

    /**
     * The cast failing is what rejects a host without the listener, and it is rethrown with a
     * message naming the host.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            listener = context as RegistrationInteractionListener
        } catch (e: ClassCastException) {
            throw ClassCastException(context.toString() + " must implement RegistrationInteractionListener")
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_registration, container, false)

        // While focused, the layout shows the label and the input shows an example as its
        // placeholder. On losing focus the placeholder is emptied, and the layout keeps the label.
        view.findViewById<TextInputEditText>(R.id.email_input).onFocusChangeListener = View.OnFocusChangeListener { _, isFocused ->
            if (isFocused) {
                requireView().findViewById<TextInputLayout>(R.id.email_layout).hint = getString(R.string.registration_hint_email)
                requireView().findViewById<TextInputEditText>(R.id.email_input).setHint(R.string.registration_hint_email_example)
            } else {
                requireView().findViewById<TextInputEditText>(R.id.email_input).hint = ""
            }
        }

        view.findViewById<TextInputEditText>(R.id.phone_input).onFocusChangeListener = View.OnFocusChangeListener { _, isFocused ->
            if (isFocused) {
                requireView().findViewById<TextInputLayout>(R.id.phone_layout).hint = getString(R.string.registration_hint_phone_number)
                requireView().findViewById<TextInputEditText>(R.id.phone_input).setHint(R.string.registration_hint_phone_number_example)
            } else {
                requireView().findViewById<TextInputEditText>(R.id.phone_input).hint = ""
            }
        }

        // Invalid input stops here with its errors shown, and nothing reaches the listener.
        view.findViewById<Button>(R.id.submit_email).setOnClickListener {
            if (validateFields()){
                val user = collectRegistrationUser()
                listener?.onEmailRegistrationRequested(user)
            }
        }

        // Same validation and user as the email button; only the callback differs.
        view.findViewById<Button>(R.id.submit_phone).setOnClickListener {
            if (validateFields()){
                val user = collectRegistrationUser()
                listener?.onPhoneRegistrationRequested(user)
            }
        }

        return view
    }

    /**
     * After detach the listener?. calls in the button handlers do nothing.
     */
    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    companion object {

        fun newInstance(): RegistrationFragment {
            return RegistrationFragment()
        }
    }

    /**
     * Implemented by the host context, which receives the validated, trimmed user and makes the
     * request.
     */
    interface RegistrationInteractionListener {
        fun onEmailRegistrationRequested(user: AuthenticationUser)
        fun onPhoneRegistrationRequested(user: AuthenticationUser)
    }
}
