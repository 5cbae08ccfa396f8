/*
 * Makes Glide hand out AppRequestBuilder for requests started from this manager. The override of
 * as() is where builders are created. The library's asBitmap, asDrawable and load build through
 * as(), which is why their results can be cast here. Options set on the manager are turned into
 * AppRequestOptions.
 */
package com.evnetia.oynakazan.presentation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class AppRequestManager extends RequestManager {

    public AppRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public <ResourceType> AppRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        // glide and context are fields inherited from RequestManager, and this manager is passed
        // as the owner of each new builder.
        return new AppRequestBuilder<>(glide, this, resourceClass, context);
    }

    public AppRequestBuilder<Bitmap> asBitmap() {
        return (AppRequestBuilder<Bitmap>) super.asBitmap();
    }

    public AppRequestBuilder<Drawable> asDrawable() {
        return (AppRequestBuilder<Drawable>) super.asDrawable();
    }

    @Override
    public AppRequestBuilder<Drawable> load(Integer resourceId) {
        return (AppRequestBuilder<Drawable>) super.load(resourceId);
    }

    // Options of another type are wrapped so builders always see AppRequestOptions.
    @Override
    protected void setRequestOptions(RequestOptions requestOptions) {
        if (requestOptions instanceof AppRequestOptions) {
            super.setRequestOptions(requestOptions);
        } else {
            // For example, a plain RequestOptions with circleCrop set is copied onto a fresh
            // AppRequestOptions. The crop is kept, and later casts to AppRequestOptions hold.
            super.setRequestOptions(new AppRequestOptions().applyOptions(requestOptions));
        }
    }
}
