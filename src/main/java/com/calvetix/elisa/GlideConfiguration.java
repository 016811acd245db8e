package com.calvetix.elisa;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide options hook; every decoded bitmap is requested as ARGB_8888 instead of the library
 * default.
 */
public class GlideConfiguration implements a
{
    @Override
    public final void a (f_2 builder)
    {
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
