// Stand-in for the image loader's decode formats (an obfuscated Glide build that no registry
// serves): only the value GlideConfiguration names.
package com.bumptech.glide.load;

public enum DecodeFormat {
    PREFER_ARGB_8888
}
