package base

import androidx.fragment.app.Fragment

/** The app's fragments. */
abstract class BaseFragment : Fragment()
