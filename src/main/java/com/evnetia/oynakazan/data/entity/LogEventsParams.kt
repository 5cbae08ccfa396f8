/*
 * Shared string keys for logging and analytics: event names, bundle parameter keys, user property
 * names and their fixed values. The value, not the constant name, is the text that gets recorded,
 * so changing a value renames that event or key. Several values appear in more than one group,
 * such as "refresh_token", "complete_registration", "purchase", "extra_life" and "cashout_iban",
 * so a recorded name alone does not show which constant produced it.
 */
package com.evnetia.oynakazan.data.entity

/**
 * User property key names for the LOG_ group.
 */
const val LOG_USER_PROPERTY_PROFILE_ID = "profile_id"
const val LOG_USER_PROPERTY_USERNAME = "username"
const val LOG_USER_PROPERTY_INVITE_CODE = "invite_code"
const val LOG_USER_PROPERTY_VERSION_CODE = "version_code"
const val LOG_USER_PROPERTY_REFERRAL_USER = "referral_user"
const val LOG_USER_PROPERTY_LOCAL_TIME = "local_time"


/**
 * Event names on the LOG_ side, one per area of the app, such as channels, web socket, use cases,
 * view models, stream player and UI.
 */
const val LOG_EVENT_CHANNEL_HISTORY = "channel_history"
const val LOG_EVENT_WEB_SOCKET = "web_socket"
const val LOG_EVENT_STATE_RECOVERY = "state_recovery"
const val LOG_EVENT_PUBLISH_CHANNEL = "publish_channel"
const val LOG_EVENT_UNSUBSCRIBE_CHANNEL = "unsubscribe_channel"
const val LOG_EVENT_USE_CASE = "use_case"
const val LOG_EVENT_VM = "view_model"
const val LOG_EVENT_SUBSCRIBE_CHANNEL = "subscribe_channel"
const val LOG_EVENT_COROUTINE_CHANNEL = "coroutine_channel"
const val LOG_EVENT_STREAM_PLAYER = "stream_player"
const val LOG_EVENT_UI = "ui"
const val LOG_EVENT_FRAGMENT_CONTAINER = "fragment_container"

/**
 * Popup names are recorded as values, not as event names. The Turkish words are the exact text
 * that is stored.
 */
const val ANALYTICS_SHOW_POPUP_NAME_ABLY_CON_ERROR = "ably_conn_error"
const val ANALYTICS_SHOW_POPUP_NAME_LATE = "late"
const val ANALYTICS_SHOW_POPUP_NAME_EXTRA_LIFE = "extra_life"
const val ANALYTICS_SHOW_POPUP_NAME_KAZANDIN = "kazandin"
const val ANALYTICS_SHOW_POPUP_NAME_TAMAMLADIN = "tamamladin"

const val LOG_EVENT_CONTEST = "contest"
const val LOG_EVENT_ENCRYPTION = "encryption"

/**
 * Keys inside a log event bundle. The interceptor writes the literals "message" and
 * "response_code", which equal LOG_PARAM_MESSAGE and LOG_PARAM_RESPONSE_CODE, so changing these
 * values would split one key into two.
 */
const val LOG_PARAM_CONNECTION_STATE = "connection_state"
const val LOG_PARAM_DATA = "data"
const val LOG_PARAM_CHANNEL_NAME = "channel_name"
const val LOG_PARAM_CALLER = "caller"
const val LOG_PARAM_MESSAGE = "message"
const val LOG_PARAM_EXCEPTION = "exception"
const val LOG_PARAM_RESPONSE_CODE = "response_code"

/**
 * Fixed text logged when a channel name is empty.
 */
const val LOG_VALUE_CHANNEL_NAME_EMPTY = "Channel Name is Empty!"

/**
 * LOG_EVENT_API is the event the interceptor uses for responses that are neither 200 nor 401.
 * LOG_EVENT_REFRESH_TOKEN has the same value as ANALYTICS_API_REQUEST_REFRESH_TOKEN.
 */
const val LOG_EVENT_DESERIALIZE = "deserialize"
const val LOG_EVENT_SIGN_OUT = "sign_out"
const val LOG_EVENT_REFRESH_TOKEN = "refresh_token"
const val LOG_EVENT_PURCHASE = "purchase"
const val LOG_EVENT_SERVER_OFFSET = "server_offset"
const val LOG_EVENT_SHOW_POPUP = "show_popup"
const val LOG_EVENT_FILE_SYSTEM = "file_system"
const val LOG_EVENT_API = "api"
const val LOG_EVENT_LOG_TIME = "logtime"
const val LOG_EVENT_LOCAL_STORAGE = "local_storage"



