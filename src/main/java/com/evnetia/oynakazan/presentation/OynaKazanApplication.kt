/*
 * Sets up the app process. attachBaseContext installs multidex, and onCreate then subscribes to
 * process lifecycle events, starts Koin with every dependency module, loads saved screen metrics,
 * and configures Bugfender logging, StateSaver and OneSignal push handling. Process ON_START and
 * ON_STOP events set a shared static flag, which other code reads through isInBackground().
 */
package com.evnetia.oynakazan.presentation

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDex
import com.bugfender.sdk.Bugfender
import com.evernote.android.state.StateSaver
import com.evnetia.oynakazan.data.di.apiServicesModule
import com.evnetia.oynakazan.data.di.databaseModule
import com.evnetia.oynakazan.data.di.networkModule
import com.evnetia.oynakazan.data.di.repositoryModule
import com.evnetia.oynakazan.domain.modules.DomainModuleDefinition
import com.evnetia.oynakazan.domain.modules.ViewModuleDefinition
import com.evnetia.oynakazan.domain.modules.domainModule
import com.evnetia.oynakazan.presentation.model.uiResultMapperDIModule
import com.evnetia.oynakazan.presentation.billing.billingModule
import com.evnetia.oynakazan.presentation.notification.NotificationHandler
import com.evnetia.oynakazan.presentation.notification.ResultHandler
import com.evnetia.oynakazan.presentation.ui.auth.authModule
import com.evnetia.oynakazan.presentation.ui.auth.viewModule
import com.evnetia.oynakazan.presentation.ui.contest.contestModule
import com.evnetia.oynakazan.presentation.ui.contest.winners.winnersModule
import com.evnetia.oynakazan.presentation.ui.countrycode.countryCodeModule
import com.evnetia.oynakazan.presentation.ui.enterance.activity.entranceModule
import com.evnetia.oynakazan.presentation.ui.editprofile.profileModule
import com.evnetia.oynakazan.presentation.ui.home.home.homeModule
import com.evnetia.oynakazan.presentation.ui.home.leaderboard.leaderboardModule
import com.evnetia.oynakazan.presentation.ui.home.banktransfer.earningsModule
import com.onesignal.OneSignal
import org.koin.android.ext.android.get
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.logger.EmptyLogger
import org.koin.core.qualifier.named

open class OynaKazanApplication : Application(), LifecycleObserver {

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // This runs in attachBaseContext so that secondary dex files can be loaded before onCreate
        // or any later class loading needs them.
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        observeProcessLifecycle()
        initKoin()
        // This must come after initKoin, because the preferences are looked up in the Koin
        // container that it starts, and the lookup would fail before that.
        initUiPreferences()
        initBugfender()
        initAppState()
        initOneSignal()
    }

    companion object {
        /**
         * True while the whole app process is stopped (no activity visible).
         */
        private var isInBackground = false;

        /**
         * Reads the flag written by the lifecycle callbacks below; it starts false and stays false
         * until the first process ON_STOP.
         */
        fun isInBackground(): Boolean {
            return isInBackground;
        }
    }

    /**
     * ProcessLifecycleOwner sends ON_STOP once for the whole process, after its last activity
     * stops, not once for each activity.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackground() {
        isInBackground = true
    }

    /**
     * ON_START arrives when the first activity of the process starts, which clears the background
     * flag.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForeground() {
        isInBackground = false;
    }

    private fun observeProcessLifecycle() {
    val lifecycleOwner = ProcessLifecycleOwner.get()
    val lifecycle = lifecycleOwner.lifecycle
    lifecycle.addObserver(this)
}

    /**
     * Koin can resolve a definition's dependencies only if they are declared in one of the modules
     * listed here.
     */
    private fun initKoin() {
        val modules = listOf(
            networkModule,
            repositoryModule,
            apiServicesModule,
            databaseModule,
            domainModule,
            DomainModuleDefinition,
            uiResultMapperDIModule,
            entranceModule,
            profileModule,
            authModule,
            leaderboardModule,
            homeModule,
            contestModule,
            viewModule,
            ViewModuleDefinition.viewModule,
            winnersModule,
            countryCodeModule,
            billingModule,
            earningsModule
        )

        startKoin {
            // EmptyLogger keeps Koin from writing its own log output.
            logger(EmptyLogger())
            // Lets module definitions reach the application Context through androidContext().
            androidContext(this@OynaKazanApplication)
            modules(modules)
        }
    }

    private fun initUiPreferences() {
        // get is Koin's Android extension on the Application, and the qualifier selects the
        // SharedPreferences bound under the name ui_prefs; loadPreferences copies the saved values
        // into the top-level screen properties.
        val uiPrefs: SharedPreferences = get(named("ui_prefs"))
        loadPreferences(uiPrefs)
    }

    private fun initBugfender() {
        Bugfender.init(this, "YOUR_BUGFENDER_APP_KEY", false)
        // Caps Bugfender's on-device log storage at 3 * 1024 * 1024 = 3,145,728 bytes.
        Bugfender.setMaximumLocalStorageSize(3 * 1024 * 1024L);
    }

    private fun initAppState() {
        // Turns on StateSaver for every activity and support fragment, so their annotated fields
        // are saved and restored with instance state.
        StateSaver.setEnabledForAllActivitiesAndSupportFragments(this, true)
    }

    private fun initOneSignal() {
        // With in-focus display set to None, OneSignal shows no alert while the app is in front.
        // Opened notifications go to ResultHandler and received ones to NotificationHandler, and
        // the device is unsubscribed when notifications are disabled.
        OneSignal.startInit(this)
            .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.None)
            .setNotificationOpenedHandler(ResultHandler())
            .setNotificationReceivedHandler(NotificationHandler())
            .unsubscribeWhenNotificationsAreDisabled(true)
            .init();

        // Keeps the OneSignal SDK from sharing the device location.
        OneSignal.setLocationShared(false)
    }

}
