/*
 * Runs a foreground service that keeps a draggable floating bubble over other apps and turns a
 * short tap on it into a saved screenshot through MediaProjection. onCreate posts the
 * notification, inflates the bubble, remove-target and preview overlays, and attaches them with
 * the bubble's touch handling. A tap schedules startCapture, which builds an ImageReader and a
 * virtual display mirroring the screen into it. onImageAvailable turns the frame into a trimmed
 * bitmap, saves it as PNG, shows a preview with delete and share actions, then closes the reader
 * and stops the projection. The next tap therefore builds a new reader and projection. The bubble
 * is kept at alpha 0 during capture so it stays out of the image.
 */
package com.telbetor.screenshottaker.services;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import app.common.util.AdConsentChecker;
import app.common.util.AppCheckTask;

import com.telbetor.screenshottaker.R;
import com.telbetor.screenshottaker.activities.MainActivity;
import com.telbetor.screenshottaker.activities.MyShareActivity;
import com.telbetor.screenshottaker.activities.MyShareServiceActivity;
import com.telbetor.screenshottaker.screenShot.CaptureScreenApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutionException;

/**
 * Registers itself as the reader's image listener in startCapture, so a mirrored frame arrives
 * here through onImageAvailable. Bound clients reach the instance through LocalBinder.
 */
public class ScreenCaptureBubbleService extends Service implements ImageReader.OnImageAvailableListener {


    /**
     * Default display size from Display.getSize, used only for the drop-to-remove zone on
     * ACTION_UP and ACTION_MOVE.
     */
    public int displayWidth;
    public int displayHeight;
    private RelativeLayout previewLayout;
    private CardView deleteButton, shareButton;
    public View floatView, removeLayoutView, previewView;
    public ImageView removeImageView;
    private ImageView previewImageView;
    public Dialog dialog;
    public Animation bounceAnimation, slideUpAnimation;
    private NotificationManager notificationManager;
    public WindowManager.LayoutParams floatParams;
    private WindowManager.LayoutParams removeParams;
    private WindowManager.LayoutParams previewParams;
    /**
     * Set false on ACTION_DOWN and true on each ACTION_MOVE. The touch listener returns it for
     * actions it does not handle itself.
     */
    public boolean dragging;
    /**
     * Screen-absolute finger position, refreshed on every touch event before the action switch
     * runs.
     */
    public float rawTouchX;
    public float rawTouchY;
    /**
     * Subtracted from the raw Y on each move when the bubble is placed under the finger. It is 0
     * if the system dimension is not found.
     */
    public int statusBarHeight;
    public WindowManager windowManager;
    /**
     * Filled by readScreenMetrics from DisplayMetrics. snapToEdge uses it, and metricsHeight also
     * drives the lower-half check on ACTION_DOWN.
     */
    private int metricsWidth;
    public int metricsHeight;
    /**
     * Passed to createVirtualDisplay. It stays 0 until readDisplaySize runs.
     */
    private int densityDpi = 0;
    /**
     * Created when the service is constructed, so the virtual display callbacks are delivered on
     * that thread.
     */
    private Handler handler = new Handler();
    private final IBinder binder = new LocalBinder();
    public CaptureListener listener;
    /**
     * Replaced on every startCapture and closed by releaseCapture after the frame is handled.
     */
    private ImageReader imageReader = null;
    /**
     * Null until requestMediaProjection succeeds. releaseCapture sets it back to null after each
     * capture, so every capture requests a fresh projection.
     */
    private MediaProjection mediaProjection;
    public MediaPlayer mediaPlayer;
    /**
     * Used to persist "serviceRunning" as false in the "ScreenCapture" preferences before the
     * service stops.
     */
    public SharedPreferences.Editor preferencesEditor;
    private SharedPreferences preferences;
    /**
     * Absolute path of the last file written successfully. saveBitmap copies it into the share
     * handlers at save time.
     */
    private String screenshotPath;
    /**
     * Copied from the application object on each requestMediaProjection and handed with resultCode
     * to getMediaProjection.
     */
    private Intent projectionIntent;
    private int resultCode = 0;
    private MediaProjectionManager projectionManager = null;
    /**
     * Size of both the ImageReader and the virtual display, so a frame covers the whole display.
     * Both are 0 until readDisplaySize runs at the end of addViewsToWindow.
     */
    private int screenWidth = 0, screenHeight = 0;
    /**
     * Set by startCapture so the first onResumed of the new virtual display keeps the bubble
     * hidden instead of restoring it.
     */
    public boolean ignoreNextResume;

