package com.calmera.mp3.alquran.offline;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    /**
     * ARGB_8888 decodes at four bytes per pixel, so bitmaps use more memory than a 16-bit format.
     */
    @Override
    public final void a(GlideBuilder builder) {
        //--- improve image quality
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
