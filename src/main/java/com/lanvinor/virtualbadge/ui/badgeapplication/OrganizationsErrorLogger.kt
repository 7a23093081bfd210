/*
 * Error handler for the organizations load; it only prints the stack trace.
 */
package com.lanvinor.virtualbadge.ui.badgeapplication

object OrganizationsErrorLogger : Function1<Throwable, Unit> {
    override fun invoke(throwable: Throwable) {
        throwable.printStackTrace()
    }
}
