/*
 * Gson type token used by onCreate to parse the saved organization JSON.
 */
package com.lanvinor.virtualbadge.ui.badgeapplication

import com.lanvinor.virtualbadge.data.badgeapplication.Organization
import com.google.gson.reflect.TypeToken

class OrganizationTypeToken : TypeToken<Organization>()
