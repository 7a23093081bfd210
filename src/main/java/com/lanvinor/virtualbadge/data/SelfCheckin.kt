/*
 * Holds one self check-in record for Gson to read and write as JSON, with @SerializedName mapping
 * each snake_case key to a Kotlin property.
 */
package com.lanvinor.virtualbadge.data

import com.google.gson.annotations.SerializedName
import org.joda.time.DateTime

/**
 * Every parameter has a default, so SelfCheckin() builds an empty record with synced false; only
 * the four coordinate fields are var and can be set after construction.
 */
data class SelfCheckin (
  @SerializedName("id") val id: String? = null,
  @SerializedName("badge_id") val badgeId: String? = null,
  @SerializedName("site_id") val siteId: String? = null,
  @SerializedName("site_name") val siteName: String? = null,
  @SerializedName("synced") val synced: Boolean = false,
  @SerializedName("checked_in_at") val checkedInAt: DateTime? = null,
  @SerializedName("checked_out_at") val checkedOutAt: DateTime? = null,
  @SerializedName("checkin_latitude") var checkinLatitude: Double? = null,
  @SerializedName("checkin_longitude") var checkinLongitude: Double? = null,
  @SerializedName("checkout_latitude") var checkoutLatitude: Double? = null,
  @SerializedName("checkout_longitude") var checkoutLongitude: Double? = null
)
