/*
 * Error handler for the code check; it only prints the stack trace, with no message shown.
 */
package com.lanvinor.virtualbadge.ui.badgeapplication

object VerificationErrorLogger : Function1<Throwable, Unit> {
    override fun invoke(throwable: Throwable) {
        throwable.printStackTrace()
    }
}
