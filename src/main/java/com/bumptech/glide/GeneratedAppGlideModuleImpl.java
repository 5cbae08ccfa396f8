/*
 * Feeds the app's Glide configuration into Glide: options, component registration and the
 * manifest-parsing flag are forwarded to one GlideAppExtension, while registerComponents first
 * lets the OkHttp integration register its components. That one extension instance, made in the
 * constructor, is the only state and serves every callback. getRequestManagerFactory hands Glide
 * the factory that builds its request managers.
 */
package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.integration.okhttp3.OkHttpLibraryGlideModule;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.evnetia.oynakazan.presentation.AppRequestManager;
import com.evnetia.oynakazan.presentation.GlideAppExtension;

import java.util.Collections;
import java.util.Set;

/**
 * What Glide's annotation processor generates for the app's @GlideModule (GlideAppExtension), written
 * out by hand because the processor does not run over Kotlin sources here. Glide loads this class by
 * name; its request manager factory makes the AppRequestManager instances GlideRequestManagers casts to.
 * Kept beside the other generated-API classes; its package must be Glide's (it extends a package-private
 * Glide class).
 */
@SuppressWarnings("deprecation")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final GlideAppExtension appGlideModule;

    public GeneratedAppGlideModuleImpl(Context context) {
        // One GlideAppExtension per instance; every forwarding method below uses this same object.
        appGlideModule = new GlideAppExtension();
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // OkHttp registers before the app module, so anything the app module appends, prepends or
        // replaces is applied on top of the OkHttp components already in the registry.
        new OkHttpLibraryGlideModule().registerComponents(context, glide, registry);
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    @NonNull
    public Set<Class<?>> getExcludedModuleClasses() {
        // An empty set excludes no module, so nothing found by manifest parsing is skipped.
        return Collections.emptySet();
    }

    @Override
    @NonNull
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        return new RequestManagerRetriever.RequestManagerFactory() {
            @NonNull
            @Override
            public RequestManager build(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
                                        @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
                // A new AppRequestManager for each build, given exactly Glide's four arguments in
                // the same order.
                return new AppRequestManager(glide, lifecycle, treeNode, context);
            }
        };
    }
}
