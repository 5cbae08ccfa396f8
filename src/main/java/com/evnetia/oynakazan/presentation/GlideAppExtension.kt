/*
 * Configures Glide at component registration so that GlideUrl images are fetched as InputStreams
 * through an OkHttp client with a disk cache and ten-second timeouts.
 */
package com.evnetia.oynakazan.presentation

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.AppGlideModule
import java.io.File
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.OkHttpClient

@GlideModule
class GlideAppExtension : AppGlideModule() {
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
            val appContext = context.applicationContext
            // A random UUID folder name gives each registration its own cache directory, so
            // entries written under an earlier directory are not reused.
            val cacheDir = File(appContext.cacheDir, UUID.randomUUID().toString())
            // 5 * 1024 * 1024 = 5,242,880 bytes, widened to Long as the Cache constructor takes
            // it.
            val cacheSize = (5 * 1024 * 1024).toLong()

            val okHttpClient = OkHttpClient.Builder()
                .cache(Cache(cacheDir, cacheSize))
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build()

            // replace drops the existing GlideUrl-to-InputStream loaders, so these loads go only
            // through this client.
            registry.replace(GlideUrl::class.java, InputStream::class.java, OkHttpUrlLoader.Factory(okHttpClient))
    }
}
