/*
 * Subclasses Glide's request builder so that every chained call here returns AppRequestBuilder
 * instead of the library's base type. App code can then chain these calls without casting. Each
 * method calls the library version and casts its result to this class. The casts rely on the
 * builder having been created as an AppRequestBuilder, which AppRequestManager.as does.
 */
package com.evnetia.oynakazan.presentation;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.BaseRequestOptions;

public class AppRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    /**
     * The constructor is package-private, so builders are made from within this package, as
     * AppRequestManager.as does, and not by app code directly.
     */
    AppRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context androidContext) {
        super(glide, requestManager, transcodeClass, androidContext);
    }

    public AppRequestBuilder<TranscodeType> skipMemoryCache(boolean skip) {
        return (AppRequestBuilder<TranscodeType>) super.skipMemoryCache(skip);
    }

    public AppRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy strategy) {
        return (AppRequestBuilder<TranscodeType>) super.diskCacheStrategy(strategy);
    }

    public AppRequestBuilder<TranscodeType> centerCrop() {
        return (AppRequestBuilder<TranscodeType>) super.centerCrop();
    }

    public AppRequestBuilder<TranscodeType> dontTransform() {
        return (AppRequestBuilder<TranscodeType>) super.dontTransform();
    }

    // Method Overrides to support the Builder pattern.

    @Override
    public AppRequestBuilder<TranscodeType> apply(BaseRequestOptions<?> o) {
        return (AppRequestBuilder<TranscodeType>) super.apply(o);
    }

    @Override
    public AppRequestBuilder<TranscodeType> transition(TransitionOptions<?, ? super TranscodeType> transitionOptions) {
        return (AppRequestBuilder<TranscodeType>) super.transition(transitionOptions);
    }

    /**
     * Accepts only a thumbnail builder of the same result type, so the thumbnail and the main
     * request decode to the same class.
     */
    public AppRequestBuilder<TranscodeType> thumbnail(RequestBuilder<TranscodeType> requestBuilder) {
        return (AppRequestBuilder<TranscodeType>) super.thumbnail(requestBuilder);
    }

    /**
     * The three load overloads only narrow the return type and pass the model to the library
     * unchanged.
     */
    @Override
    public AppRequestBuilder<TranscodeType> load(Object model) {
        return (AppRequestBuilder<TranscodeType>) super.load(model);
    }

    @Override
    public AppRequestBuilder<TranscodeType> load(String string) {
        return (AppRequestBuilder<TranscodeType>) super.load(string);
    }

    @Override
    public AppRequestBuilder<TranscodeType> load(Integer resourceId) {
        return (AppRequestBuilder<TranscodeType>) super.load(resourceId);
    }

    @Override
    public AppRequestBuilder<TranscodeType> clone() {
        return (AppRequestBuilder<TranscodeType>) super.clone();
    }
}
