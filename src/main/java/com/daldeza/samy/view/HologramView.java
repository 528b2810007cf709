/*
 * Draws an animated card on a transparent SurfaceView: a grey backdrop, an overlay image shifted
 * sideways by the accelerometer, a full-size image, magenta bars at top and bottom, a title
 * scrolling left, a GMT timestamp scrolling right and the current year. Each time the surface is
 * created, a HologramThread starts; it locks the canvas, calls doDraw and posts the frame on a 55
 * ms schedule until surfaceDestroyed stops and joins it. onSensorChanged writes deltaAccel and
 * handleDrawing reads it each frame, so a tilt moves the overlay on the next frame. The owner
 * calls registerSensor and unregisterSensor, and setRotating switches the whole frame into a spin
 * about its centre.
 */
package com.daldeza.samy.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.daldeza.samy.R;
import com.daldeza.samy.handlers.HologramMessageHandler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class HologramView extends SurfaceView implements SurfaceHolder.Callback, SensorEventListener {

    public static final String RESULT = "result";
    public static final String SUCCESS = "success";
    private HologramThread hologramThread;

    /**
     * Left x of the scrolling title and of the scrolling timestamp strip; both are seeded on the
     * first frame after each thread start and then move 4 px per frame.
     */
    private float titleXPos;
    private float UTCXPos;
    /**
     * Degrees added per frame while rotating; because rotation is an int, the compound add
     * truncates, so each frame turns by 6 degrees (0 to 6, then 6 to 12).
     */
    private final float ROTATION_OFFSET = 6.82f;

    /**
     * Number of spaces put between repeated copies of a scrolling string, and the pixel gap used
     * in the title wrap check.
     */
    private final int OFFSET = 5;

    private String title = "TITLE";

    /**
     * Horizontal pixel shift of the overlay image, kept within -30..30 by getAccelerometer.
     */
    private int deltaAccel;
    private SimpleDateFormat sdf = new SimpleDateFormat("yyy-MM-dd HH:mm:ss");
    private SimpleDateFormat sdfYear = new SimpleDateFormat("yyyy");

    private int rotation = 0;
    private boolean isRotating = false;
    /**
     * True until the first frame after a thread start, which then puts the title at the right edge
     * and the timestamp strip wholly off the left edge.
     */
    private boolean starting = true;

    private Bitmap hologram;
    private Bitmap overlay_hologram;

    private HologramMessageHandler allHandler = new HologramMessageHandler(this);

    // the device's sensor framework
    private SensorManager sensorManager;

    /**
     * Overrides View.getHandler, so any caller that asks this view for its handler gets the
     * HologramMessageHandler built with it.
     */
    @Override
    public HologramMessageHandler getHandler() {
        return allHandler;
    }

    public void unregisterSensor() {
        sensorManager.unregisterListener(this);
    }

    /**
     * sensorManager is set only outside edit mode, so registering needs a real run; accelerometer
     * events then arrive at normal delay until unregisterSensor.
     */
    public void registerSensor() {
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    public HologramView(Context context, AttributeSet attrs) {
        super(context, attrs);
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        setFocusable(true); // make sure we get key events

        Resources resources = context.getResources();

        hologram = BitmapFactory.decodeResource(resources, R.drawable.hologram);
        overlay_hologram = BitmapFactory.decodeResource(resources, R.drawable.hologram_overlay_lines);

        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        titleXPos = 0;
        UTCXPos = -1 * OFFSET * 6;
        deltaAccel = 0;

        // Sensors, z-order and the transparent format are set up only at run time, not in the
        // layout editor preview; the transparent surface on top lets cleared pixels show what lies
        // beneath.
        if (!isInEditMode()) {
            if (sensorManager == null) {
                sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            }

            setZOrderOnTop(true);
            getHolder().setFormat(PixelFormat.TRANSPARENT);
        }

    }

    private void handleDrawing(Canvas canvas) {
        Date currDate = new Date();

        Paint backPaint = new Paint();
        backPaint.setARGB(255, 213, 213, 213);

        Paint headerRect = new Paint();
        headerRect.setARGB(255, 244, 5, 255);
        headerRect.setStyle(Paint.Style.FILL);
        headerRect.setAntiAlias(true);

        Paint text = new Paint();
        text.setColor(Color.WHITE);
        text.setStyle(Paint.Style.FILL);
        text.setAntiAlias(true);
        text.setTextSize(12);

        Paint yearText = new Paint();
        yearText.setColor(Color.BLUE);
        yearText.setStyle(Paint.Style.FILL);
        yearText.setAntiAlias(true);
        yearText.setTextSize(18);

        canvas.drawRect(new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), backPaint);

        // Drawn before the full-size image so that the image lies over it; the overlay keeps its
        // own size and only its x follows the tilt.
        canvas.drawBitmap(overlay_hologram, deltaAccel, 0.0f, null);

        // The source is the whole bitmap and the destination is the whole canvas, so the image is
        // stretched to fill the view.
        canvas.drawBitmap(hologram,
                new Rect(0, 0, hologram.getWidth(), hologram.getHeight()),
                new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);

        canvas.drawRect(new Rect(0, 0, canvas.getWidth(), 15), headerRect);

        canvas.drawRect(new Rect(0, canvas.getHeight() - 15, canvas.getWidth(), canvas.getHeight()), headerRect);

        // The formatter's zone is set to GMT in the constructor, so the offset suffix is fixed.
        String utc = sdf.format(currDate);
        utc += " + 0000";
        float titleWidth = text.measureText(title);
        float utcWidth = text.measureText(utc);

        String scrollTitle = title;
        String scrollUTC = utc;

        // Builds a strip of copies joined by OFFSET spaces. A text wider than the view gets one
        // extra copy; otherwise copies are added until the strip is at least as wide as the view,
        // so no gap shows while it scrolls.
        if (titleWidth > canvas.getWidth()) {
            for (int i = 0; i < OFFSET; i++) {
                scrollTitle += " ";
            }
            scrollTitle += title;
        } else {
            while (text.measureText(scrollTitle) < canvas.getWidth()) {
                for (int i = 0; i < OFFSET; i++) {
                    scrollTitle += " ";
                }
                scrollTitle += title;
            }
        }

        if (utcWidth > canvas.getWidth()) {
            for (int i = 0; i < OFFSET; i++) {
                scrollUTC += " ";
            }
            scrollUTC += utc;
        } else {
            while (text.measureText(scrollUTC) < canvas.getWidth()) {
                for (int i = 0; i < OFFSET; i++) {
                    scrollUTC += " ";
                }
                scrollUTC += utc;
            }
        }

        // The title enters from the right edge and moves left. The timestamp strip starts wholly
        // to the left of the view and moves right.
        if (starting) {
            titleXPos = canvas.getWidth();
            UTCXPos = text.measureText(scrollUTC) * -1;
            starting = false;
        } else {
            titleXPos -= 4.0f;
            UTCXPos += 4.0f;
        }

        // Once the first title copy plus its gap has passed the left edge, the title jumps back
        // toward the right. For example, titleWidth 40 and titleXPos -46 give realOffset -1, so
        // titleXPos becomes 2 * 1 + 5 = 7.
        float realOffset = titleXPos + titleWidth + OFFSET;
        if (realOffset <= 0) {
            titleXPos = 2 * Math.abs(realOffset) + OFFSET;
        }

        // When one timestamp would reach the right edge, the strip is pulled back so that its
        // right end sits on the right edge, and it keeps moving from there.
        if (UTCXPos >= canvas.getWidth() - utcWidth) {
            UTCXPos = canvas.getWidth() - text.measureText(scrollUTC);
        }

        // The title baseline at 12 px falls inside the 15 px top bar, and the timestamp baseline
        // at the bottom edge falls inside the bottom bar.
        canvas.drawText(scrollTitle, titleXPos, 12.0f, text);

        canvas.drawText(scrollUTC, UTCXPos, (float) canvas.getHeight(), text);

        String year = sdfYear.format(currDate);

        // The year is right-aligned, with its baseline on the top edge of the bottom bar.
        canvas.drawText(year, canvas.getWidth() - yearText.measureText(year), canvas.getHeight() - 15, yearText);

    }

    /**
     * While rotating, the canvas is first cleared to transparent so the corners that the turn
     * leaves bare show through, and save and restore limit the turn to this frame's drawing.
     */
    private void doDraw(Canvas canvas) {
        if (isRotating) {
            canvas.save();
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            canvas.rotate(rotation, canvas.getWidth() / 2, canvas.getHeight() / 2);

            // The angle advances after the turn is applied and wraps at 360.
            rotation += ROTATION_OFFSET;
            rotation = rotation % 360;

            handleDrawing(canvas);
            canvas.restore();

        } else {
            handleDrawing(canvas);
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
    }

    public void surfaceCreated(SurfaceHolder holder) {
        setWillNotDraw(false);
        // A new thread is created and started each time the surface is created, because a finished
        // Thread cannot be started again.
        hologramThread = new HologramThread(getHolder(), this);
        hologramThread.setRunning(true);
        hologramThread.start();
    }

    /**
     * Stops the loop and waits for the thread to end, so no frame is drawn after the surface is
     * gone.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            hologramThread.setRunning(false);
            hologramThread.join();
        } catch (Exception e) {
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getDeltaAccel() {
        return deltaAccel;
    }

    public void setDeltaAccel(int deltaAccel) {
        this.deltaAccel = deltaAccel;
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            getAccelerometer(event);
        }
    }

    /**
     * Maps tilt on the device's y axis to a pixel shift with val = 2 * (10 * y) - 30, clamped to
     * -30..30. For example, y = 2 gives 10, y = 0 gives -30, and y = 4.5 gives 60, which is
     * clamped to 30.
     */
    private void getAccelerometer(SensorEvent event) {
        float[] values = event.values;
        // Movement
        float y = values[1];
        float val = y * 10;

        val = 2 * val - 30;
        if (val > 30) {
            val = 30;
        }

        if (val < -30) {
            val = -30;
        }

        deltaAccel = Math.round(val);
    }

    /**
     * Drawing loop that runs off the UI thread and paces frames on a fixed 55 ms schedule measured
     * from its own start time, not from the last frame.
     */
    private class HologramThread extends Thread {

        private SurfaceHolder holder;
        /**
         * volatile so the loop sees the stop that surfaceDestroyed writes from another thread.
         */
        private volatile boolean running;
        private HologramView hologramView;

        private long epochTick = 0;

        private final int FRAMES_PER_SECOND = 36;
        private final int SKIP_TICKS = 55;
        private int nextTick = 0;

        public HologramThread(SurfaceHolder holder,
                              HologramView hologramView) {
            super();
            this.holder = holder;
            this.hologramView = hologramView;
        }

        public void setRunning(boolean running) {
            this.running = running;
        }

        public long getTickCount() {
            return System.currentTimeMillis() - epochTick;
        }

        @Override
        public void run() {
            super.run();

            epochTick = System.currentTimeMillis();
            // Makes the next frame re-seed both scroll positions.
            hologramView.starting = true;

            while (running) {
                Canvas canvas = holder.lockCanvas();
                // lockCanvas returns null when no surface is available; that frame is skipped but
                // the schedule still advances.
                if (canvas != null) {
                    hologramView.doDraw(canvas);
                    holder.unlockCanvasAndPost(canvas);
                }

                // nextTick is the target time of the next frame. After the third frame it is 165,
                // so if 150 ms have passed the thread sleeps 15 ms. A late frame gives a negative
                // sleep time, so the loop draws again at once and catches up.
                nextTick += SKIP_TICKS;
                long sleepTime = nextTick - getTickCount();

                if (sleepTime >= 0) {
                    try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException e) {
                        Log.e("HologramViewThread",
                                "error sleeping thread", e);
                    }
                }
            }
        }
    }

    public boolean isRotating() {
        return isRotating;
    }

    /**
     * Turning rotation off resets the angle, so a later spin starts level.
     */
    public void setRotating(boolean isRotating) {
        this.isRotating = isRotating;
        if (!isRotating) {
            rotation = 0;
        }
    }

}
