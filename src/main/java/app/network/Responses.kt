package app.network

import com.google.gson.annotations.SerializedName

/** The body of most write calls: {"success": true}. */
data class SuccessResponse(@SerializedName("success") val success: Boolean)

/** An error body with one message: {"message": "..."}. */
data class ErrorBody(@SerializedName("message") val message: String)

/** An error body with messages per field: {"errors": {"email": ["..."]}}. */
data class RegistrationErrorBody(@SerializedName("errors") val errors: Map<String, List<String>>?)
