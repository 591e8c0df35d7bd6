/*
 * A plain stand-in for Google's Maps SDK (play-services-maps), whose maps are drawn by Google
 * Play services, which these machines lack: its MapView never calls back here. This one is a
 * plain view that draws a solid background with the word "Map", so a screenshot shows the map
 * area. getMapAsync calls back on the main thread, posted to a main-looper Handler once onCreate
 * has run (as the real one does), never from inside getMapAsync or onCreate themselves; onDestroy
 * drops callbacks not yet run. The other lifecycle calls do nothing.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
    private GoogleMap map;
    private boolean created;
    private boolean destroyed;

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xDA));
        label.setColor(Color.rgb(0x80, 0x80, 0x80));
        label.setTextAlign(Paint.Align.CENTER);
        label.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24,
                getResources().getDisplayMetrics()));
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (created) {
            deliver(callback);
        } else {
            waiting.add(callback);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        created = true;
        for (OnMapReadyCallback callback : waiting) {
            deliver(callback);
        }
        waiting.clear();
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        destroyed = true;
        waiting.clear();
        handler.removeCallbacksAndMessages(null);
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getHeight() / 2f - (label.descent() + label.ascent()) / 2f;
        canvas.drawText("Map", getWidth() / 2f, y, label);
    }

    private void deliver(final OnMapReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    if (map == null) {
                        map = new GoogleMap(MapView.this, handler);
                    }
                    callback.onMapReady(map);
                }
            }
        });
    }
}
