// Stand-in for the Baidu map SDK's MapView: a plain frame that draws its BaiduMap's markers on a blank background
// (Mercator projection around the map centre), with a logo, zoom buttons and a scale label as child views.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MapView extends FrameLayout {
    private BaiduMap map;
    private View surface;
    private LinearLayout zoomControls;
    private TextView scale;

    public MapView(Context context) {
        super(context);
        init(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        map = new BaiduMap(this);
        surface = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                drawMap(canvas, getWidth(), getHeight());
            }
        };
        surface.setBackgroundColor(Color.rgb(0xF2, 0xEF, 0xE9));
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        TextView logo = new TextView(context);
        logo.setText("百度地图");
        addView(logo, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.LEFT));

        zoomControls = new LinearLayout(context);
        zoomControls.addView(zoomButton(context, "+", 1));
        zoomControls.addView(zoomButton(context, "-", -1));
        addView(zoomControls, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.RIGHT));

        scale = new TextView(context);
        scale.setVisibility(GONE);
        addView(scale, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.LEFT));
    }

    private Button zoomButton(Context context, String text, final int step) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MapStatus status = map.getMapStatus();
                // In this stub getMapStatus() stays null until setMapStatus is called, so the
                // buttons do nothing before then; the SDK starts from a default status. A step
                // also has no limit here, while the SDK keeps the zoom level within its supported
                // range.
                if (status != null)
                    map.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(status.target, status.zoom + step));
            }
        });
        return button;
    }

    public BaiduMap getMap() {
        return map;
    }

    public void showZoomControls(boolean show) {
        zoomControls.setVisibility(show ? VISIBLE : GONE);
    }

    public void showScaleControl(boolean show) {
        scale.setVisibility(show ? VISIBLE : GONE);
    }

    // The SDK's lifecycle calls: this stand-in holds no native map, so there is nothing to pause or release.
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    void refresh() {
        MapStatus status = map.getMapStatus();
        if (status != null) {
            double metresPerPixel = 40075016.686 * Math.cos(Math.toRadians(status.target.latitude))
                    / (256 * Math.pow(2, status.zoom));
            scale.setText("100像素 ≈ " + Math.round(metresPerPixel * 100) + "米");
        }
        surface.invalidate();
    }

    private void drawMap(Canvas canvas, int width, int height) {
        MapStatus status = map.getMapStatus();
        if (status == null)
            return;
        double pixelsPerDegree = 256 * Math.pow(2, status.zoom) / 360;
        for (MarkerOptions marker : map.getMarkers()) {
            float x = (float) (width / 2 + (marker.getPosition().longitude - status.target.longitude) * pixelsPerDegree);
            float y = (float) (height / 2 - (mercatorY(marker.getPosition().latitude)
                    - mercatorY(status.target.latitude)) * pixelsPerDegree);
            Bitmap icon = marker.getIcon().getBitmap();
            canvas.drawBitmap(icon, x - icon.getWidth() / 2, y - icon.getHeight(), null);
        }
    }

    private static double mercatorY(double latitude) {
        return Math.toDegrees(Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2)));
    }
}
