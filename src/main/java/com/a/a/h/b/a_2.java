package com.a.a.h.b;

import android.graphics.drawable.Drawable;

/**
 * Base target that only stores its request and returns it from a(); every other callback shown
 * here does nothing. Subclasses still supply a(d) and a(R, c_2).
 */
public abstract class a_2<Z> implements e<Z> {
    private com.bumptech.glide.request.Request a;

    @Override // com.a.a.h.b.e
    public void a(final com.bumptech.glide.request.Request request) {
        this.a = request;
    }

    @Override // com.a.a.h.b.e
    public void onStart() {
    }

    @Override // com.a.a.h.b.e
    public void onStop() {
    }

    @Override // com.a.a.h.b.e
    public com.bumptech.glide.request.Request a() {
        return this.a;
    }

    @Override // com.a.a.h.b.e
    public void a(Exception exception, Drawable drawable) {
    }

    @Override // com.a.a.h.b.e
    public void b(Drawable drawable) {
    }

    @Override // com.a.a.h.b.e
    public void a(Drawable drawable) {
    }

    @Override // com.a.a.h.b.e
    public void onDestroy() {
    }
}
