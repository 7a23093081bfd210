/*
 * Shows the welcome screen with sign-in and register buttons, sending each click to the host
 * activity through WelcomeListener. The host is checked in onAttach and the reference is dropped
 * in onDetach, so clicks after detach do nothing.
 */
package app.auth.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.lanvinor.virtualbadge.R
import base.BaseFragment

class WelcomeFragment : BaseFragment() {

    private var listener: WelcomeListener? = null

    companion object {
        fun newInstance(): WelcomeFragment = WelcomeFragment()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement WelcomeListener fails here with a ClassCastException that
        // names the context.
        listener = try {
            context as WelcomeListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement WelcomeListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_welcome, container, false).also {
            it.findViewById<Button>(R.id.signInButton).setOnClickListener {
                listener?.onSignInRequested()
            }

            it.findViewById<Button>(R.id.registerButton).setOnClickListener {
                listener?.onRegisterRequested()
            }
        }
        return view
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so the fragment holds no reference to its host once detached.
        listener = null
    }

    interface WelcomeListener {
        fun onSignInRequested()
        fun onRegisterRequested()
    }
}
