// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics, Fabric), not the real library:
// it only keeps the user identity it is told in memory.
package com.crashlytics.android

object Crashlytics {

    /** The last user identifier set. */
    @Volatile
    var userIdentifierSet: String? = null
        private set

    /** The last user name set. */
    @Volatile
    var userNameSet: String? = null
        private set

    @JvmStatic
    fun setUserIdentifier(identifier: String?) {
        userIdentifierSet = identifier
    }

    @JvmStatic
    fun setUserName(name: String?) {
        userNameSet = name
    }
}
