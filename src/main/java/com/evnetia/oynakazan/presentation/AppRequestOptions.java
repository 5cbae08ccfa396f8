/*
 * Extends Glide's RequestOptions so that option chains return AppRequestOptions. The methods work
 * in pairs: an override of a library method forwards to a variant with an app-chosen name, and
 * that variant calls the library method through super and casts the result. Because of this
 * pairing, a variant that called the overriding method instead of super would loop between the two
 * until the stack overflows. AppRequestManager relies on applyOptions to turn options of another
 * type into this one.
 */
package com.evnetia.oynakazan.presentation;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

final public class AppRequestOptions extends RequestOptions implements Cloneable {

    // Library methods forwarded to the variants below that return this class.

    @Override
    public RequestOptions apply(BaseRequestOptions<?> options) {
        // Routes through applyOptions, which reaches RequestOptions.apply through super, so this
        // call does not come back here.
        return applyOptions(options);
    }

    @Override
    public RequestOptions downsample(DownsampleStrategy strategy) {
        return downsampleStrategy(strategy);
    }

    @Override
    public RequestOptions set(Option option, Object value) {
        return setOption(option, value);
    }

    @Override
    public RequestOptions optionalTransform(Transformation transformation) {
        return optionalTransformation(transformation);
    }

    @Override
    public RequestOptions decode(Class resourceClass) {
        return resourceClass(resourceClass);
    }

    @Override
    public AppRequestOptions clone() {
        return copy();
    }

    @Override
    public AppRequestOptions sizeMultiplier(float sizeMultiplier) {
        // Each cast in this class holds only while the object the library returns is an
        // AppRequestOptions.
        return (AppRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    public AppRequestOptions skipMemoryCache(boolean skipMemoryCache) {
        return (AppRequestOptions) super.skipMemoryCache(skipMemoryCache);
    }

    @Override
    public AppRequestOptions diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return (AppRequestOptions) super.diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public AppRequestOptions priority(Priority priority) {
        return (AppRequestOptions) super.priority(priority);
    }

    public AppRequestOptions onlyRetrieveFromCache(boolean onlyRetrieveFromCache) {
        return (AppRequestOptions) super.onlyRetrieveFromCache(onlyRetrieveFromCache);
    }

    @Override
    public AppRequestOptions override(int width, int height) {
        return (AppRequestOptions) super.override(width, height);
    }

    /**
     * Goes to super.optionalTransform directly. Calling optionalTransform here would reenter the
     * override above and recurse.
     */
    public AppRequestOptions optionalTransformation(Transformation transformation) {
        return (AppRequestOptions) super.optionalTransform(transformation);
    }

    public AppRequestOptions copy() {
        // This must call super.clone(), not clone(): clone() forwards to copy(), so calling it
        // here would never return.
        return (AppRequestOptions) super.clone();
    }

    /**
     * This is the typed counterpart of set. The Option's type parameter makes the compiler check
     * that value matches, which the raw set override does not.
     */
    public <T> AppRequestOptions setOption(Option<T> option, T value) {
        return (AppRequestOptions) super.set(option, value);
    }

    public AppRequestOptions resourceClass(Class<?> resourceClass) {
        return (AppRequestOptions) super.decode(resourceClass);
    }

    public AppRequestOptions downsampleStrategy(DownsampleStrategy strategy) {
        return (AppRequestOptions) super.downsample(strategy);
    }

    public AppRequestOptions centerCrop() {
        return (AppRequestOptions) super.centerCrop();
    }

    public AppRequestOptions fitCenter() {
        return (AppRequestOptions) super.fitCenter();
    }

    public AppRequestOptions centerInside() {
        return (AppRequestOptions) super.centerInside();
    }

    public AppRequestOptions circleCrop() {
        return (AppRequestOptions) super.circleCrop();
    }

    public AppRequestOptions dontTransform() {
        return (AppRequestOptions) super.dontTransform();
    }

    public AppRequestOptions transform(Transformation<Bitmap> transformation) {
        return (AppRequestOptions) super.transform(transformation);
    }

    /**
     * Applies the settings of options through the library's apply and returns the result as this
     * class. AppRequestManager calls it on a fresh instance to convert options of another type.
     */
    public AppRequestOptions applyOptions(BaseRequestOptions<?> options) {
        return (AppRequestOptions) super.apply(options);
    }

    public AppRequestOptions dontAnimate() {
        return (AppRequestOptions) super.dontAnimate();
    }

    public AppRequestOptions optionalCenterCrop() {
        return (AppRequestOptions) super.optionalCenterCrop();
    }
}