    /**
     * Copies the single RGBA plane into a Bitmap, then trims it. It returns null for a null image
     * or when an outer step throws. If only the copy or trim throws, it returns the untrimmed
     * bitmap.
     */
    private Bitmap imageToBitmap(Image image) {
        try {
            floatView.setAlpha(0);
            // acquireLatestImage yields null when no new frame is queued. The null then reaches
            // processLatestImage, which shows the "no image" toast.
            if (image == null) {
                return null;
            }

            final int width = image.getWidth();
            final int height = image.getHeight();
            final Image.Plane[] planes = image.getPlanes();
            // RGBA_8888 is one packed plane, so plane 0 holds every pixel.
            final ByteBuffer buffer = planes[0].getBuffer();
            //offset
            int pixelStride = planes[0].getPixelStride();
            int rowStride = planes[0].getRowStride();
            // Extra bytes at the end of each row beyond the visible pixels.
            int rowPadding = rowStride - pixelStride * width;
            // The bitmap is widened so its rows match the buffer's row stride. Example: width
            // 1080, pixelStride 4, rowStride 4352 gives rowPadding 32 and a bitmap 1080 + 8 = 1088
            // pixels wide, so copyPixelsFromBuffer reads the buffer row for row.
            Bitmap bmp = Bitmap.createBitmap(width +
                    rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
            try {
                bmp.copyPixelsFromBuffer(buffer);
                // The extra columns, and any others, are removed only when every pixel in them is
                // fully transparent.
                Bitmap croppedBitmap = trimBlankEdges(bmp);
                // Closing returns the image slot to the reader, which was created with room for
                // two images.
                image.close();
                floatView.setAlpha(0);
                return croppedBitmap;
            } catch (Exception e) {
                e.printStackTrace();
                return bmp;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Finds the first column from the left and the last column from the right that hold any pixel
     * other than Color.TRANSPARENT, and crops to them at full height. Only a pixel value of
     * exactly 0 counts as blank, so opaque black (0xFF000000) is kept. If every pixel is
     * transparent, left stays 0 and right stays the width, and a copy of the whole bitmap comes
     * back.
     */
    private Bitmap trimBlankEdges(Bitmap bmp) {
        int left = 0;
        int top = 0;
        int right = bmp.getWidth();
        int bottom = bmp.getHeight();

        // Holds one int per pixel, indexed x + y * width. A 1088 by 2340 frame needs about 2.5
        // million ints.
        int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());

        // Scans columns outward-in: for each x it checks every row and stops at the first column
        // with content.
        outerLoop:
        for (int i = 0; i < bmp.getWidth(); i++) {
            for (int j = 0; j < bmp.getHeight(); j++) {
                if (pixels[i + j * bmp.getWidth()] != Color.TRANSPARENT) {
                    left = i;
                    break outerLoop;
                }
            }
        }

        // Stops at left, so when content exists right ends at least at left + 1 and the crop width
        // is positive.
        outerLoop:
        for (int i = right - 1; i >= left; i--) {
            for (int j = 0; j < bmp.getHeight(); j++) {
                if (pixels[i + j * bmp.getWidth()] != Color.TRANSPARENT) {
                    right = i + 1;
                    break outerLoop;
                }
            }
        }

        // top stays 0 and bottom stays the full height, so only the sides are cropped.
        return Bitmap.createBitmap(bmp, left, top, right - left, bottom - top);
    }

    /**
     * Animates floatParams.x and y from the start point to the end point over 100 ms with
     * deceleration, pushing each step to the window manager. hideAfter sets the bubble's alpha to
     * 0.85 when the animation ends. It returns null if the property holders cannot be built.
     */
    private ValueAnimator createMoveAnimator(int startX, int endX, int startY, int endY,
                                             final boolean hideAfter) {
        ValueAnimator mover = null;
        try {
            mover = ValueAnimator.ofPropertyValuesHolder(PropertyValuesHolder.ofInt("X", startX, endX),
                    PropertyValuesHolder.ofInt("Y", startY, endY));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        try {
            mover.setDuration(100);
            mover.setInterpolator(new DecelerateInterpolator());
            mover.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    try {
                        // The holder names "X" and "Y" here must match the names given to
                        // PropertyValuesHolder.ofInt above, or these lookups return null.
                        Integer valueX = (Integer) animation.getAnimatedValue("X");
                        Integer valueY = (Integer) animation.getAnimatedValue("Y");
                        floatParams.x = valueX;
                        floatParams.y = valueY;

                        // updateViewLayout throws for a view that is not attached, so frames after
                        // removal are skipped.
                        if (floatView != null && floatView.isAttachedToWindow()) {
                            windowManager.updateViewLayout(floatView, floatParams);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            mover.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    try {
                        if (hideAfter) floatView.setAlpha(0.85f);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
        }
        return mover;
    }


    /**
     * Reads the default display's width, height and density for the capture surface. The results
     * go into screenWidth, screenHeight and densityDpi, which startCapture and startVirtualDisplay
     * read.
     */
    private void readDisplaySize() {
        try {
            WindowManager manager = (WindowManager) getApplication().getSystemService(WINDOW_SERVICE);
            screenWidth = manager.getDefaultDisplay().getWidth();
            screenHeight = manager.getDefaultDisplay().getHeight();
            DisplayMetrics metrics = new DisplayMetrics();
            manager.getDefaultDisplay().getMetrics(metrics);
            densityDpi = metrics.densityDpi;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors the default display into the image reader's surface, with callbacks that keep the
     * bubble hidden while the display is paused or stopped. When mediaProjection is null, no
     * display is created and no frame reaches onImageAvailable.
     */
    @SuppressLint("NewApi")
    private void startVirtualDisplay() {
        try {

            floatView.setAlpha(0);
            if (mediaProjection != null) {
                mediaProjection.createVirtualDisplay("screencap", screenWidth, screenHeight, densityDpi,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        imageReader.getSurface(), new VirtualDisplay.Callback() {
                            @Override
                            public void onPaused() {
                                try {
                                    floatView.setAlpha(0);
                                    super.onPaused();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onResumed() {
                                try {

                                    // The first resume after startCapture clears the flag and
                                    // keeps the bubble invisible so it does not appear in the
                                    // frame. Later resumes show it again at full alpha.
                                    if (ignoreNextResume) {
                                        floatView.setAlpha(0);
                                        ignoreNextResume = false;
                                    } else {
                                        floatView.setAlpha(1);
                                    }
                                    super.onResumed();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onStopped() {
                                try {
                                    super.onStopped();
                                    floatView.setAlpha(0);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, handler);
            }
            floatView.setAlpha(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the animations, records the display size, and inflates the three overlays without
     * attaching them. The remove target and the preview start invisible. addViewsToWindow must run
     * afterwards, because it uses these views and the three LayoutParams objects created here.
     */
    private void initViews() {
        try {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            bounceAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_bounce);
            slideUpAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_close);

            Display display = windowManager.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            displayWidth = size.x;
            displayHeight = size.y;
            System.out.println("POWER WIDTH " + displayWidth + "POWER HEIGHT " + displayHeight);

            floatParams = new WindowManager.LayoutParams();
            removeParams = new WindowManager.LayoutParams();
            previewParams = new WindowManager.LayoutParams();
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            floatView = layoutInflater.inflate(R.layout.float_view_image_layout, null);
            ImageView floatImageView = floatView.findViewById(R.id.float_image_view);

            // A drop target that is shown during drags and hidden again on release.
            removeLayoutView = layoutInflater.inflate(R.layout.remove_layout, null);
            removeImageView = removeLayoutView.findViewById(R.id.chatremove_imageview);
            removeLayoutView.setVisibility(View.INVISIBLE);

            previewView = layoutInflater.inflate(R.layout.screen_shot_preview_layout, null);
            previewLayout = previewView.findViewById(R.id.preview_img_rel_layout);
            previewImageView = previewView.findViewById(R.id.final_preview_img_view);

            shareButton = previewView.findViewById(R.id.img_btn_share);
            deleteButton = previewView.findViewById(R.id.img_btn_delete);

            previewView.setVisibility(View.INVISIBLE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Caches the display metrics size and the status bar height that are used for drag, snap and
     * the lower-half check.
     */
    private void readScreenMetrics() {
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
            manager.getDefaultDisplay().getMetrics(metrics);
            metricsWidth = metrics.widthPixels;
            metricsHeight = metrics.heightPixels;
            statusBarHeight = getStatusBarHeight(ScreenCaptureBubbleService.this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Attaches the bubble (top-left gravity), the remove target and the preview (both
     * bottom-center) as overlay windows, wires the bubble's touch handling, and then reads the
     * capture size. Each addView has its own BadTokenException catch, so a failure on one view
     * does not stop the others from being attached.
     */
    private void addViewsToWindow() {
        try {

            // TYPE_APPLICATION_OVERLAY is the overlay type available to apps from Android O.
            // Earlier releases use TYPE_SYSTEM_ALERT.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                floatParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                floatParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }

            floatParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            floatParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            floatParams.x = 0;
            floatParams.y = 50;
            floatParams.gravity = Gravity.TOP | Gravity.LEFT;
            floatParams.format = PixelFormat.RGBA_8888;
            // FLAG_NOT_FOCUSABLE keeps key input and focus with the app underneath while the
            // bubble still gets touches.
            floatParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            try {
                windowManager.addView(floatView, floatParams);
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                removeParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                removeParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }

            removeParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            removeParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            removeParams.x = 0;
            removeParams.y = 50;
            // With bottom gravity, y = 50 places the view 50 pixels above the bottom edge.
            removeParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
            removeParams.format = PixelFormat.RGBA_8888;
            removeParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            try {
                windowManager.addView(removeLayoutView, removeParams);
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            }


            // Preview layout


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                previewParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                previewParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }

            previewParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            previewParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            previewParams.x = 0;
            previewParams.y = 50;
            previewParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
            previewParams.format = PixelFormat.RGBA_8888;
            previewParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            try {
                windowManager.addView(previewView, previewParams);
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            }


            // Each touch on the bubble does one of three things: a move drags it, a quick release
            // takes a screenshot, and a release over the bottom-middle zone stops the service.
            // Every release also snaps the bubble to the nearest screen edge.
            floatView.setOnTouchListener(new View.OnTouchListener() {
                // Time of the last ACTION_DOWN. The gap to ACTION_UP decides whether the touch was
                // a tap.
                private long lastTouchTime = 0;
                private long currentTouchTime;

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    rawTouchX = motionEvent.getRawX();
                    rawTouchY = motionEvent.getRawY();
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            try {
                                dragging = false;
                                lastTouchTime = System.currentTimeMillis();
                                // The remove target appears at once only when the bubble starts in
                                // the lower half. With metricsHeight 2000, that means y > 1000.
                                // Any move shows it anyway.
                                if (floatParams.y > metricsHeight / 2.0f) {
                                    removeImageView.startAnimation(slideUpAnimation);
                                    removeLayoutView.setVisibility(View.VISIBLE);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return true;

                        case MotionEvent.ACTION_UP:
                            try {
                                // snapToEdge writes the target edge into floatParams at once, so
                                // the drop-zone test below sees the snapped position, not the
                                // point where the finger lifted.
                                snapToEdge();

                                removeLayoutView.setVisibility(View.INVISIBLE);
                                // Example: down at 1000 ms and up at 1120 ms is 120 ms, which
                                // counts as a tap. Up at 1200 ms is 200 ms, so the bubble only
                                // snaps.
                                currentTouchTime = System.currentTimeMillis();
                                // A short tap takes a screenshot
                                if (currentTouchTime - lastTouchTime < 150) {
                                    removeLayoutView.setVisibility(View.INVISIBLE);
                                    floatView.startAnimation(bounceAnimation);
                                    // The bubble is already at alpha 0 when the capture starts 800
                                    // ms later.
                                    floatView.setAlpha(0);
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                startCapture();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }, 800);


                                    System.out.println("sbhbsdjc   @@@@@@@@@");
                                    // Reuses the player created in onCreate. It is rebuilt only if
                                    // it was never created or was released.
                                    if (isSoundEnabled()) {
                                        try {
                                            if (mediaPlayer == null) {
                                                System.out.println("sbhbsdjc   11111111");
                                                mediaPlayer = MediaPlayer.create(ScreenCaptureBubbleService.this, R.raw.screen_shot_sound2);
                                            }
                                            if (mediaPlayer != null) {
                                                System.out.println("sbhbsdjc   2222222");
                                                mediaPlayer.start();
                                            } else {
                                                System.out.println("sbhbsdjc   ##########");
                                                Toast.makeText(getApplicationContext(), "Error in media player", Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (Exception e) {
                                            System.out.println("sbhbsdjc   ******    " + e);
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                // Dropped on the remove area: stop the service
                                if (floatParams.y > displayHeight * 0.80) {
                                    // Both tests use the bubble's top-left corner. With a 1080 by
                                    // 2340 display, the zone is y > 1872 and 360 < x < 720. A
                                    // bubble snapped to the left or right edge has x at 0 or near
                                    // the width, so it never matches.
                                    if (floatParams.x > (displayWidth / 3) && floatParams.x < (displayWidth * 2) / 3) {
                                        floatView.setVisibility(View.GONE);
                                        Toast.makeText(getApplication(), "stop Service", Toast.LENGTH_SHORT).show();

                                        try {
                                            if (listener != null) {
                                                // onRelease is called before unbindCaptureService,
                                                // and only when a client has registered a listener.
                                                listener.onRelease();
                                                listener.unbindCaptureService();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        removeLayoutView.setVisibility(View.GONE);

                                        // Persisted before stopSelf. onDestroy then detaches all
                                        // overlays.
                                        preferencesEditor.putBoolean("serviceRunning", false);
                                        preferencesEditor.apply();

                                        stopSelf();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            try {
                                // The target grows to 1.2 times its size while the bubble is
                                // inside the same zone that ACTION_UP tests, and returns to normal
                                // size outside it.
                                removeLayoutView.setVisibility(View.VISIBLE);
                                if (floatParams.y > displayHeight * 0.80) {
                                    if (floatParams.x > (displayWidth / 3) && floatParams.x < (displayWidth * 2) / 3) {
                                        removeImageView.setScaleX(1.2f);
                                        removeImageView.setScaleY(1.2f);
                                    } else {
                                        removeImageView.setScaleX(1.0f);
                                        removeImageView.setScaleY(1.0f);
                                    }
                                } else {
                                    removeImageView.setScaleX(1.0f);
                                    removeImageView.setScaleY(1.0f);
                                }

                                dragging = true;
                                // Centers the bubble under the finger. Example: rawX 500 and a
                                // bubble 120 wide give x = 440. Y also drops the status bar
                                // height.
                                floatParams.x = (int) (rawTouchX - floatView.getMeasuredWidth() / 2);
                                floatParams.y = (int) (rawTouchY - floatView.getMeasuredHeight() / 2 - statusBarHeight);
                                windowManager.updateViewLayout(floatView, floatParams);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return true;
                    }
                    // Reached for actions such as ACTION_CANCEL. It reports true only after a
                    // move.
                    return dragging;
                }
            });
            // Runs last in addViewsToWindow. startCapture depends on screenWidth, screenHeight and
            // densityDpi set here.
            readDisplaySize();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * acquireLatestImage hands back the newest queued frame and discards older ones. A null bitmap
     * from the conversion shows a toast instead of saving.
     */
    private void processLatestImage(ImageReader imReader) {
        try {
            floatView.setAlpha(0);
            Image image = imReader.acquireLatestImage();
            floatView.setAlpha(0);
            Bitmap bitmap = imageToBitmap(image);
            if (bitmap != null) {
                saveBitmap(bitmap);
            } else {
                Toast.makeText(getApplicationContext(), "Oops! no image created.", Toast.LENGTH_SHORT).show();
            }
            floatView.setAlpha(0);
        } catch (UnsupportedOperationException ue) {
            Toast.makeText(getApplicationContext(), "Capture unsupported", Toast.LENGTH_SHORT).show();
            ue.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When the bubble is dropped on the remove target, onRelease is called before
     * unbindCaptureService.
     */
    public interface CaptureListener {
        void unbindCaptureService();

        void onRelease();
    }


    @SuppressLint("NewApi")
    private void releaseCapture(ImageReader imReader) {
        try {
            floatView.setAlpha(0);
            if (imReader != null) {
                imReader.close();
                floatView.setAlpha(0);
            }

            if (mediaProjection != null) {
                mediaProjection.stop();
                mediaProjection = null;
                floatView.setAlpha(0);
            }
            floatView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        floatView.setAlpha(1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans the tasks returned by getRunningTasks and returns true as soon as any base activity's
     * short name contains the app package. Task order is not checked, and any exception gives
     * false. From API 21, getRunningTasks returns only a limited list, mainly the caller's own
     * tasks.
     */
    public boolean isAppInForeground() {
        try {
            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
            for (int i = 0; i < tasks.size(); i++) {
                Log.d("Executed app", "Application executed : "
                        + tasks.get(i).baseActivity.toString() + "---" + tasks.size());

                if (tasks.get(i).baseActivity.toShortString().contains("com.telbetor.screenshottaker")) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setListener(CaptureListener captureListener) {
        listener = captureListener;
    }

    /**
     * Reads "player_condition" from the default shared preferences, not the "ScreenCapture" file.
     * The sound plays when the key is unset.
     */
    public boolean isSoundEnabled() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean playerStatus = prefs.getBoolean("player_condition", true);
        System.out.println("vbdkbskdss      " + playerStatus);
        return playerStatus;
    }

    /**
     * The order of steps matters. The resume flag is set first, then a new two-image RGBA reader
     * is made at the screen size, then a projection is obtained if none is held, and finally the
     * virtual display is started against the reader's surface.
     */
    public void startCapture() {
        try {

            ignoreNextResume = true;

            imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 2);
            // A null handler delivers onImageAvailable on the calling thread's looper, which here
            // is the thread that posted the tap's delayed runnable.
            imageReader.setOnImageAvailableListener(this, null);
            floatView.setAlpha(0);

            if (mediaProjection != null) {
                floatView.setAlpha(0);
            } else {
                floatView.setAlpha(0);
                Log.e("ContentValues", "MediaProjection instance is null");
                requestMediaProjection();
            }

            startVirtualDisplay();
            floatView.setAlpha(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Asks the media scanner to index the path. This runs after a save and after a delete so the
     * media store matches the disk. The completion callback does nothing.
     */
    public void scanFile(File file) {
        try {
            MediaScannerConnection.scanFile(ScreenCaptureBubbleService.this,
                    new String[]{file.toString()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the platform's "status_bar_height" dimension. It returns 0 when the identifier
     * lookup returns 0.
     */
    public int getStatusBarHeight(Context context) {

        int result = 0;
        int resourceId = context.getResources()
                .getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Obtains the media projection from the permission result kept by the application.
     */
    @SuppressLint("NewApi")
    public void requestMediaProjection() {

        try {
            floatView.setAlpha(0);
            projectionIntent = ((CaptureScreenApplication) getApplication()).getResultData();
            resultCode = ((CaptureScreenApplication) getApplication()).getResultCode();
            projectionManager = (MediaProjectionManager) getApplication().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            floatView.setAlpha(0);
            mediaProjection = projectionManager.getMediaProjection(resultCode, projectionIntent);
            floatView.setAlpha(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            preferences = getApplicationContext().getSharedPreferences("ScreenCapture", MODE_PRIVATE);
            preferencesEditor = preferences.edit();

            System.out.println("sbhbsdjc   33333333");
            mediaPlayer = MediaPlayer.create(this, R.raw.screen_shot_sound2);

            Intent notificationIntent = new Intent(this, MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, 0);
            Notification notification;
            String NOTIFICATION_CHANNEL_ID = "channel";
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // From Android O, a notification needs a channel, so a low-importance channel is
            // created before the notification is built.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelName = "Service Notification";
                NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(channel);
                notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setContentTitle("Screen Capture")
                        .setContentText("Screen Capture App Running")
                        .setSmallIcon(R.mipmap.icon4)
                        .setContentIntent(pendingIntent)
                        .setChannelId(NOTIFICATION_CHANNEL_ID)
                        .build();
            } else {
                notification = new Notification.Builder(this)
                        .setSmallIcon(R.mipmap.icon4)
                        .setContentTitle("Screen Capture")
                        .setContentText("Screen Capture App Running")
                        .setContentIntent(pendingIntent)
                        .build();
            }
            // Promotes the service to the foreground with this notification before any overlay is
            // attached.
            startForeground(1337, notification);
            System.out.println("AAAA on create");
            initViews();
            readScreenMetrics();
            addViewsToWindow();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // A bubble dropped on the remove target is hidden, not detached: all three overlays
            // leave the window manager here.
            if (floatView.isAttachedToWindow()) {
                windowManager.removeView(floatView);
            }
            if (removeLayoutView.isAttachedToWindow()) {
                windowManager.removeView(removeLayoutView);
            }
            if (previewView.isAttachedToWindow()) {
                windowManager.removeView(previewView);
            }

            // Dismisses the dialog only when one is set and showing.
            if (dialog != null && dialog.isShowing()) dialog.dismiss();

            if (mediaPlayer != null) {
                // Releases the player's native resources. Nulling it makes the tap path create a
                // new player if the service object is touched again.
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        try {
            floatView.setAlpha(0);
            processLatestImage(reader);
            releaseCapture(reader);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the bitmap as a PNG under the base directory plus "Screenshot Capture" and points
     * screenshotPath at it. It then shows the preview for four seconds and wires delete,
     * tap-to-share and share actions that all refer to this one file. If the write fails, the
     * method returns before any preview or handler is set.
     */
    public void saveBitmap(final Bitmap image) {
        System.out.println("SAVEEEEEEEEE");
        try {

            floatView.setAlpha(0);
            StringBuilder pathBuilder = new StringBuilder();
            AdConsentChecker.appendBaseDirectory(pathBuilder);
            File externalStorage = new File(pathBuilder.append(File.separator).append("Screenshot Capture").toString());
            // mkdirs also creates any missing parent folders. Its result is not checked, so a
            // failure surfaces later when the stream is opened.
            if (!externalStorage.exists()) {
                externalStorage.mkdirs();
            }
            // nextInt(10000) gives 0 to 9999. A number that an earlier screenshot already holds
            // moves on to the next free one, so no earlier file is replaced.
            int number = new Random().nextInt(10000);
            while (new File(externalStorage, "Screen_Capture_Img_" + number + ".png").exists()) {
                number++;
            }
            // Example: if the random number is 42 and images 42 and 43 already exist, the file is
            // Screen_Capture_Img_44.png.
            final String fileName = "Screen_Capture_Img_" + number + ".png";
            final File outFile = new File(externalStorage, fileName);
            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                // PNG is lossless, so Android ignores the quality value of 90.
                image.compress(Bitmap.CompressFormat.PNG, 90, fos);
                fos.flush();

                // Only a completed write updates screenshotPath.
                screenshotPath = outFile.getAbsolutePath();

            } catch (Exception e) {
                e.printStackTrace();
                // Nothing was saved: no preview, and no share of an earlier path.
                return;
            }
            floatView.setAlpha(0);

            // The preview slides in and hides itself after 4000 ms. Tapping the layout hides it
            // sooner.
            previewImageView.setImageBitmap(image);
            Animation leftInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_left_in_2);
            previewLayout.startAnimation(leftInAnimation);
            previewView.setVisibility(View.VISIBLE);
            Handler delayHandler = new Handler();
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        previewView.setVisibility(View.INVISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 4000);


            previewLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        previewView.setVisibility(View.INVISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Rebuilds the same path from the captured folder and name. The rescan
                        // that follows lets the media store drop the deleted entry.
                        File file = new File(externalStorage, fileName);
                        if (file.exists()) {
                            file.delete();
                        }
                        scanFile(outFile);
                        Toast.makeText(ScreenCaptureBubbleService.this, "Screenshot deleted successfully", Toast.LENGTH_SHORT).show();
                        previewView.setVisibility(View.INVISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            boolean checkAppPos = false;
            try {
                // get() blocks this thread until the task finishes. The result is read once per
                // save, and an interrupt or task failure leaves it false.
                checkAppPos = new AppCheckTask().execute(this).get();
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
            final boolean finalCheckAppPos = checkAppPos;
            // Copied now so that a later screenshot, which overwrites screenshotPath, does not
            // change what this preview's buttons share.
            final String sharePath = screenshotPath;
            previewImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent shareIntent;
                        // Opens MyShareActivity with both flags when either check is true, and
                        // otherwise MyShareServiceActivity with only the path. NEW_TASK is
                        // required because the activity is started from a service context.
                        // isAppInForeground is evaluated again at click time.
                        if (finalCheckAppPos || isAppInForeground()) {
                            shareIntent = new Intent(ScreenCaptureBubbleService.this, MyShareActivity.class);
                            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            shareIntent.putExtra("share_path", sharePath);
                            shareIntent.putExtra("check_app_pos", finalCheckAppPos);
                            shareIntent.putExtra("check_app_back", isAppInForeground());
                        } else {
                            shareIntent = new Intent(ScreenCaptureBubbleService.this, MyShareServiceActivity.class);
                            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            shareIntent.putExtra("share_path", sharePath);
                        }
                        startActivity(shareIntent);

                        previewView.setVisibility(View.INVISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Behaves the same as tapping the preview image: it opens the same activities with the
            // same extras and then hides the preview.
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent shareIntent;
                        if (finalCheckAppPos || isAppInForeground()) {
                            shareIntent = new Intent(ScreenCaptureBubbleService.this, MyShareActivity.class);
                            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            shareIntent.putExtra("share_path", sharePath);
                            shareIntent.putExtra("check_app_pos", finalCheckAppPos);
                            shareIntent.putExtra("check_app_back", isAppInForeground());
                        } else {
                            shareIntent = new Intent(ScreenCaptureBubbleService.this, MyShareServiceActivity.class);
                            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            shareIntent.putExtra("share_path", sharePath);
                        }
                        startActivity(shareIntent);
                        previewView.setVisibility(View.INVISIBLE);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Indexes the new file so other apps can find it.
            scanFile(outFile);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Measures the distance from the bubble to each of the four screen edges, moves the bubble to
     * the nearest edge, and animates from the old position to the new one. Example: screen 1080 by
     * 2340, bubble 120 by 120 at x 900, y 1000: top 1060, left 960, right 120, bottom 1280. Right
     * is smallest, so x becomes 960 and y is unchanged.
     */
    public void snapToEdge() {
        try {
            int floatWidth = floatView.getMeasuredWidth();
            int floatHeight = floatView.getMeasuredHeight();
            int topDistance = floatParams.y + floatWidth / 2;
            int leftDistance = floatParams.x + floatHeight / 2;
            int rightDistance = metricsWidth - floatParams.x - floatWidth / 2;
            int bottomDistance = metricsHeight - floatParams.y - floatHeight / 2;
            int minDistance = Math.min(Math.min(leftDistance, rightDistance), Math.min(topDistance, bottomDistance));

            int startX = floatParams.x;
            int startY = floatParams.y;

            // Each test is separate, so a tie between two distances snaps the bubble into the
            // corner where those edges meet.
            if (minDistance == topDistance) floatParams.y = 0;
            if (minDistance == leftDistance) floatParams.x = 0;
            if (minDistance == rightDistance) floatParams.x = metricsWidth - floatWidth;
            if (minDistance == bottomDistance) floatParams.y = metricsHeight - floatHeight;

            // floatParams already holds the target. The animator rewrites the intermediate values
            // and finishes on the target, with no alpha change because hideAfter is false.
            createMoveAnimator(startX, floatParams.x, startY, floatParams.y, false).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * getService returns the live service instance itself, which a bound client in the same
     * process can call directly.
     */
    public class LocalBinder extends Binder {
        public ScreenCaptureBubbleService getService() {
            return ScreenCaptureBubbleService.this;
        }
    }

    /**
     * Persists the stopped state and stops the service the same way a drop on the remove zone
     * does, but without calling the listener. onDestroy then detaches the overlays.
     */
    public void stopBubbleService() {
        try {
            removeLayoutView.setVisibility(View.GONE);

            preferencesEditor.putBoolean("serviceRunning", false);
            preferencesEditor.apply();
            stopSelf();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
