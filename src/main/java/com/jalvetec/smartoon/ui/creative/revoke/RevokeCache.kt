/*
 * Keeps undo and redo histories for each key, as two maps of deques whose head is the newest
 * entry. revoke moves the head of a key's undo deque onto its redo deque, and unrevoke moves it
 * back, so an entry shuttles between the two. addRevoke records a new action, and once a deque
 * holds CACHE_SIZE entries its oldest entry at the tail is dropped first. The maps are private to
 * this shared object, and only clear or clearUnrevoke empty them wholesale.
 */
package com.jalvetec.smartoon.ui.creative.revoke

import java.util.ArrayDeque
import java.util.Hashtable

object RevokeCache {

    private val revokeCacheMap = Hashtable<String, ArrayDeque<RevokeInfo<*>>>()

    private val unrevokeCacheMap = Hashtable<String, ArrayDeque<RevokeInfo<*>>>()

    val CACHE_SIZE = 20

    /**
     * 弹出撤销栈中最新的操作，并放入恢复栈
     */
    fun revoke(key: String): RevokeInfo<*>? {
        if (revokeCacheMap.containsKey(key)) {
            revokeCacheMap[key]?.let {
                if (it.size > 0) {
                    // The size check guards removeFirst, which throws on an empty deque. For
                    // example, an undo deque of [C, B, A] returns C and leaves [B, A].
                    val revokeInfo = it.removeFirst()
                    revokeInfo?.let {
                        addUnrevoke(key, it)
                        return revokeInfo
                    }
                }
            }
        }
        return null
    }

    /**
     * 弹出恢复栈中最新的操作，并放回撤销栈
     */
    fun unrevoke(key: String): RevokeInfo<*>? {
        if (unrevokeCacheMap.containsKey(key)) {
            unrevokeCacheMap[key]?.let {
                if (it.size > 0) {
                    val revokeInfo = it.removeFirst()
                    revokeInfo?.let {
                        addRevoke(key, it)
                        return it
                    }
                }
            }
        }
        return null
    }

    private fun addUnrevoke(key: String, revoke: RevokeInfo<*>) {
        if (unrevokeCacheMap.containsKey(key)) {
            unrevokeCacheMap[key]?.let {
                // With 20 entries already held, the tail is removed before the new head is added,
                // so the size stays at 20.
                if (it.size >= CACHE_SIZE) {
                    it.removeLast()
                }
                it.addFirst(revoke)
            }
        } else {
            unrevokeCacheMap[key] = ArrayDeque<RevokeInfo<*>>().apply {
                addFirst(revoke)
            }
        }
    }

    /**
     * Unlike revoke, this leaves the key's redo deque untouched.
     */
    fun addRevoke(key: String, info: RevokeInfo<*>) {
        if (revokeCacheMap.containsKey(key)) {
            revokeCacheMap[key]?.let {
                if (it.size >= CACHE_SIZE) {
                    it.removeLast()
                }
                it.addFirst(info)
            }
        } else {
            revokeCacheMap[key] = ArrayDeque<RevokeInfo<*>>().apply {
                addFirst(info)
            }
        }
    }

    fun getRevokeCount(key: String): Int {
        if (revokeCacheMap.containsKey(key)) {
            revokeCacheMap[key]?.let {
                return it.size
            }
        }
        return 0
    }

    fun getUnrevokeCount(key: String): Int {
        if (unrevokeCacheMap.containsKey(key)) {
            unrevokeCacheMap[key]?.let {
                return it.size
            }
        }
        return 0
    }

    fun clear() {
        revokeCacheMap.clear()
        unrevokeCacheMap.clear()
    }

    /**
     * This empties the redo deques for every key, not for one.
     */
    fun clearUnrevoke() {
        unrevokeCacheMap.clear()
    }


}
