/*
 * Sets up the activity window in onCreate: after the superclass call it applies edge-to-edge
 * system bar styling, then shows AppContent.root in a ComposeContentView. The bar step picks an
 * EdgeToEdgeImpl for the SDK level and runs an EdgeToEdgeSetUp task with two SystemBarStyle
 * values. It also leaves a hidden, tagged marker view on the decor view. The content step reuses a
 * ComposeContentView already in the content frame, or creates one and registers this activity as
 * the view-tree owners before setContentView.
 */
package com.socks.proxycometconnector;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewTreeLifecycleOwner;
import androidx.lifecycle.ViewTreeViewModelStoreOwner;
import androidx.savedstate.ViewTreeSavedStateRegistryOwner;

import unnamed.AppContent;
import unnamed.ComposableContent;
import unnamed.ComposeContentView;
import unnamed.DarkModeDetector;
import unnamed.DefaultLayoutParams;
import unnamed.EdgeToEdge;
import unnamed.EdgeToEdgeApi28;
import unnamed.EdgeToEdgeApi29;
import unnamed.EdgeToEdgeApi30;
import unnamed.EdgeToEdgeApi35;
import unnamed.EdgeToEdgeImpl;
import unnamed.EdgeToEdgeMarkerView;
import unnamed.EdgeToEdgeSetUp;
import unnamed.SystemBarStyle;

public final class MainActivity extends ComponentActivity {
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        DarkModeDetector transparentResolver = new DarkModeDetector();
        // The first style passes 0 for both color arguments, while the second gets EdgeToEdge's
        // default light and dark scrims; each style has its own DarkModeDetector.
        SystemBarStyle transparentStyle = new SystemBarStyle(0, 0, transparentResolver);
        int lightScrim = EdgeToEdge.defaultLightScrim;
        int darkScrim = EdgeToEdge.defaultDarkScrim;
        DarkModeDetector scrimResolver = new DarkModeDetector();
        SystemBarStyle scrimStyle = new SystemBarStyle(lightScrim, darkScrim, scrimResolver);
        View decorView = getWindow().getDecorView();
        // The implementation chosen for the SDK level is cached in EdgeToEdge.impl, so the ladder
        // below runs at most once per process.
        EdgeToEdgeImpl barImpl = EdgeToEdge.impl;
        if (barImpl == null) {
            int sdkInt = Build.VERSION.SDK_INT;
            // The first level that matches wins. On SDK 31, for example, 31 >= 35 fails and 31 >=
            // 30 holds, so EdgeToEdgeApi30 is used; below 28 the base EdgeToEdgeImpl is used.
            barImpl = sdkInt >= 35 ? new EdgeToEdgeApi35() : sdkInt >= 30 ? new EdgeToEdgeApi30() : sdkInt >= 29 ? new EdgeToEdgeApi29() : sdkInt >= 28 ? new EdgeToEdgeApi28() : new EdgeToEdgeImpl();
            EdgeToEdge.impl = barImpl;
        }
        // The same task object is handed to the marker view below and is also run directly once
        // the marker check is done.
        EdgeToEdgeSetUp applyTask = new EdgeToEdgeSetUp(barImpl, transparentStyle, scrimStyle, this, decorView);
        ViewGroup decorGroup = (ViewGroup) decorView;
        // Attach a hidden marker view unless a child tagged with an EdgeToEdgeImpl already exists
        int index = 0;
        while (true) {
            if (index >= decorGroup.getChildCount()) {
                EdgeToEdgeMarkerView markerView = new EdgeToEdgeMarkerView(applyTask, decorGroup.getContext());
                // The instanceof check above looks for this tag, so a later pass over the same
                // decor view finds the marker and adds no second one.
                markerView.setTag(barImpl);
                // GONE and willNotDraw keep the marker out of layout and drawing.
                markerView.setVisibility(View.GONE);
                markerView.setWillNotDraw(true);
                decorGroup.addView(markerView);
                break;
            }
            View childAt = decorGroup.getChildAt(index);
            if (childAt == null) {
                throw new IndexOutOfBoundsException();
            }
            if (childAt.getTag() instanceof EdgeToEdgeImpl) {
                break;
            } else {
                index++;
            }
        }
        // This runs whether or not a marker was added, so the styles are applied on every
        // onCreate.
        applyTask.run();
        Window window = getWindow();
        barImpl.adjustLayoutInDisplayCutoutMode(window);
        ComposableContent content = AppContent.root;
        // If the content frame has no child yet, getChildAt(0) yields null and a new view is
        // created below.
        View existingChild = ((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);
        ComposeContentView existingView = existingChild instanceof ComposeContentView ? (ComposeContentView) existingChild : null;
        // An existing ComposeContentView child only gets new content; the owner tags below are left
        // untouched.
        if (existingView != null) {
            existingView.setParentCompositionContext(null);
            existingView.setContent(content);
            return;
        }
        ComposeContentView contentView = new ComposeContentView(this);
        contentView.setParentCompositionContext(null);
        contentView.setContent(content);
        View windowDecorView = getWindow().getDecorView();
        // Each owner tag is written only when none is found, so owners already set on the decor
        // view are kept. All three are in place before setContentView attaches contentView.
        if (ViewTreeLifecycleOwner.get(windowDecorView) == null) {
            windowDecorView.setTag(R.id.view_tree_lifecycle_owner, this);
        }
        if (ViewTreeViewModelStoreOwner.get(windowDecorView) == null) {
            windowDecorView.setTag(R.id.view_tree_view_model_store_owner, this);
        }
        if (ViewTreeSavedStateRegistryOwner.get(windowDecorView) == null) {
            windowDecorView.setTag(R.id.view_tree_saved_state_registry_owner, this);
        }
        setContentView(contentView, DefaultLayoutParams.wrapContent);
    }
}
