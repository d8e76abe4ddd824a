/*
 * Declares a fragment that adds nothing to AbsModellingListFragment.
 */
package com.jalvetec.smartoon.ui.modelling

class ShoesFragment : AbsModellingListFragment() {
}
