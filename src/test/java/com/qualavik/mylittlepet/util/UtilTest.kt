package com.qualavik.mylittlepet.util

import com.qualavik.mylittlepet.startedApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.GregorianCalendar

/** The helpers the pets, the ads and the pet park lean on. */
@RunWith(RobolectricTestRunner::class)
class UtilTest {
    /** Robolectric's phone is online, so the check says so (the pets' tap reward and the ads' result read it). */
    @Test
    fun aConnectedPhoneHasInternet() {
        assertTrue(NetUtil.isInternetConnected(startedApp()))
    }

    /** An item taken out from between others and added back alone is the list's only item. */
    @Test
    fun anItemAddedBackAloneHasNoOldNeighbours() {
        val list = MyLinkedList<NodeItem>()
        val a = NodeItem()
        val b = NodeItem()
        list.add(a)
        list.add(b)
        list.remove(a)
        list.remove(b)
        list.add(a)
        assertNull(list.getFirst()!!.next)
        list.remove(a)
        assertTrue(list.isEmpty())
    }

    /** A time of xx:59:59 shows the hour it rounds to, and 23:59:59 the next day's 12:00 AM. */
    @Test
    fun aRoundedTimeShowsItsOwnMinuteAndDay() {
        startedApp()
        val jan = TimeUtil.getMonthStr(0)
        assertEquals("11:00 AM $jan 1", TimeUtil.getEngTimeFormat(GregorianCalendar(2030, 0, 1, 10, 59, 59).timeInMillis, true))
        assertEquals("12:00 AM $jan 2", TimeUtil.getEngTimeFormat(GregorianCalendar(2030, 0, 1, 23, 59, 59).timeInMillis, true))
        assertEquals("Midnight, $jan 1", TimeUtil.getEngTimeFormat(GregorianCalendar(2030, 0, 1, 23, 59, 59).timeInMillis, false))
    }
}
