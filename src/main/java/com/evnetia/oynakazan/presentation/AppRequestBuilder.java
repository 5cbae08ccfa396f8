package com.evnetia.oynakazan.presentation;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * Request builder whose chaining methods return AppRequestBuilder. Instances are made by
 * AppRequestManager.as.
 */
public class AppRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    /**
     * The constructor is package-private, so only classes in this package can create a builder.
     */
    AppRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context androidContext) {
        super(glide, requestManager, transcodeClass, androidContext);
    }

    public AppRequestBuilder<TranscodeType> skipMemoryCache(boolean skip) {
        if (a() instanceof AppRequestOptions) {
            b = ((AppRequestOptions) a()).onlyRetrieveFromCache(skip);
        } else {
            b = new AppRequestOptions().applyOptions(b).onlyRetrieveFromCache(skip);
        }
        return this;
    }

    public AppRequestBuilder<TranscodeType> priority(DiskCacheStrategy priority) {
        if (a() instanceof AppRequestOptions) {
            b = ((AppRequestOptions) a()).diskCacheStrategy(priority);
        } else {
            b = new AppRequestOptions().applyOptions(b).diskCacheStrategy(priority);
        }
        return this;
    }

    public AppRequestBuilder<TranscodeType> centerCrop() {
        if (a() instanceof AppRequestOptions) {
            b = ((AppRequestOptions) a()).fitCenter();
        } else {
            b = new AppRequestOptions().applyOptions(b).fitCenter();
        }
        return this;
    }

    public AppRequestBuilder<TranscodeType> dontTransition() {
        if (a() instanceof AppRequestOptions) {
            b = ((AppRequestOptions) a()).dontTransform();
        } else {
            b = new AppRequestOptions().applyOptions(b).dontTransform();
        }
        return this;
    }

    // Method Overrides to support the Builder pattern.

    @Override
    public AppRequestBuilder<TranscodeType> apply(RequestOptions o) {
        // The cast assumes the library returns this same builder, and throws ClassCastException
        // otherwise.
        return (AppRequestBuilder<TranscodeType>) super.apply(o);
    }

    @Override
    public AppRequestBuilder<TranscodeType> transition(TransitionOptions<?, ? super TranscodeType> transitionOptions) {
        return (AppRequestBuilder<TranscodeType>) super.transition(transitionOptions);
    }

    @Override
    public RequestBuilder<TranscodeType> a(RequestBuilder<TranscodeType> requestBuilder) {
        // thumbnail calls super.a, not a. Calling a would route back here and recurse.
        return thumbnail(requestBuilder);
    }

    public AppRequestBuilder<TranscodeType> thumbnail(RequestBuilder<TranscodeType> requestBuilder) {
        return (AppRequestBuilder<TranscodeType>) super.a(requestBuilder);
    }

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
    public RequestBuilder<TranscodeType> b() {
        return clone();
    }

    @Override
    public AppRequestBuilder<TranscodeType> clone() {
        // clone calls super.b(). Calling b() would bounce between b and clone forever.
        return (AppRequestBuilder<TranscodeType>) super.b();
    }
}
