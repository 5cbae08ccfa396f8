/*
 * Builds the app's Koin object graph: SharedPreferences files, three OkHttp clients each wrapped
 * by its own Retrofit instance, the API interfaces created from those Retrofits, the repositories
 * that use them, and a Room database with its DAOs. Requests flow from an OkHttp client through
 * its Retrofit to an API singleton and on to a repository, with each link matched by type plus one
 * of the qualifiers "api", "refreshToken" or "ably_api". The modules refer to one another's
 * definitions, so all must be loaded before the first lookup.
 */
package com.evnetia.oynakazan.data.di

import android.content.Context
import android.os.Build
import androidx.room.Room
import com.google.gson.Gson
import com.evnetia.oynakazan.data.datasource.ably.AuthApi
import com.evnetia.oynakazan.data.datasource.ably.CashoutApi
import com.evnetia.oynakazan.data.datasource.ably.ContestApi
import com.evnetia.oynakazan.data.datasource.ably.HomeApi
import com.evnetia.oynakazan.data.datasource.ably.LeaderboardApi
import com.evnetia.oynakazan.data.datasource.ably.ProfileApi
import com.evnetia.oynakazan.data.datasource.ably.TimeApi
import com.evnetia.oynakazan.data.datasource.ably.TokenRefreshInterceptor
import com.evnetia.oynakazan.data.datasource.local.AppDatabase
import com.evnetia.oynakazan.data.network.TlsSocketFactory
import com.evnetia.oynakazan.data.repository.AblyDataRepository
import com.evnetia.oynakazan.data.repository.AuthRepositoryImpl
import com.evnetia.oynakazan.data.repository.ContestRepositoryImpl
import com.evnetia.oynakazan.data.repository.EarningsRepositoryImpl
import com.evnetia.oynakazan.data.repository.HomeRepositoryImpl
import com.evnetia.oynakazan.data.repository.LeaderboardRepositoryImpl
import com.evnetia.oynakazan.data.repository.ProfileRepository
import com.evnetia.oynakazan.data.repository.TokenRepository
import com.evnetia.oynakazan.data.rx.AnalyticsLoggerImpl
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.repository.AuthRepository
import com.evnetia.oynakazan.domain.repository.ContestRepository
import com.evnetia.oynakazan.domain.repository.EarningsRepository
import com.evnetia.oynakazan.domain.repository.HomeRepository
import com.evnetia.oynakazan.domain.repository.LeaderboardRepository
import com.evnetia.oynakazan.domain.repository.StatsRepository
import com.evnetia.oynakazan.domain.repository.TickRepository
import okhttp3.Cache
import okhttp3.CertificatePinner
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.TlsVersion
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.TimeUnit

// The API base URL: the JVM system property oynakazan.api.baseUrl (read when Retrofit is built), else the placeholder
private val apiBaseUrl: String get() = System.getProperty("oynakazan.api.baseUrl", "https://api.backend.example/prod/")
// The realtime service's REST URL: from the JVM system property oynakazan.realtime.address ("host:port", plain
// HTTP), else the service's own host
private val realtimeRestUrl: String get() = System.getProperty("oynakazan.realtime.address")?.let { "http://$it/" } ?: "https://rest.ably.io/"

/**
 * Several definitions here share a type (SharedPreferences, OkHttpClient, Retrofit), so each
 * carries a qualifier, and a lookup has to name the same qualifier to get it.
 */
