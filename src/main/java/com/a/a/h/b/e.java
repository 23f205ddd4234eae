package com.a.a.h.b;

import android.graphics.drawable.Drawable;

import com.a.a.e.h;

public interface e<R> extends h {
    void a(d callback);

    void a(com.a.a.h.c_2 request);

    void a(Exception exception, Drawable drawable);

    /**
     * The animation may accept any supertype of R.
     */
    void a(R resource, com.a.a.h.a.c_2<? super R> animation);

    void a(Drawable drawable);

    com.a.a.h.c_2 a();

    void b(Drawable drawable);
}
