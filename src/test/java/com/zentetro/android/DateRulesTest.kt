/*
 * Checks the two date rules of the notification helper. getNextDate advances a message's date by
 * one step of its repeat type, and getRepeatDate moves a stored date forward to the first step
 * after now. Each case builds an unsaved message with msg from a base calendar made by soon. The
 * result is compared with an expected calendar built independently with plus, on and lastDay.
 * monthEnd supplies a 31st that is followed by a shorter month, so the month-end clamping of
 * monthly repeats is tested.
 */
package com.zentetro.android

import com.zentetro.android.realm.Message
import com.zentetro.android.utils.notifications.NotificationUtil.Companion.getNextDate
import com.zentetro.android.utils.notifications.NotificationUtil.Companion.getRepeatDate
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Calendar
import java.util.Calendar.DAY_OF_MONTH
import java.util.Calendar.DAY_OF_WEEK
import java.util.Calendar.FRIDAY
import java.util.Calendar.HOUR_OF_DAY
import java.util.Calendar.MONTH
import java.util.Calendar.SATURDAY
import java.util.Calendar.SUNDAY
import java.util.Calendar.WEDNESDAY
import java.util.Calendar.YEAR

class DateRulesTest : AppTest() {
    /**
     * Only the repeat type and date are set; nothing is written to the store.
     */
    private fun msg(type: Int, at: Calendar) = Message().apply { repeatType = type; date = at.time }
    /**
     * The base lies one hour after now, so it is always in the future; edit runs after that
     * offset, so any month or day changes keep that time of day.
     */
    private fun soon(edit: Calendar.() -> Unit = {}) = Calendar.getInstance().apply { add(HOUR_OF_DAY, 1) }.apply(edit)
    /**
     * Works on a clone, so the receiver is left unchanged; the loops below rely on this when they
     * reuse at for every case.
     */
    private fun Calendar.plus(field: Int, n: Int) = (clone() as Calendar).apply { add(field, n) }
    /**
     * Mutates the receiver, moving forward to the first day with that weekday, counting today; it
     * never moves back, so from a Thursday asking for FRIDAY moves one day.
     */
    private fun Calendar.on(day: Int) = apply { while (get(DAY_OF_WEEK) != day) add(DAY_OF_MONTH, 1) }
    /**
     * Keeps the time of day and sets the month's real last day, 28 to 31.
     */
    private fun Calendar.lastDay() = apply { set(DAY_OF_MONTH, getActualMaximum(DAY_OF_MONTH)) }

    /** The 31st of a month followed by a shorter one, starting the search [back] months ago. */
    private fun monthEnd(back: Int) = soon {
        // The day is set to 1 only after the month shift, and the loop below adds months from day
        // 1, so no month addition is clamped on a short month.
        add(MONTH, -back)
        set(DAY_OF_MONTH, 1)
        // Stops at the first month with 31 days whose next month is shorter; from June it passes
        // July (August also has 31) and stops at August, and from December it stops at January.
        while (getActualMaximum(DAY_OF_MONTH) < 31 || plus(MONTH, 1).getActualMaximum(DAY_OF_MONTH) == 31) add(MONTH, 1)
        set(DAY_OF_MONTH, 31)
    }

    @Test
    fun nextDateForEachRepeatType() {
        // One base serves all six repeat types.
        val at = soon()
        // Each triple is a repeat type, the calendar field and the amount expected; REPEAT_NONE
        // adds 0, so its date is expected unchanged.
        for ((type, field, n) in listOf(Triple(Message.REPEAT_NONE, DAY_OF_MONTH, 0), Triple(Message.REPEAT_DAILY, DAY_OF_MONTH, 1),
                Triple(Message.REPEAT_WEEKLY, DAY_OF_MONTH, 7), Triple(Message.REPEAT_TWO_WEEKS, DAY_OF_MONTH, 14),
                Triple(Message.REPEAT_MONTHLY, MONTH, 1), Triple(Message.REPEAT_YEARLY, YEAR, 1)))
            assertEquals(at.plus(field, n).time, getNextDate(msg(type, at)))
        // The weekday rule skips weekends: Friday gains 3 days to Monday, Saturday 2, Sunday 1,
        // and a midweek day just 1.
        for ((day, n) in listOf(FRIDAY to 3, SATURDAY to 2, SUNDAY to 1, WEDNESDAY to 1)) {
            val from = soon().on(day)
            assertEquals(from.plus(DAY_OF_MONTH, n).time, getNextDate(msg(Message.REPEAT_WEEKDAYS, from)))
        }
        // A monthly repeat from a 31st is expected to land on the next month's last day, for
        // example January 31 to February 28 or 29, not into March.
        val end = monthEnd(0)
        // One day after the 31st is the 1st of the next month, and lastDay then moves to that
        // month's end.
        assertEquals(end.plus(DAY_OF_MONTH, 1).lastDay().time, getNextDate(msg(Message.REPEAT_MONTHLY, end)))
    }

    @Test
    fun repeatDateIsFirstStepAfterNow() {
        val at = soon()
        // Each start is exactly a whole number of steps before at (3 days, 2 weeks, 2 two-week
        // periods), and at is an hour ahead, so the first step after now is at itself.
        for ((type, field, n) in listOf(Triple(Message.REPEAT_DAILY, DAY_OF_MONTH, 3), Triple(Message.REPEAT_WEEKLY, DAY_OF_MONTH, 14),
                Triple(Message.REPEAT_TWO_WEEKS, DAY_OF_MONTH, 28)))
            assertEquals(at.time, getRepeatDate(msg(type, at.plus(field, -n))))
        // A non-repeating message keeps its past date as it is.
        val past = at.plus(DAY_OF_MONTH, -3)
        assertEquals(past.time, getRepeatDate(msg(Message.REPEAT_NONE, past)))
        // One yearly step from here is still about eleven months in the past, so two steps are
        // expected; the 15th avoids month-end clamping.
        val yearly = soon { add(YEAR, -2); add(MONTH, 1); set(DAY_OF_MONTH, 15) }
        assertEquals(yearly.plus(YEAR, 2).time, getRepeatDate(msg(Message.REPEAT_YEARLY, yearly)))

        // Starts two weeks back on a Friday or Saturday, so the walk must cross weekends and many
        // past days.
        for (day in listOf(FRIDAY, SATURDAY)) {
            val from = at.plus(DAY_OF_MONTH, -14).on(day)
            val next = from.plus(DAY_OF_MONTH, 1)
            // The expected date is the first day after the start that lies after now and is not a
            // weekend day, stepped one day at a time with at's time of day.
            while (!next.time.after(java.util.Date()) || next.get(DAY_OF_WEEK) == SATURDAY || next.get(DAY_OF_WEEK) == SUNDAY) next.add(DAY_OF_MONTH, 1)
            assertEquals(next.time, getRepeatDate(msg(Message.REPEAT_WEEKDAYS, from)))
        }
        // A month-ending 31st found starting five months back, so several monthly steps are
        // needed.
        val end = monthEnd(5)
        val next = end.plus(DAY_OF_MONTH, 1).lastDay()
        // Each step goes to day 1 before adding a month, so no month is clamped, and then takes
        // that month's last day; this expects a 31st-anchored monthly message to stay on month
        // ends.
        while (!next.time.after(java.util.Date())) next.apply { set(DAY_OF_MONTH, 1); add(MONTH, 1) }.lastDay()
        assertEquals(next.time, getRepeatDate(msg(Message.REPEAT_MONTHLY, end)))
    }
}