/**
 * Cashout method values: bank transfer by IBAN or the "param" method.
 */
const val ANALYTICS_CASHOUT_METHOD_IBAN = "iban"
const val ANALYTICS_CASHOUT_METHOD_PARAM = "param"


/**
 * Names for API request events. The interceptor reports failed token refreshes under
 * ANALYTICS_API_REQUEST_REFRESH_TOKEN. VERIFY_PURCHASE shares "purchase" with LOG_EVENT_PURCHASE.
 */
const val ANALYTICS_API_REQUEST_COMPLETE_REGISTRATION = "complete_registration"
const val ANALYTICS_API_REQUEST_SMS_CONFIRMATION = "sms_verif_callback"
const val ANALYTICS_API_REQUEST_FETCH_PRESET = "fetch_preset"
const val ANALYTICS_API_REQUEST_PRESENT_USERS = "contest_presence"
const val ANALYTICS_API_REQUEST_SAY_HI = "say_hi"
const val ANALYTICS_API_REQUEST_JOIN_CONTEST = "contest_join"
const val ANALYTICS_API_REQUEST_GET_HOME = "home"
const val ANALYTICS_API_REQUEST_DEMAND_SMS_VERIFICATION = "sms_verif_demand"
const val ANALYTICS_API_REQUEST_CASHOUT_PARAM = "cashout_param"
const val ANALYTICS_API_REQUEST_CASHOUT_IBAN = "cashout_iban"
const val ANALYTICS_API_REQUEST_UPLOAD_AVATAR = "avatar_upload_total"
const val ANALYTICS_API_REQUEST_VERIFY_PURCHASE = "purchase"
const val ANALYTICS_API_REQUEST_SET_REFERRAL = "referral_user"
const val ANALYTICS_API_REQUEST_REFRESH_TOKEN = "refresh_token"
const val ANALYTICS_API_REQUEST_SERVER_TIME = "ably_server_time"
const val ANALYTICS_API_REQUEST_HISTORY = "ably_history"
const val ANALYTICS_API_REQUEST_LEADERBOARD = "leaderboard"


/**
 * Click names. The two cashout entries carry the same values as ANALYTICS_API_REQUEST_CASHOUT_IBAN
 * and CASHOUT_PARAM.
 */
const val ANALYTICS_CLICK_NAME_BANK_TRANSFER = "cashout_iban"
const val ANALYTICS_CLICK_NAME_PARAM_TRANSFER = "cashout_param"
const val ANALYTICS_CLICK_NAME_USE_EXTRA_LIFE = "extra_life_use"
const val ANALYTICS_CLICK_NAME_DONT_USE_EXTRA_LIFE = "extra_life_dont_use"
const val ANALYTICS_CLICK_NAME_COMPLETE_REGISTER = "complete_registration"
const val ANALYTICS_CLICK_NAME_PRESENT_USERS = "contest_present_users"
const val ANALYTICS_CLICK_NAME_SMS_SEND = "sms_gonder"
const val ANALYTICS_CLICK_NAME_SMS_CONFIRM = "sms_kod_dogrula"
const val ANALYTICS_CLICK_NAME_SMS_RESEND = "tekrar_sms_gonder"
const val ANALYTICS_CLICK_NAME_FROM_GALLERY = "avatar_from_gallery"
const val ANALYTICS_CLICK_NAME_FROM_CAMERA = "avatar_from_camera"
const val ANALYTICS_CLICK_NAME_HOME_SHARE_REFERRAL = "share_referral_main"
const val ANALYTICS_CLICK_NAME_SHOP_SHARE_REFERRAL = "share_referral_shop"
const val ANALYTICS_CLICK_NAME_SET_REFERRAL = "set_referral_user"
const val ANALYTICS_CLICK_NAME_INSTAGRAM = "instagram"
const val ANALYTICS_CLICK_NAME_FACEBOOK = "facebook"
const val ANALYTICS_CLICK_NAME_TWITTER = "twitter"
const val ANALYTICS_CLICK_NAME_YOUTUBE = "youtube"
const val ANALYTICS_CLICK_NAME_CLOSE_VIA_LOGO = "contest_close_via_logo"
const val ANALYTICS_CLICK_NAME_RATE = "rate"
const val ANALYTICS_CLICK_NAME_SHARE_KAZANDIN = "share_kazandin"
const val ANALYTICS_CLICK_NAME_SHARE_TAMAMLADIN = "share_tamamladin"



