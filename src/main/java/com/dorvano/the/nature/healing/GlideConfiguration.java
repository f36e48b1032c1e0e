/*
 * Glide module that makes Glide prefer the full-alpha 32-bit ARGB_8888 format when it decodes
 * bitmaps, and registers no extra components.
 */
package com.dorvano.the.nature.healing;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

// Configures Glide to decode images as ARGB_8888.
@SuppressWarnings("unused")
public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
