/*
 * Stands in for the image loader's entry and request chain (com.a.a.e_2 in the build, Glide 3),
 * handing on to the real Glide 3.7.0: e_2.a(activity) is Glide.with, then a(model) load,
 * a(drawable) placeholder, a(b_2) diskCacheStrategy, a() dontAnimate and a(view) into.
 */
package com.a.a;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.a.a.d.b.b_2;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class e_2 {
    private final RequestManager manager;

    private e_2(RequestManager manager) {
        this.manager = manager;
    }

    public static e_2 a(Activity activity) {
        return new e_2(Glide.with(activity));
    }

    public Request a(String model) {
        return new Request(manager.load(model));
    }

    /** A request being built. */
    public static final class Request {
        private DrawableRequestBuilder<String> builder;

        Request(DrawableRequestBuilder<String> builder) {
            this.builder = builder;
        }

        public Request a(Drawable placeholder) {
            builder = builder.placeholder(placeholder);
            return this;
        }

        public Request a(b_2 strategy) {
            builder = builder.diskCacheStrategy(DiskCacheStrategy.valueOf(strategy.name()));
            return this;
        }

        public Request a() {
            builder = builder.dontAnimate();
            return this;
        }

        public void a(ImageView view) {
            builder.into(view);
        }
    }
}
