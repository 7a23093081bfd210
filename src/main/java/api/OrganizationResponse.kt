/*
 * Gson-mapped reply carrying a success flag and one organization, returned by the mobile code
 * check.
 */
package api

import com.lanvinor.virtualbadge.data.badgeapplication.Organization
import com.google.gson.annotations.SerializedName

data class OrganizationResponse(
    @SerializedName("success")
    var success: Boolean,
    @SerializedName("organization")
    var organization: Organization
)
