/*
 * Small extension helpers for views and contexts: inflating rows, showing or hiding a view,
 * null-safe boolean checks, single-callback adapters for the text and tab listeners, and short
 * toasts.
 */
package extensions

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import com.google.android.material.tabs.TabLayout

/**
 * Inflates with this group as the parent so that the layout's params apply. By default it does not
 * attach the view, since a RecyclerView adds the row itself.
 */
fun ViewGroup.inflate(@LayoutRes layoutRes: Int, attachToRoot: Boolean = false): View =
    LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)

/** Shown, or gone. */
fun View.setVisible(visible: Boolean) {
    // GONE rather than INVISIBLE, so a hidden view takes up no space in the layout.
    visibility = if (visible) View.VISIBLE else View.GONE
}

/**
 * Null counts as false, which gives the same result as orFalse.
 */
fun Boolean?.isTrue(): Boolean = this == true

fun Boolean?.orFalse(): Boolean = this ?: false

/** Calls onChanged with the new text after each change. */
fun EditText.onTextChanged(onChanged: (String) -> Unit) {
    // Only afterTextChanged reports; a null Editable is passed on as an empty string.
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(s: Editable?) = onChanged(s?.toString().orEmpty())
    })
}

fun TabLayout.onTabSelected(onSelected: (TabLayout.Tab) -> Unit) {
    // Only a change of tab reaches onSelected; reselecting the current tab is ignored.
    addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab) = onSelected(tab)
        override fun onTabUnselected(tab: TabLayout.Tab) = Unit
        override fun onTabReselected(tab: TabLayout.Tab) = Unit
    })
}

fun Context.showToast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

/**
 * Takes a string resource id instead of text.
 */
fun Context.showToast(@StringRes message: Int) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}
