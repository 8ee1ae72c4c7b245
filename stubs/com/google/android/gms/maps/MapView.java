/*
 * Stand-in for com.google.android.gms.maps.MapView (Google Maps Android API). The real view shows
 * a map rendered by the Play services app, which cannot run here. This one draws nothing: it holds
 * a GoogleMap stand-in, hands it to getMapAsync callbacks once onCreate has run (later, on the main
 * thread, as the real one does), and turns taps on the view into that map's click callbacks.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<OnMapReadyCallback>();
    private GoogleMap map;
    private float downX;
    private float downY;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void onCreate(Bundle savedInstanceState) {
        if (map != null) {
            return;
        }
        MapsInitializer.initialize(getContext());
        map = new GoogleMap(this);
        for (OnMapReadyCallback callback : waiting) {
            deliver(callback);
        }
        waiting.clear();
    }

    /**
     * No main-thread check is made here, whereas the real getMapAsync throws IllegalStateException
     * when called off the main thread.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map != null) {
            deliver(callback);
        } else {
            waiting.add(callback);
        }
    }

    /** No tiles are loaded here, so there is nothing to resume. */
    public void onResume() {
    }

    /** Nothing is drawn or tracked here, so starting, pausing and stopping change nothing. */
    public void onStart() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    /** No tiles are cached here, so there is nothing to free. */
    public void onLowMemory() {
    }

    public void onDestroy() {
        if (map != null) {
            map.clear();
        }
        waiting.clear();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only taps are handled. Drags, flings and pinches move nothing, unlike the real MapView,
        // which pans and zooms the camera with gestures and reports each move.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (map != null && Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
                    map.onTap(event.getX(), event.getY());
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
