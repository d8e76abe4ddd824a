/*
 * Builds an invite menu inside a given RecyclerView: three icon-and-label entries laid out as a
 * grid and bound through an AcrobatAdapter. A tap passes the item's position to a list of local
 * handlers. Those handlers open the VIP center, the wallet or a web invitation page, using the
 * recycler view's context. Position is the only link between a handler and its item, so the two
 * lists must keep the same order.
 */
package com.jalvetec.smartoon.ui.mine

import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.framework.ui.adapter.acroadapter.AcrobatAdapter
import com.jalvetec.framework.utils.function.getSafe
import com.jalvetec.framework.utils.grid
import com.jalvetec.laihuabase.http.api.UrlHelper
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import com.jalvetec.smartoon.ui.vip.VIPCenterActivity
import com.jalvetec.smartoon.utils.gotoWebActivity

fun injectRecyclerView(recyclerView: RecyclerView) {
    // The view is hidden on entry, and no step in this function makes it visible.
    recyclerView.setVisible(false)
    fun inviteMember(data: InviteData) {
        recyclerView.context?.let { it.startActivity(Intent(it, VIPCenterActivity::class.java)) }
    }
    fun mineMoney(data: InviteData) {
        recyclerView.context?.let { it.startActivity(Intent(it, MineWalletActivity::class.java)) }
    }

    fun inviteFreeMember(data: InviteData) {
        // Opens the invitation URL in a web page instead of starting a native activity.
        recyclerView.context.gotoWebActivity(UrlHelper.invitationUrl)
    }

    fun inviteCourse(data: InviteData) {
        recyclerView.context?.let { it.startActivity(Intent(it, MineCollegeActivity::class.java)) }
    }

    fun inviteActivity(data: InviteData) {
        recyclerView.context?.let { it.startActivity(Intent(it, MineActActivity::class.java)) }
    }

    // Click handlers by item position; only the first entries have matching items
    val funs = arrayListOf(::inviteMember, ::mineMoney, ::inviteFreeMember, ::inviteCourse, ::inviteActivity)
    val items = arrayListOf(
        InviteData(R.drawable.ic_mine_invite_member, R.string.mine_invite_member),
        InviteData(R.drawable.ic_mine_money,R.string.mine_money),
        InviteData(R.drawable.ic_mine_invite_free_member, R.string.mine_invite_free_member)
    )
    // Passes the item count to grid (3 here), so adding an entry also changes this value.
    recyclerView.grid(items.size)
    recyclerView.adapter = AcrobatAdapter<InviteData> {
        itemDSL {
            resId(R.layout.item_mine_invite)
            // Fills the cover image and the text from the entry's drawable and string resource
            // ids.
            showItem { d, _, v ->
                v.findViewById<ImageView>(R.id.item_invite_cover).setImageResource(d.sourceId)
                v.findViewById<TextView>(R.id.item_invite_content).setText(d.content)
            }
            // For example, tapping position 2 runs inviteFreeMember.
            onClick { d, p -> funs.getSafe(p).invoke(d) }
        }
    }.setData(items)
}
