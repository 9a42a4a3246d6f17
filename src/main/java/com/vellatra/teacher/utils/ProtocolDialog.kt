/*
 * newInstance puts the url into the fragment arguments. onCreateView builds the whole view in
 * code: a WebView above a row of two buttons. The agree button writes its flag through SPUtil
 * before closing.
 */
package com.vellatra.teacher.utils

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout

import androidx.fragment.app.DialogFragment

/**
 * Shows the privacy page at the given url. Agreeing stores "app_private_protocol" = "1", so the
 * prompt is not shown again; disagreeing only closes it, so it is asked again next time.
 */
class ProtocolDialog : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Back presses and outside taps do not close the dialog, so only a button ends it.
        isCancelable = false
        val context = requireContext()
        val web = WebView(context)
        web.webViewClient = WebViewClient()
        // Requires arguments holding the url. A dialog made without newInstance fails here.
        web.loadUrl(requireArguments().getString(KEY_URL)!!)

        val disagree = Button(context)
        disagree.text = "不同意"
        disagree.setOnClickListener { dismiss() }
        val agree = Button(context)
        agree.text = "同意"
        agree.setOnClickListener {
            // SPUtil stores the String "1" because the value is not a Boolean. Readers must
            // therefore pass a String default to SPUtil.get.
            SPUtil.put(context, "app_private_protocol", "1")
            dismiss()
        }
        val buttons = LinearLayout(context)
        // Zero width with weight 1 on both buttons splits the row evenly.
        buttons.addView(disagree, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        buttons.addView(agree, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        // The page takes three fifths of the screen height. For example, 2000 px gives 1200 px.
        root.addView(web, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources.displayMetrics.heightPixels * 3 / 5))
        root.addView(buttons)
        return root
    }

    companion object {
        private const val KEY_URL = "url"

        /**
         * Arguments are restored with the fragment, so the url survives recreation.
         */
        fun newInstance(url: String): ProtocolDialog {
            val dialog = ProtocolDialog()
            val args = Bundle()
            args.putString(KEY_URL, url)
            dialog.arguments = args
            return dialog
        }
    }
}
