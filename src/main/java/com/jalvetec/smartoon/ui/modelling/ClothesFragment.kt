/*
 * List fragment for clothes parts that adds nothing to the inherited behavior.
 */
package com.jalvetec.smartoon.ui.modelling

class ClothesFragment : AbsModellingListFragment() {
}
