package auth

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.auth.service.AuthenticationUser
import base.BaseFragment
import com.google.android.material.textfield.TextInputEditText
import com.lanvinor.virtualbadge.R
import extensions.setVisible

/**
 * Sign-in screen: the e-mail address or phone number of an account, and a code sent by text or by
 * e-mail. The host activity must implement SignInListener.
 */
class SignInFragment : BaseFragment() {

    private var listener: SignInListener? = null
    private var email: String? = null
    private var phone: String? = null

    interface SignInListener {
        /** Sign in with a code sent by text message to the phone number. */
        fun submitTextSignIn(authenticationUser: AuthenticationUser)

        /** Sign in with a code sent to the e-mail address. */
        fun submitEmailSignIn(authenticationUser: AuthenticationUser)
    }

    companion object {
        fun newInstance(): SignInFragment = SignInFragment()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as? SignInListener
                ?: throw ClassCastException("$context must implement SignInListener")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_sign_in, container, false)
        view.findViewById<TextInputEditText>(R.id.sign_in_email_input).setText(email)
        view.findViewById<TextInputEditText>(R.id.sign_in_phone_input).setText(phone)

        view.findViewById<Button>(R.id.sign_in_submit_text).setOnClickListener {
            requiredInput(R.id.sign_in_phone_input)?.let { listener?.submitTextSignIn(AuthenticationUser(null, null, null, it)) }
        }
        view.findViewById<Button>(R.id.sign_in_submit_email).setOnClickListener {
            requiredInput(R.id.sign_in_email_input)?.let { listener?.submitEmailSignIn(AuthenticationUser(null, null, it, null)) }
        }
        return view
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /** The field's trimmed text, or null when it is empty (the field then shows an error). */
    private fun requiredInput(id: Int): String? {
        val input = requireView().findViewById<TextInputEditText>(id)
        val text = input.text.toString().trim()
        if (text.isEmpty()) {
            input.error = getString(R.string.error_field_required)
            return null
        }
        return text
    }

    /** Prefills the e-mail field, now or when the view is made. */
    fun setEmail(email: String?) {
        this.email = email
        view?.findViewById<TextInputEditText>(R.id.sign_in_email_input)?.setText(email)
    }

    /** Prefills the phone number field, now or when the view is made. */
    fun setPhone(phone: String?) {
        this.phone = phone
        view?.findViewById<TextInputEditText>(R.id.sign_in_phone_input)?.setText(phone)
    }

    fun setEnabled(enabled: Boolean) {
        requireView().findViewById<Button>(R.id.sign_in_submit_text).isEnabled = enabled
        requireView().findViewById<Button>(R.id.sign_in_submit_email).isEnabled = enabled
    }

    fun showError(message: String) {
        requireView().findViewById<TextView>(R.id.sign_in_error).apply {
            text = message
            setVisible(true)
        }
    }

    /** Empties both fields and clears their errors and the error message. */
    fun resetForm() {
        listOf(R.id.sign_in_email_input, R.id.sign_in_phone_input).forEach { id ->
            requireView().findViewById<TextInputEditText>(id).apply {
                setText("")
                error = null
            }
        }
        requireView().findViewById<TextView>(R.id.sign_in_error).setVisible(false)
    }
}
