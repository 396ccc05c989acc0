package com.torlenex.android.polarisnavigation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

/**
 * The sky plot of the satellite screens: the dial bitmap with its compass letters, and one dot per
 * satellite at its azimuth and elevation (the centre is the zenith, the rim the horizon). A dot's
 * size follows its signal, its colour its constellation; satellites not used in the fix are drawn
 * hollow. The satellites come from the fragment that shows this view: the GnssStatus of
 * SatellitePositionsFragment2 or the GpsStatus list of SatellitePositionsFragment.
 */
public class Satellites extends View {

    public Bitmap backgroundBitmap, northBitmap, southBitmap, eastBitmap, westBitmap, ninetyDegreesBitmap;
    public Drawable backgroundDrawable;
    public boolean satellitesHidden = false;
    public int viewWidth, viewHeight;
    /** Centre of each dot drawn last, in view pixels, in the order the status lists them. */
    public final ArrayList<PointF> positions = new ArrayList<>();
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Satellites(Context context, AttributeSet attrs) {
        super(context, attrs);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(DisplayUtils.dpToPx(1, context));
        setOutlineColors(0);
    }

    /** 0 is the black theme (white outlines); any other value gives black outlines. */
    public void setOutlineColors(int theme) {
        outlinePaint.setColor(theme == 0 ? Color.WHITE : Color.BLACK);
        invalidate();
    }

    /** The view takes the size of the dial bitmap, so it is measured again when that is rescaled. */
    public void updateBackground() {
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (backgroundBitmap == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            setMeasuredDimension(backgroundBitmap.getWidth(), backgroundBitmap.getHeight());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        if (backgroundBitmap != null) {
            canvas.drawBitmap(backgroundBitmap, cx - backgroundBitmap.getWidth() / 2f, cy - backgroundBitmap.getHeight() / 2f, null);
        }
        // The compass letters sit just inside the rim.
        float inset = northBitmap == null ? 0 : northBitmap.getHeight() / 2f;
        drawLetter(canvas, northBitmap, cx, cy - radius + inset);
        drawLetter(canvas, southBitmap, cx, cy + radius - inset);
        drawLetter(canvas, eastBitmap, cx + radius - inset, cy);
        drawLetter(canvas, westBitmap, cx - radius + inset, cy);
        drawLetter(canvas, ninetyDegreesBitmap, cx, cy);

        positions.clear();
        if (satellitesHidden) {
            return;
        }
        Fragment fragment = FragmentManager.findFragment(this);
        if (fragment instanceof SatellitePositionsFragment2) {
            SatellitePositionsFragment2 f = (SatellitePositionsFragment2) fragment;
            GnssStatus status = f.gnssStatus;
            for (int i = 0; status != null && i < status.getSatelliteCount(); i++) {
                int type = status.getConstellationType(i);
                if (f.constellationFilter == 99 || f.constellationFilter == type) {
                    drawSatellite(canvas, cx, cy, radius, status.getAzimuthDegrees(i), status.getElevationDegrees(i),
                            status.getCn0DbHz(i), status.usedInFix(i), colorOf(type));
                }
            }
        } else if (fragment instanceof SatellitePositionsFragment) {
            SatellitePositionsFragment f = (SatellitePositionsFragment) fragment;
            for (GpsSatellite s : new ArrayList<>(f.gpsStatusListener.satellites)) {
                // GLONASS satellites are reported with PRNs 65 to 96.
                int type = s.getPrn() > 64 && s.getPrn() <= 96 ? GnssStatus.CONSTELLATION_GLONASS : GnssStatus.CONSTELLATION_GPS;
                drawSatellite(canvas, cx, cy, radius, s.getAzimuth(), s.getElevation(), s.getSnr(), s.usedInFix(), colorOf(type));
            }
        }
    }

    private void drawLetter(Canvas canvas, Bitmap bitmap, float x, float y) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, x - bitmap.getWidth() / 2f, y - bitmap.getHeight() / 2f, null);
        }
    }

    /** Elevation 90 is the centre and 0 the rim; azimuth 0 is up (north), 90 right (east). */
    private void drawSatellite(Canvas canvas, float cx, float cy, float radius, float azimuth, float elevation,
                               float signal, boolean usedInFix, int color) {
        double distance = radius * (90 - elevation) / 90.0;
        float x = (float) (cx + distance * Math.sin(Math.toRadians(azimuth)));
        float y = (float) (cy - distance * Math.cos(Math.toRadians(azimuth)));
        positions.add(new PointF(x, y));
        // 4 dp plus 1 dp for every 8 dB-Hz of signal.
        float size = DisplayUtils.dpToPx(4 + Math.max(signal, 0) / 8f, getContext());
        dotPaint.setColor(ContextCompat.getColor(getContext(), color));
        dotPaint.setStyle(usedInFix ? Paint.Style.FILL : Paint.Style.STROKE);
        dotPaint.setStrokeWidth(outlinePaint.getStrokeWidth() * 2);
        canvas.drawCircle(x, y, size, dotPaint);
        canvas.drawCircle(x, y, size, outlinePaint);
    }

    /** The colours of the constellation key beside the plot. */
    private static int colorOf(int constellationType) {
        switch (constellationType) {
            case GnssStatus.CONSTELLATION_GLONASS: return R.color.brownish_red;
            case GnssStatus.CONSTELLATION_GALILEO: return R.color.dark_lime;
            case GnssStatus.CONSTELLATION_BEIDOU: return R.color.light_grey;
            case GnssStatus.CONSTELLATION_QZSS: return R.color.orange;
            case 7: return R.color.fuchsia; // GnssStatus.CONSTELLATION_IRNSS (API 29)
            default: return R.color.turquoise;
        }
    }
}
