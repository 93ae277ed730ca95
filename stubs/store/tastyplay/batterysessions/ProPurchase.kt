package store.tastyplay.batterysessions

import android.content.Context

/**
 * Stand-in for Lava, the billing service that sells and confirms PRO, which can't be had here.
 * It answers unpaid: no start, setting, date or file makes it active, only a test's own call to
 * setPaidForTest.
 */
class ProPurchase(context: Context) {
    fun active(): Boolean = paid

    companion object {
        @Volatile
        private var paid = false

        fun setPaidForTest(value: Boolean) {
            paid = value
        }
    }
}
