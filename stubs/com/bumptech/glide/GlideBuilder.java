// Stand-in for the image loader's builder (an obfuscated Glide build that no registry serves):
// only the member GlideConfiguration sets.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public final class GlideBuilder {
    /** The bitmap decode format the loader uses. */
    public DecodeFormat g;
}
