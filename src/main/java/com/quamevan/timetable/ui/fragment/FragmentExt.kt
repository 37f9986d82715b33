/*
 * Fragment.requireView() for the support library's Fragment (28.0.0 has requireContext and
 * requireActivity but not this one): the fragment's view, or IllegalStateException when it has
 * none. It sits in the package of its callers (RegisterFragment, SchoolFragment) so they need no
 * import.
 */
package com.quamevan.timetable.ui.fragment

import android.support.v4.app.Fragment
import android.view.View

fun Fragment.requireView(): View =
        view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView() or this was called before onCreateView().")
