/*
 * Glide module that asks Glide to prefer ARGB_8888 when decoding images and adds no components of
 * its own.
 */
package com.mivorio.dev695461.app856365;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Glide configuration that makes images decode as ARGB_8888.
 */
public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(final android.content.Context context, final GlideBuilder builder) {
        // ARGB_8888 uses four bytes per pixel and keeps alpha, against two bytes for RGB_565.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps its default loaders and decoders.
     */
    @Override
    public void registerComponents(final android.content.Context context, final com.bumptech.glide.Glide glide) {
    }
}
