/*
 * Behaves like MgrMusicFragment, except that getMusicType reports type 1.
 */
package com.jalvetec.smartoon.ui.share.manager

class MgrRecordFragment : MgrMusicFragment() {

    override fun getMusicType(): Int {
        return 1
    }

}
