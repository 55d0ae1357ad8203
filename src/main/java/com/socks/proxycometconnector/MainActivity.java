package com.socks.proxycometconnector;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import unnamed.a40;
import unnamed.bm;
import unnamed.ch;
import unnamed.eq;
import unnamed.k72;
import unnamed.ky1;
import unnamed.mn1;
import unnamed.rr;
import unnamed.rz0;
import unnamed.u11;
import unnamed.u30;
import unnamed.v30;
import unnamed.w30;
import unnamed.x30;
import unnamed.y30;
import unnamed.yp;
import unnamed.z30;
import unnamed.zp;

/**
 * The SDK ladder, the marker view and the owner tags all act on this activity's window decor view.
 */
public final class MainActivity extends yp {
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        mn1 transparentResolver = new mn1(20);
        ky1 transparentStyle = new ky1(0, 0, transparentResolver);
        int lightScrim = v30.a;
        int darkScrim = v30.b;
        mn1 scrimResolver = new mn1(20);
        ky1 scrimStyle = new ky1(lightScrim, darkScrim, scrimResolver);
        View decorView = getWindow().getDecorView();
        // The implementation chosen for the SDK level is cached in v30.c, so the ladder below runs
        // at most once per process.
        w30 barImpl = v30.c;
        if (barImpl == null) {
            int sdkInt = Build.VERSION.SDK_INT;
            // Levels are checked newest first, so each branch covers its own level up to the next
            // one listed.
            barImpl = sdkInt >= 35 ? new a40() : sdkInt >= 30 ? new z30() : sdkInt >= 29 ? new y30() : sdkInt >= 28 ? new x30() : new w30();
            v30.c = barImpl;
        }
        ch applyTask = new ch(barImpl, transparentStyle, scrimStyle, this, decorView, 1);
        ViewGroup decorGroup = (ViewGroup) decorView;
        // Attach a hidden marker view unless a child tagged with a w30 already exists
        int index = 0;
        while (true) {
            if (index >= decorGroup.getChildCount()) {
                u30 markerView = new u30(applyTask, decorGroup.getContext());
                // Tagging with barImpl lets the loop find this marker later, so the decor view
                // never holds two.
                markerView.setTag(barImpl);
                // GONE (8) and willNotDraw keep the marker out of layout and drawing.
                markerView.setVisibility(8);
                markerView.setWillNotDraw(true);
                decorGroup.addView(markerView);
                break;
            }
            int nextIndex = index + 1;
            View childAt = decorGroup.getChildAt(index);
            if (childAt == null) {
                // The index stays below getChildCount, so a null child means the tree changed
                // while the loop ran.
                throw new IndexOutOfBoundsException();
            }
            if (childAt.getTag() instanceof w30) {
                break;
            } else {
                index = nextIndex;
            }
        }
        applyTask.run();
        Window window = getWindow();
        barImpl.a(window);
        eq content = bm.m;
        ViewGroup.LayoutParams layoutParams = zp.a;
        View existingChild = ((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);
        rr existingView = existingChild instanceof rr ? (rr) existingChild : null;
        // An existing rr child only gets new content; the owner tags below are left untouched.
        if (existingView != null) {
            existingView.setParentCompositionContext(null);
            existingView.setContent(content);
            return;
        }
        rr contentView = new rr(this);
        contentView.setParentCompositionContext(null);
        contentView.setContent(content);
        View windowDecorView = getWindow().getDecorView();
        // Owners are set only where none is found, and before setContentView attaches the view.
        if (rz0.l(windowDecorView) == null) {
            windowDecorView.setTag(R.id.view_tree_lifecycle_owner, this);
        }
        if (k72.n(windowDecorView) == null) {
            windowDecorView.setTag(R.id.view_tree_view_model_store_owner, this);
        }
        if (u11.m(windowDecorView) == null) {
            windowDecorView.setTag(R.id.view_tree_saved_state_registry_owner, this);
        }
        setContentView(contentView, zp.a);
    }
}
