/*
 * Gson-mapped reply carrying a success flag and the list of organizations returned by the
 * organizations endpoint.
 */
package api

import com.lanvinor.virtualbadge.data.badgeapplication.Organization
import com.google.gson.annotations.SerializedName

data class OrganizationsResponse(
    @SerializedName("success")
    var success: Boolean,
    @SerializedName("organizations")
    var organizations: List<Organization>
)
