// Stand-in for Glide's module interface, under the shortened name com.bumptech.glide.d.a that the
// code calls: a module changes Glide's options on the builder before Glide starts.
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
    void a(f_2 builder);
}
