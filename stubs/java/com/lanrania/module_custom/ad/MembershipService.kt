// Stand-in for the maker's membership service, which isn't rebuilt: it always answers unpaid.
// Only a test's own call to setPaidForTest may change that.
package com.lanrania.module_custom.ad

import androidx.annotation.VisibleForTesting

object MembershipService {
    private var paid = false

    fun isPaid(): Boolean = paid

    @VisibleForTesting
    fun setPaidForTest(paid: Boolean) {
        this.paid = paid
    }
}
