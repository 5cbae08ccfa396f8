/*
 * Fetches Glide's request manager for a fragment, context or view and returns it as
 * AppRequestManager. Each cast throws ClassCastException unless Glide was set up to create
 * AppRequestManager instances.
 */
package com.evnetia.oynakazan.presentation;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

final public class GlideRequestManagers {

    public static AppRequestManager get(Fragment fragment) {
        return (AppRequestManager) Glide.with(fragment);
    }

    public static AppRequestManager get(Context context) {
        return (AppRequestManager) Glide.with(context);
    }

    public static AppRequestManager get(View view) {
        return (AppRequestManager) Glide.with(view);
    }
}
