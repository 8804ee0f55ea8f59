/*
 * Defines the crash module's log tag, visible only within the library group.
 */
package ai.belmetor.crashv2

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
object Constants {
    const val LOG_TAG = "LCQ-CR"
}
