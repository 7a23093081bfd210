/*
 * Gson type token used by onCreate to parse the saved badge type JSON.
 */
package com.lanvinor.virtualbadge.ui.badgeapplication

import com.lanvinor.virtualbadge.data.badgeapplication.BadgeType
import com.google.gson.reflect.TypeToken

class BadgeTypeTypeToken : TypeToken<BadgeType>()
