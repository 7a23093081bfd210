/*
 * Selects whether the approval list shows pending or approved badges.
 */
package app.badges

enum class BadgeFilterType {
    PENDING, APPROVED
}
