/*
 * Shows the EULA as an untitled dialog whose WebView loads the server's eula page, with a progress
 * bar visible while pages load. The host context must implement EulaInteractionListener. The
 * toolbar's navigation button reports dismissal to it, and the reference is dropped on detach.
 */
package app.auth.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import base.BaseDialogFragment
import com.lanvinor.virtualbadge.BuildConfig
import com.lanvinor.virtualbadge.R

class EulaDialogFragment : BaseDialogFragment() {

    private var listener: EulaInteractionListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        // Disable the standard window title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        return dialog
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Failing here means a host without the interface crashes on attach, instead of leaving
        // the close button with no receiver.
        if (context !is EulaInteractionListener) {
            throw RuntimeException("$context must implement EulaInteractionListener")
        } else {
            listener = context
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_eula_dialog, container, false)

        view.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            listener?.onEulaDismissed()
        }

        val webView: WebView = view.findViewById<WebView>(R.id.web_view)
        webView.webViewClient = EulaWebViewClient(view)
        // The URL is the build's server base with eula appended directly, so SERVER_URL must end
        // with a slash.
        webView.loadUrl(BuildConfig.SERVER_URL + "eula")

        return view
    }

    override fun onDetach() {
        super.onDetach()

        listener = null
    }

    companion object {
        fun newInstance(): EulaDialogFragment {
            return EulaDialogFragment()
        }
    }


    /**
     * Keeps the inflated root and looks up the progress bar on each page event: a page start shows
     * it and a page finish hides it.
     */
    private class EulaWebViewClient(private val rootView: View) : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)

            rootView.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)

            rootView.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
        }
    }

    interface EulaInteractionListener {
        fun onEulaDismissed()
    }
}
