/*
 * Stands in for Glide's DiskCacheStrategy (com.a.a.d.b.b_2 in the build). e_2 hands each value on
 * to the real com.bumptech.glide.load.engine.DiskCacheStrategy of the same name.
 */
package com.a.a.d.b;

public enum b_2 {
    RESULT
}
