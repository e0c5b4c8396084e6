// Stand-in for the image loader's module interface (an obfuscated Glide build that no registry
// serves): the loader hands each module named in the manifest its builder through a(GlideBuilder).
package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

public interface a {
    void a(GlideBuilder builder);
}
