/*
 * Defines the crash module's log tag, visible only within the library group, and the top-level log
 * area constant, exposed to Java through the ConstantsKt facade class.
 */
@file:JvmName("ConstantsKt")

package ai.belmetor.crashv2

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
object Constants {
    const val LOG_TAG = "LCQ-CR"
}

const val LOG_AREA = "crashes"
