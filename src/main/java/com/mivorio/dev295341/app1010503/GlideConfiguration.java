/*
 * Glide module that asks Glide to decode images preferring the 32-bit ARGB_8888 format, and
 * registers no extra components.
 */
package com.mivorio.dev295341.app1010503;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Apply options to the builder here.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps its built-in components.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