/**
 * User property names, each followed by its allowed values. The total_earning buckets are
 * contiguous, non-overlapping ranges, so an earning of 750 is stored as "501-1000" and 50001 or
 * more as "50001+".
 */
const val ANALYTICS_USER_PROPERTY_MADE_PURCHASE = "made_purchase"
const val ANALYTICS_USER_MADE_PURCHASE_YES = "yes"
const val ANALYTICS_USER_MADE_PURCHASE_NO = "no"
const val ANALYTICS_USER_PROPERTY_PLATFORM = "platform"
const val ANALYTICS_USER_PLATFORM_ANDROID = "Android"
const val ANALYTICS_USER_PROPERTY_TOTAL_EARNING = "total_earning"
const val ANALYTICS_USER_T_EARNING_0 = "0"
const val ANALYTICS_USER_T_EARNING_1_50 = "1-50"
const val ANALYTICS_USER_T_EARNING_51_100 = "51-100"
const val ANALYTICS_USER_T_EARNING_101_500 = "101-500"
const val ANALYTICS_USER_T_EARNING_501_1000 = "501-1000"
const val ANALYTICS_USER_T_EARNING_1001_5000 = "1001-5000"
const val ANALYTICS_USER_T_EARNING_5001_10000 = "5001-10000"
const val ANALYTICS_USER_T_EARNING_10001_50000 = "10001-50000"
const val ANALYTICS_USER_T_EARNING_50001_ = "50001+"

/**
 * Registration event with its country and referral parameters. ANALYTICS_LOGIN_METHOD_SMS names
 * the only login method listed here.
 */
const val ANALYTICS_EVENT_COMPLETE_REGISTRATION = "complete_registration"
const val ANALYTICS_PARAM_COUNTRY_CODE = "country_code"
const val ANALYTICS_PARAM_REFERRAL_ENTERED = "referral_entered"
const val ANALYTICS_LOGIN_METHOD_SMS = "sms"

/**
 * Wildcard use event and the three wildcard names. "extra_life" is also a popup name value.
 */
const val ANALYTICS_EVENT_USE_WILDCARD = "use_wildcard"
const val ANALYTICS_USE_WILDCARD_NAME_DOUBLE_ANSWER = "double_answer"
const val ANALYTICS_USE_WILDCARD_NAME_EXTRA_LIFE = "extra_life"
const val ANALYTICS_USE_WILDCARD_NAME_ELIMINATE_CHOICE = "eliminate_choice"


const val ANALYTICS_EVENT_SEND_MESSAGE = "send_message_click"

/**
 * Parameter keys and event names for message sending and SMS requests.
 */
const val ANALYTICS_PARAM_DELAY_REQUIRED = "delay_required"
const val ANALYTICS_EVENT_SMS_REQUEST = "sms_request"
const val ANALYTICS_PARAM_IS_SUCCESS = "is_success"
const val ANALYTICS_PARAM_CHAR_COUNT = "character_count"
const val ANALYTICS_EVENT_CLICK = "click"

const val ANALYTICS_EVENT_PURCHASE_CLICK = "purchase_click"
const val ANALYTICS_PURCHASE_CLICK_NAME_PURCHASE = "purchase_"


/**
 * Key for the HTTP status in API request events.
 */
const val ANALYTICS_PARAM_HTTP_CODE = "http_code"

const val ANALYTICS_EVENT_API_REQUEST = "api_request"

const val ANALYTICS_PARAM_COUNT = "count"
const val ANALYTICS_EVENT_MULTIPLE_CHOICE_CANCEL = "double_answer_cancel"
const val ANALYTICS_EVENT_LOGOUT = "logout"

const val ANALYTICS_EVENT_SHOW_POPUP = "show_popup"

const val ANALYTICS_EVENT_CASHOUT_REQUEST = "cashout_request"
const val ANALYTICS_EVENT_EMAIL_FEEDBACK = "email_feedback"

/**
 * Server time offset and late or empty socket time events, with their offset and duration keys.
 */
const val ANALYTICS_EVENT_SERVER_TIME_OFFSET = "server_time_offset"
const val ANALYTICS_EVENT_SOCKET_LATE = "socket_late_event"
const val ANALYTICS_PARAM_OFFSET = "offset"

const val ANALYTICS_EVENT_SOCKET_TIME_EMPTY = "socket_time_empty"
const val ANALYTICS_PARAM_DURATION = "duration"
