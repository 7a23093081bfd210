package base

import androidx.fragment.app.DialogFragment

/** The app's dialog fragments. */
abstract class BaseDialogFragment : DialogFragment()
