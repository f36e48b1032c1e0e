package com.dorvano.the.nature.healing;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

// Configures Glide to decode images as ARGB_8888.
@SuppressWarnings("unused")
public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
