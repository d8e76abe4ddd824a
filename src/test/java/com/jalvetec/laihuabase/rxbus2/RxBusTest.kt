/*
 * Checks how RxBus dispatches to @Subscribe methods found on a registered object. A method is
 * matched either by the type of the object passed to post, or by the int code passed to send, with
 * an optional value. unregister stops both kinds of delivery. Subscriber records each delivery and
 * the thread it ran on, so the two lists keep delivery order. The second test shows that the
 * default threadMode delivers on the sending thread, while MAIN waits until Robolectric's paused
 * main looper is idled.
 */
package com.jalvetec.laihuabase.rxbus2

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RxBusTest {

    class Event(val name: String)

    class Subscriber {
        val received = ArrayList<String>()
        val threads = ArrayList<Thread>()

        @Subscribe
        fun onEvent(event: Event) {
            received.add("event ${event.name}")
            threads.add(Thread.currentThread())
        }

        /**
         * Takes no parameter, so send(207) with no value reaches it; send(208) matches nothing.
         */
        @Subscribe(code = 207)
        fun onCode() {
            received.add("code 207")
        }

        /**
         * Receives the value sent along with code 514.
         */
        @Subscribe(code = 514, threadMode = ThreadMode.MAIN)
        fun onState(state: Int) {
            received.add("state $state")
            threads.add(Thread.currentThread())
        }
    }

    @Test
    fun eventsByTypeAndCodeUntilUnregistered() {
        val subscriber = Subscriber()
        RxBus.getDefault().register(subscriber)
        RxBus.getDefault().post(Event("a"))
        // A String matches no subscribed parameter type, so nothing is recorded.
        RxBus.getDefault().post("not an Event")
        RxBus.getDefault().send(207)
        RxBus.getDefault().send(208)
        assertEquals(listOf("event a", "code 207"), subscriber.received)

        RxBus.getDefault().unregister(subscriber)
        RxBus.getDefault().post(Event("b"))
        RxBus.getDefault().send(207)
        // Still 2: neither the post nor the send after unregister was delivered.
        assertEquals(2, subscriber.received.size)
    }

    @Test
    fun threadModeChoosesTheDeliveringThread() {
        val subscriber = Subscriber()
        RxBus.getDefault().register(subscriber)
        val sender = Thread {
            RxBus.getDefault().post(Event("bg"))
            RxBus.getDefault().send(514, 2)
        }
        sender.start()
        // join makes sure both sends have happened before the asserts.
        sender.join()
        // CURRENT_THREAD ran on the sender; MAIN waits for the main looper
        assertEquals(listOf("event bg"), subscriber.received)
        assertEquals(sender, subscriber.threads[0])

        // Runs the delivery queued for MAIN.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("event bg", "state 2"), subscriber.received)
        assertTrue(subscriber.threads[1] === Looper.getMainLooper().thread)
        // RxBus.getDefault() is shared across tests, so the subscriber is removed to keep later
        // tests from reaching it.
        RxBus.getDefault().unregister(subscriber)
    }
}
