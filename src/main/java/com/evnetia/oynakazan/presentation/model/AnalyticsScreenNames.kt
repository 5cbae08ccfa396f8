/*
 * Holds the screen names as fixed string constants. Being internal const vals, they are inlined
 * where they are used and are visible only inside this module.
 */
package com.evnetia.oynakazan.presentation.model

/**
 * Each value is the literal name used for its screen. Keep the values unique so two screens never
 * share a name.
 */
internal const val ABOUT_SCREEN_NAME = "About Screen"
internal const val BANK_TRANSFER_SCREEN_NAME = "Bank Transfer Screen"
internal const val BUY_WILDCARD_SCREEN_NAME = "Buy Wildcard Screen"
internal const val EARNINGS_SCREEN_NAME = "Earnings Screen"
/**
 * EditProfileFragment logs this same text as a literal, so renaming this constant does not change
 * the name that screen reports.
 */
internal const val EDIT_PROFILE_SCREEN_NAME = "Edit Profile Screen"
internal const val FEEDBACK_SCREEN_NAME = "Feedback Screen"
internal const val HOME_SCREEN_NAME = "Home Screen"
internal const val HOW_TO_PLAY_SCREEN_NAME = "How To Play Screen"
internal const val LANDING_SCREEN_NAME = "Landing Screen"
internal const val LEADERBOARD_SCREEN_NAME = "Leaderboard Screen"
internal const val PARAM_TRANSFER_SCREEN_NAME = "Param Transfer Screen"
internal const val PRESENT_USERS_SCREEN_NAME = "Present Users Screen"
internal const val REGISTER_SCREEN_NAME = "Register Screen"
internal const val SHOP_SCREEN_NAME = "Shop Screen"
internal const val SMS_CONFIRMATION_SCREEN_NAME = "Sms Confirmation Screen"
internal const val SMS_LOGIN_SCREEN_NAME = "Sms Login Screen"
internal const val SPLASH_SCREEN_NAME = "Splash Screen"
internal const val TEST_SCREEN_NAME = "Test Screen"
internal const val WINNERS_SCREEN_NAME = "Winners Screen"
