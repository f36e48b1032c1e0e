// Stand-in for Glide's builder, under the shortened name com.bumptech.glide.f_2 that the code calls:
// field g holds the decode format Glide is to use for images.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
    public DecodeFormat g;
}