val networkModule = module {
    // Each single is created at its first lookup and then reused for the life of the Koin
    // container.
    single(named("app_prefs")) { androidContext().getSharedPreferences("com.oynakazanapp.android", Context.MODE_PRIVATE) }
    single(named("ui_prefs")) { androidContext().getSharedPreferences("com.oynakazanapp.android.ui.prefs", Context.MODE_PRIVATE) }
    single(named("bprfs")) { androidContext().getSharedPreferences("com.oynakazanapp.android.bprfs", Context.MODE_PRIVATE) }
    single(named("contest_info_prefs")) { androidContext().getSharedPreferences("c_i", Context.MODE_PRIVATE) }
    // The preferences file name is the first injection parameter
    factory(named("contest_pref")) { androidContext().getSharedPreferences(it.get(0) as String, Context.MODE_PRIVATE) }

    // One Gson instance is shared by all three Retrofit converter factories below.
    single { Gson() }

    single<AnalyticsTracker> { AnalyticsLoggerImpl(androidContext()) }

    // A factory, so each lookup builds a new interceptor; only the "api" client asks for one.
    factory { TokenRefreshInterceptor(get(), get()) }

    // Koin keys definitions by type plus qualifier, so this OkHttpClient and the Retrofit under
    // the same "api" name further down do not clash.
    single(named("api")) {
        // 15 * 1024 * 1024 = 15,728,640 bytes, computed as Int (well within range) and then
        // widened for Cache.
        val cacheSize = (15 * 1024 * 1024).toLong()
        // The cache directory gets a new random name each time this definition is built, so a
        // later Koin start writes to a different directory than an earlier one.
        val tempDir = File(androidContext().cacheDir, java.util.UUID.randomUUID().toString())
        val cache = Cache(tempDir, cacheSize)
        val client = OkHttpClient.Builder()
                .cache(cache)
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)

        // From API 21 up, connections are restricted to the MODERN_TLS cipher suites with TLS 1.2
        // only; below that, TlsSocketFactory and its systemDefaultTrustManager supply the sockets
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val cs = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .tlsVersions(TlsVersion.TLS_1_2)
                    .build()
            client.connectionSpecs(listOf(cs))
        } else {
            try {
                val sslFactory = TlsSocketFactory()
                client.sslSocketFactory(sslFactory, sslFactory.systemDefaultTrustManager)
            } catch (e: KeyManagementException) {
                e.printStackTrace()
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            }

        }

        // A host matching the wildcard pattern is accepted if any one of the three pins matches a
        // certificate in its chain; hosts that don't match the pattern, such as a base URL
        // supplied through the system property, are not pinned.
        val certificatePinner = CertificatePinner.Builder()
                .add("*.execute-api.eu-west-1.amazonaws.com", "sha256/SX6KTtrsxCU48tUvguV5ZRE8RWpQ0vBA0Ij0sx+OdnM=")
                .add("*.execute-api.eu-west-1.amazonaws.com", "sha256/JSMzqOOrtyOT1kmau6zKhgT676hGgczD5VMdRMyJZFA=")
                .add("*.execute-api.eu-west-1.amazonaws.com", "sha256/++MBgDH5WGvL9Bcn5Be30cRcL0f5O+NyoXuWtQdX1aI=")
                .build()

        client.certificatePinner(certificatePinner)

        // Every request made through the "api" Retrofit passes through this interceptor.
        client.addInterceptor(get<TokenRefreshInterceptor>())
        client.build()
    }

    // Same setup as the "api" client, but no TokenRefreshInterceptor is added, so requests on this
    // client bypass it.
    single(named("refreshToken")) {
        val cacheSize = (15 * 1024 * 1024).toLong()
        val tempDir = File(androidContext().cacheDir, java.util.UUID.randomUUID().toString())
        val cache = Cache(tempDir, cacheSize)
        val client = OkHttpClient.Builder()
                .cache(cache)
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val cs = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .tlsVersions(TlsVersion.TLS_1_2)
                    .build()
            client.connectionSpecs(listOf(cs))
        } else {
            try {
                val sslFactory = TlsSocketFactory()
                client.sslSocketFactory(sslFactory, sslFactory.systemDefaultTrustManager)
            } catch (e: KeyManagementException) {
                e.printStackTrace()
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            }

        }

        val certificatePinner = CertificatePinner.Builder()
                .add("*.execute-api.eu-west-1.amazonaws.com", "sha256/SX6KTtrsxCU48tUvguV5ZRE8RWpQ0vBA0Ij0sx+OdnM=")
                .add("*.execute-api.eu-west-1.amazonaws.com", "sha256/JSMzqOOrtyOT1kmau6zKhgT676hGgczD5VMdRMyJZFA=")
                .add("*.execute-api.eu-west-1.amazonaws.com", "sha256/++MBgDH5WGvL9Bcn5Be30cRcL0f5O+NyoXuWtQdX1aI=")
                .build()

        client.certificatePinner(certificatePinner)

        client.build()
    }

    // Built with no TLS restriction, certificate pinning or interceptor, so it works with the
    // plain-HTTP address that realtimeRestUrl can yield.
    single(named("ably_api")) {
        val cacheSize = (15 * 1024 * 1024).toLong()
        val tempDir = File(androidContext().cacheDir, java.util.UUID.randomUUID().toString())
        val cache = Cache(tempDir, cacheSize)
        OkHttpClient.Builder()
                .cache(cache)
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS).build()
    }

    // Retrofit expects a base URL ending in "/"; the default does, and any value set through the
    // system property must as well.
    single(named("api")) {
        Retrofit.Builder()
                .baseUrl(apiBaseUrl)
                .addConverterFactory(GsonConverterFactory.create(get()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(get(named("api")))
                .build()
    }

    single(named("refreshToken")) {
        Retrofit.Builder()
                .baseUrl(apiBaseUrl)
                .addConverterFactory(GsonConverterFactory.create(get()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(get(named("refreshToken")))
                .build()
    }

    single(named("ably_api")) {
        Retrofit.Builder()
                .baseUrl(realtimeRestUrl)
                .addConverterFactory(GsonConverterFactory.create(get()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(get(named("ably_api")))
                .build()
    }
}

/**
 * The two AuthApi instances need qualifiers because they share a type; the others are unqualified
 * and are resolved by type through a plain get().
 */
val apiServicesModule = module {
    // This AuthApi sends its requests through the client that has the token interceptor.
    single(named("api")) { get<Retrofit>(named("api")).create(AuthApi::class.java) }

    // This AuthApi sends its requests through the client without the interceptor.
    single(named("refreshToken")) { get<Retrofit>(named("refreshToken")).create(AuthApi::class.java) }

    single { get<Retrofit>(named("api")).create(ProfileApi::class.java) }

    single { get<Retrofit>(named("api")).create(HomeApi::class.java) }

    single { get<Retrofit>(named("api")).create(LeaderboardApi::class.java) }

    single { get<Retrofit>(named("api")).create(ContestApi::class.java) }

    // TimeApi is the only interface built on the realtime service's Retrofit.
    single { get<Retrofit>(named("ably_api")).create(TimeApi::class.java) }

    single { get<Retrofit>(named("api")).create(CashoutApi::class.java) }
}

/**
 * Each unqualified get() resolves by the constructor parameter's type, so adding a second
 * definition of one of those types would need a qualifier here.
 */
val repositoryModule = module {
    // AuthRepositoryImpl receives the interceptor-backed AuthApi and the "app_prefs" file.
    single<AuthRepository> { AuthRepositoryImpl(get(named("api")), get(), get(), get(named("app_prefs")), get(), androidContext(), get()) }

    // TokenRepository is bound as StatsRepository and receives the AuthApi built on the
    // "refreshToken" client.
    single<StatsRepository> { TokenRepository(get(named("refreshToken")), get(), get()) }

    single<com.evnetia.oynakazan.domain.repository.ProfileRepository> { ProfileRepository(get(), get(), get(named("app_prefs")), get(), get()) }

    single<HomeRepository> { HomeRepositoryImpl(get(), get(), get(named("app_prefs")), get(named("contest_info_prefs")), get(), get(), androidContext(), get()) }

    single<LeaderboardRepository> { LeaderboardRepositoryImpl(get(), get(), get()) }

    single<ContestRepository> { ContestRepositoryImpl(get(), get(named("app_prefs")), get(), get()) }

    single<EarningsRepository> { EarningsRepositoryImpl(get(), get(), get(named("app_prefs")), get()) }

    single<TickRepository> { AblyDataRepository(get(), get()) }
}

/**
 * Both DAO definitions are derived from the one AppDatabase single, so they share its connection.
 */
val databaseModule = module {
    // allowMainThreadQueries stops Room from rejecting queries run on the main thread.
    single { Room.databaseBuilder(androidContext(), AppDatabase::class.java, "app.db").allowMainThreadQueries().build() }

    single { get<AppDatabase>().tokenEntityDao() }
    single { get<AppDatabase>().profileEntityDao() }
}
