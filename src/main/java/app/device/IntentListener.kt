/*
 * Single callback for receiving an Android Intent.
 */
package app.device

import android.content.Intent

interface IntentListener {
    fun onIntent(intent: Intent)
}
