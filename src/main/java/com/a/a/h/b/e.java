package com.a.a.h.b;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.manager.LifecycleListener;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SizeReadyCallback;

public interface e<R> extends LifecycleListener {
    void a(SizeReadyCallback callback);

    void a(Request request);

    void a(Exception exception, Drawable drawable);

    /**
     * The animation may accept any supertype of R.
     */
    void a(R resource, GlideAnimation<? super R> animation);

    void a(Drawable drawable);

    Request a();

    void b(Drawable drawable);
}
