package changebadge

/** The screen hosting the badge picker: told which badge was picked, or that none was. */
interface ChangeBadgeListener {
    fun onBadgeIdChanged(badgeId: String)

    fun onChangeBadgeCancelled()
}
