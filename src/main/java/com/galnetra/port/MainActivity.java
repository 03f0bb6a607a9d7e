/*
 * Runs the native game on a fixed 1280x720 surface inside a full-screen activity, adding a splash
 * screen, touch controls with a layout editor, gamepad routing, cutscene playback and crash
 * logging. Start-up is gated in stages. A background thread unpacks the bundled game data while a
 * timed splash runs, and the splash fades only when both are done. Storage access is then settled,
 * and maybeStart launches the module once the surface also exists. Touch controls and physical
 * gamepads both feed the native side as numbered pad slots, with slot 0 reserved for the touch
 * pad. playCutscene blocks its caller while a clip plays on an overlay.
 */
package com.galnetra.port;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.hardware.input.InputManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Pixel-art UI (splash, touch controls and their layout editor) around the native game module. */
public class MainActivity extends Activity {
    private static final String TAG = "RORR";
    private static final String MODULE_NAME = "librorrgame.so";

    /**
     * Buffer size the game surface is locked to with setFixedSize; the compositor scales it to
     * whatever view size layoutGameView assigns.
     */
    private static final int GAME_W = 1280, GAME_H = 720;
    /**
     * Minimum time the splash stays up; maybeDismissSplash also waits for the game data, so the
     * real time is whichever of the two takes longer.
     */
    private static final long SPLASH_MILLIS = 6000;

    /**
     * Button bit masks passed to nativeSetButton; each is a single bit, so several can be set or
     * cleared in one call.
     */
    private static final long BUTTON_A = 1L, BUTTON_B = 2L, BUTTON_X = 4L, BUTTON_Y = 8L;
    private static final long BUTTON_PLUS = 1024L, BUTTON_MINUS = 2048L;
    /**
     * The four d-pad bits together make 0xF000, the mask onGenericMotionEvent uses to release hat
     * directions that are no longer held.
     */
    private static final long BUTTON_DLEFT = 4096L, BUTTON_DUP = 8192L, BUTTON_DRIGHT = 16384L, BUTTON_DDOWN = 32768L;
    private static final long BUTTON_L = 64L, BUTTON_R = 128L, BUTTON_ZL = 256L, BUTTON_ZR = 512L;

    /**
     * Pad slots run from 0 to MAX_GAMEPADS-1, and slot TOUCH_ID is reserved for the on-screen pad,
     * so at most seven physical gamepads can get a slot.
     */
    private static final int MAX_GAMEPADS = 8;
    private static final int TOUCH_ID = 0;

    static {
        // Loaded in the static initializer so every native method below resolves before onCreate
        // makes its first native call.
        System.loadLibrary("rorr_loader");
    }

    private SurfaceView surfaceView;
    private FrameLayout rootView;
    private Typeface pixelTypeface;
    /**
     * touchButtons and touchKeys are parallel lists in which index i of one belongs to index i of
     * the other; addPadButton appends to both together, and buttonFor and the layout loops rely on
     * that pairing.
     */
    private final ArrayList<PadButton> touchButtons = new ArrayList<>();
    private final ArrayList<String> touchKeys = new ArrayList<>();
    private StickView leftStick;

    /**
     * Per-control layout in pixels, keyed by control name, as {left, top, width, alpha}. Buttons
     * derive their height from the width in buttonHeight, while the stick is square. Entries are
     * mutated in place while dragging and resizing.
     */
    private final HashMap<String, int[]> padLayout = new HashMap<>();
    private TextView btnEdit;
    private TextView btnHidePad;
    private LinearLayout editBar;

    /**
     * editMode turns touches on controls into select and drag actions instead of input; quietUi
     * suppresses the toast setEditMode would show while setPadHidden closes the editor.
     */
    private boolean editMode;
    private boolean quietUi;

    private SurfaceView cutsceneView;
    private TextView cutsceneLabel;
    private MediaPlayer cutscenePlayer;
    private CountDownLatch cutsceneLatch;
    /**
     * True whenever no clip is showing; endCutscene checks it so teardown runs only once per clip,
     * however many of tap, key, completion, error, timeout or surface loss fire.
     */
    private boolean cutsceneDone = true;
    private InputManager.InputDeviceListener deviceListener;

    private SplashView splashView;
    /**
     * The two splash conditions besides gameDataReady; splashGone stops the fade and
     * startWhenReady from running a second time.
     */
    private boolean splashTimerDone = false, splashGone = false;

    private boolean surfaceReady = false;
    /**
     * Written by the data thread and read on the UI thread, hence volatile.
     */
    private volatile boolean gameDataReady = false;
    /**
     * started makes maybeStart launch the module only once; startRequested stays false until the
     * splash is gone, so a surface created earlier does not start the game.
     */
    private boolean started;
    private boolean startRequested;

    private boolean padHidden;

    /**
     * Set while the all-files-access settings screen is open, so onResume continues the start
     * sequence when the user comes back.
     */
    private boolean waitingForStorage;

    /**
     * Raw screen coordinates and the control's margins at touch-down; handleEditTouch moves a
     * button by the finger's total displacement from these.
     */
    private float dragStartX, dragStartY;
    private int dragStartLeft, dragStartTop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed first so exceptions thrown during the rest of setup are already written to the
        // crash file.
        installCrashLogger();
        if (Build.VERSION.SDK_INT >= 33) {
            // A no-op callback at default priority consumes the back gesture on newer platforms,
            // matching the empty onBackPressed and the KEYCODE_BACK check in onKeyDown.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> {});
        }
        // Draws edge to edge and into the display cutout: ALWAYS on API 30 and later, SHORT_EDGES
        // on 28 and 29, where ALWAYS is not available.
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
            getWindow().setAttributes(lp);
        } else if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        // Sticky immersive mode hides the status and navigation bars; a swipe shows them briefly
        // and they hide again on their own.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        // The root is focusable so key events from gamepads and keyboards reach onKeyDown, even
        // though none of the child controls take focus.
        root.setFocusable(true);
        root.setFocusableInTouchMode(true);
        this.rootView = root;

        /* The game engine's surface, at a fixed 1280x720 buffer size. */
        surfaceView = new SurfaceView(this);
        surfaceView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // An opaque format and a fixed buffer size mean the engine always renders at 1280x720,
        // whatever the screen size.
        surfaceView.getHolder().setFormat(PixelFormat.OPAQUE);
        surfaceView.getHolder().setFixedSize(GAME_W, GAME_H);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) {
                // The surface is handed to native code before surfaceReady is set, and maybeStart
                // then launches the game if everything else is ready too; surfaceDestroyed clears
                // the two in reverse order.
                nativeSetSurface(holder.getSurface());
                surfaceReady = true;
                maybeStart();
            }
            @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Log.i(TAG, "surfaceChanged " + width + "x" + height);
            }
            @Override public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceReady = false;
                nativeSetSurface(null);
            }
        });
        root.addView(surfaceView);

        SharedPreferences prefs = getSharedPreferences("rorr_port", MODE_PRIVATE);
        // The saved layout must be loaded before the controls are laid out, because
        // layoutTouchControls only fills in defaults for keys missing from padLayout.
        loadPadLayout(prefs);
        buildTouchControls(root);
        // Restores the hidden state without a toast; this also disconnects the touch pad on the
        // native side.
        if (prefs.getBoolean("pad_hidden", false)) setPadHidden(true, false);
        watchInputDevices();
        // Added after the surface and the touch controls, so it sits above both until it fades
        // out.
        buildSplash(root);

        setContentView(root);
        root.requestFocus();

        // Gives the native side a reference to this activity.
        nativeSetActivity(this);

        // Re-lays out only on real size changes. Zero sizes from early layout passes are skipped,
        // and lastW/lastH stop repeated passes at the same size from running both layout methods
        // again.
        root.addOnLayoutChangeListener((v, left, top, right, bottom,
                                        oldLeft, oldTop, oldRight, oldBottom) -> {
            int w = right - left;
            int h = bottom - top;
            if (w <= 0 || h <= 0) return;
            if (w != lastW || h != lastH) {
                lastW = w;
                lastH = h;
                layoutGameView(w, h);
                layoutTouchControls(w, h);
            }
        });

        // Covers the minimum-time half of the splash; the data thread supplies the other half
        // through gameDataReady.
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> { splashTimerDone = true; maybeDismissSplash(); }, SPLASH_MILLIS);

        // Extraction runs off the UI thread, so it overlaps with the splash rather than delaying
        // the first frame.
        prepareGameData();
    }

    private Typeface pixelFont() {
        // Loaded lazily and cached, so the splash and every pixel-text view share one Typeface.
        if (pixelTypeface == null) pixelTypeface = getResources().getFont(R.font.pressstart2p);
        return pixelTypeface;
    }

    /**
     * Builds a centred TextView in the pixel font with a soft drop shadow; the size is in sp, so
     * it follows the user's font scale.
     */
    private TextView pixelText(String text, float sizeSp, int color) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(color);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        tv.setTypeface(pixelFont());
        tv.setGravity(Gravity.CENTER);
        tv.setShadowLayer(8f, 0f, 2f, 0xCC000000);
        return tv;
    }

    private static final String URL_TELEGRAM = "https://telegram.example/portgroup";

    private void openTelegram() {
        try {
            // Opens the group link with ACTION_VIEW; if no activity can handle it, the toast shows
            // the link instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL_TELEGRAM)));
        } catch (Exception e) {
            /* No browser or Telegram target: at least get the URL on screen. */
            Toast.makeText(this, URL_TELEGRAM,
                    Toast.LENGTH_LONG).show();
        }
    }

    private void buildSplash(FrameLayout root) {
        /* Pixel-art credits screen covering the loading wait; its status line
         * shows game data unpacking progress. */
        SplashView splash = new SplashView(this);
        root.addView(splash, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.splashView = splash;
    }

    private void updateSplashStatus(final String status) {
        // Callable from the extraction thread: the update is posted to the UI thread and dropped
        // if the splash has already been removed.
        runOnUiThread(() -> { if (splashView != null) splashView.setStatus(status); });
    }

    private void maybeDismissSplash() {
        // Runs its body at most once, and only after both the minimum splash time and the data
        // unpacking are done. It is called from the timer and from the data thread's UI callback,
        // and whichever comes second does the work.
        if (splashGone || !splashTimerDone || !gameDataReady) return;
        splashGone = true;
        final SplashView splash = splashView;
        if (splash == null) {
            startWhenReady();
            return;
        }
        // Fades over 600 ms, then removes the view, recycles its bitmaps and continues the start
        // sequence. The bitmaps are recycled only after removal, so no later draw touches them.
        splash.animate().alpha(0f).setDuration(600).withEndAction(() -> {
            rootView.removeView(splash);
            splash.releaseBitmaps();
            splashView = null;
            startWhenReady();
        }).start();
    }

    /* Pixel-art credits screen.
     * Staggered fade-up for the label, the TELEGRAM tile and the name. Tapping the
     * tile opens the group URL. One status line at the bottom shows unpacking progress. */
    private class SplashView extends View {
        /**
         * p draws the bitmaps, with filtering toggled per image; tp draws all text in the pixel
         * font.
         */
        private final Paint p = new Paint(
                Paint.FILTER_BITMAP_FLAG);
        private final Paint tp = new Paint(
                Paint.ANTI_ALIAS_FLAG);
        private final android.graphics.RectF dst = new android.graphics.RectF();
        /**
         * Hit area of the link tile, recomputed on every draw so touches follow the current view
         * size.
         */
        private final android.graphics.RectF teleRect = new android.graphics.RectF();
        private Bitmap bg, tele, teleDown;
        /**
         * Animation clock origin. Element i starts delays[i] ms after the view is created and
         * takes ANIM_MS to finish, so the last element is done about 1040 ms in.
         */
        private final long t0 = android.os.SystemClock.uptimeMillis();
        private String status = "";
        private boolean telePressed;

        private static final float ANIM_MS = 520f;
        private final long[] delays = { 40, 260, 520 };

        SplashView(Context c) {
            super(c);
            tp.setTypeface(pixelFont());
            tp.setTextAlign(Paint.Align.CENTER);
            tp.setSubpixelText(false);
            bg = BitmapFactory.decodeResource(getResources(), R.drawable.splash_bg);
            tele = BitmapFactory.decodeResource(getResources(), R.drawable.tele);
            teleDown = BitmapFactory.decodeResource(getResources(), R.drawable.tele_pressed);
            setClickable(true);
        }

        /**
         * Invalidates so the new status line appears on the next frame.
         */
        void setStatus(String s) { status = s; invalidate(); }

        /**
         * Nulls the fields after recycling; onDraw and drawTelegram check for null or recycled
         * bitmaps and skip them.
         */
        void releaseBitmaps() {
            for (Bitmap b : new Bitmap[] { bg, tele, teleDown }) {
                if (b != null && !b.isRecycled()) b.recycle();
            }
            bg = tele = teleDown = null;
        }

        /**
         * Cubic ease-out, 1 - (1 - t)^3 clamped to [0, 1]: a fast start and a soft finish.
         * Example: t = 0.5 gives 1 - 0.125 = 0.875.
         */
        private float ease(float t) {
            if (t <= 0f) return 0f;
            if (t >= 1f) return 1f;
            float inv = 1f - t;
            return 1f - inv * inv * inv;
        }

        @Override protected void onDraw(Canvas canvas) {
            final int w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) return;
            p.setFilterBitmap(true);

            if (bg != null && !bg.isRecycled()) {
                // Scales the background to cover the view, cropping whichever side overflows.
                // Example: a 1920x1080 image on a 2400x1080 view gives sc = max(1.25, 1.0) = 1.25,
                // so it is drawn 2400x1350 and 135 px is cut from the top and from the bottom.
                float sc = Math.max(w / (float) bg.getWidth(), h / (float) bg.getHeight());
                float dw = bg.getWidth() * sc, dh = bg.getHeight() * sc;
                dst.set((w - dw) * 0.5f, (h - dh) * 0.5f, (w + dw) * 0.5f, (h + dh) * 0.5f);
                canvas.drawBitmap(bg, null, dst, p);
            } else {
                canvas.drawColor(0xFF000000);
            }
            // Darkens everything drawn so far with translucent black, so the text reads over the
            // art.
            canvas.drawColor(0x4D000000);

            long now = android.os.SystemClock.uptimeMillis();
            float[] t = new float[3];
            boolean anyAnim = false;
            // Turns elapsed time into each element's progress in [0, 1]. While any element is
            // below 1 the next frame is requested, so the animation drives itself and redrawing
            // stops once everything has settled.
            for (int i = 0; i < 3; i++) {
                t[i] = (now - t0 - delays[i]) / ANIM_MS;
                if (t[i] < 0f) t[i] = 0f; else if (t[i] > 1f) t[i] = 1f;
                if (t[i] < 1f) anyAnim = true;
            }
            if (anyAnim) postInvalidateOnAnimation();

            final float sLabel = h * 0.041f;
            final float sTag = h * 0.052f;
            // Rounds the tile size to a whole multiple of 64 px, at least 64, which keeps the
            // pixel art crisp. Example: h = 1080 gives 1080 * 0.115 / 64 = 1.94, rounded to 2, so
            // the tile is 128 px.
            final float teleSize = Math.max(1, Math.round(h * 0.115f / 64f)) * 64f;

            tp.setTextSize(sLabel);
            Paint.FontMetrics fmLabel = tp.getFontMetrics();
            float labelH = fmLabel.descent - fmLabel.ascent;
            tp.setTextSize(sTag);
            Paint.FontMetrics fmTag = tp.getFontMetrics();
            float tagH = fmTag.descent - fmTag.ascent;

            float gap1 = h * 0.030f;
            float gap2 = h * 0.036f;
            // Total height of the label, tile and name with their gaps; the block is centred at
            // 45.5% of the view height.
            float blockH = labelH + gap2 + teleSize + gap1 + tagH;
            float top = h * (0.455f) - blockH * 0.5f;

            float cx = w * 0.5f;
            drawLabel(canvas, "PORT MADE BY", cx, top + labelH * 0.5f, sLabel, 0xFFE4DCCD, t[0]);
            float teleTop = top + labelH + gap2;
            float cy = teleTop + teleSize * 0.5f;
            drawTelegram(canvas, cx, cy, teleSize, t[1]);
            // teleRect is the tile's square at full size; it ignores the scale-in, so the tap area
            // does not shrink during the animation.
            teleRect.set(cx - teleSize * 0.5f, cy - teleSize * 0.5f,
                    cx + teleSize * 0.5f, cy + teleSize * 0.5f);
            float tagTop = teleTop + teleSize + gap1;
            drawLabel(canvas, "portdev", cx, tagTop + tagH * 0.5f, sTag, 0xFFFFFFFF, t[2]);

            // An empty status hides the line; prepareGameData clears it once extraction succeeds.
            if (!status.isEmpty()) {
                tp.setStyle(Paint.Style.FILL);
                tp.setTextSize(h * 0.024f);
                tp.setColor(0xFFD6CDBB);
                tp.setAlpha(220);
                canvas.drawText(status, cx, h - h * 0.045f, tp);
            }
        }

        /* progress 0..1 = rise + scale-in + settle. */
        private void drawLabel(Canvas canvas, String s, float cx, float cy, float textPx,
                               int color, float progress) {
            // Nothing is drawn before an element's delay has passed. Alpha and scale ramp with the
            // eased progress, and the text starts half its size lower and rises into place.
            if (progress <= 0f) return;
            float e = ease(progress);

            tp.setTextSize(textPx);
            tp.setStyle(Paint.Style.FILL);
            tp.setColor(color);
            tp.setAlpha(Math.round(255 * e));
            tp.setShadowLayer(textPx * 0.11f, 0f, textPx * 0.045f, 0xCC000000);

            Paint.FontMetrics fm = tp.getFontMetrics();
            // Moves the baseline so the text's visual centre sits on cy. Ascent is negative, so
            // -(ascent + descent) / 2 is half the glyph height above the baseline.
            float descentPull = -1f * (fm.ascent + fm.descent) * 0.5f;
            float scale = 0.9f + 0.1f * e;
            int save = canvas.save();
            canvas.translate(cx, cy + (1f - e) * textPx * 0.5f);
            canvas.scale(scale, scale);
            canvas.drawText(s, 0f, descentPull, tp);
            canvas.restoreToCount(save);
            // Clears the shadow because tp is shared with the status line, which is drawn without
            // one.
            tp.clearShadowLayer();
        }

        /* No glass plate: the button art's own alpha is the shape. Pressed swaps to
         * tele_pressed when present and squashes slightly. */
        private void drawTelegram(Canvas canvas, float cx, float cy, float size, float progress) {
            if (progress <= 0f) return;
            float e = ease(progress);
            boolean down = telePressed;

            // Uses the pressed art only when it decoded; a press also scales the tile to 94%.
            Bitmap b = (down && teleDown != null) ? teleDown : tele;
            float scale = 0.9f + 0.1f * e;
            if (down) scale *= 0.94f;
            if (b == null || b.isRecycled()) return;
            float s = size * scale / b.getWidth();
            float half = b.getWidth() * s * 0.5f;
            dst.set(cx - half, cy - half, cx + half, cy + half);
            // Turns filtering off for the tile so scaled pixels stay sharp, then restores
            // filtering and full alpha for the background on the next frame.
            p.setFilterBitmap(false);
            p.setAlpha(Math.round(255 * e));
            canvas.drawBitmap(b, null, dst, p);
            p.setFilterBitmap(true);
            p.setAlpha(255);
        }

        /**
         * Tracks the press like a button: the tile looks pressed only while the finger is inside
         * it, and the link opens when the finger is lifted inside. Every event is consumed, so no
         * touch reaches the views beneath the splash.
         */
        @Override public boolean onTouchEvent(MotionEvent e) {
            boolean inside = teleRect.contains(e.getX(), e.getY());
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    telePressed = inside;
                    invalidate();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (telePressed != inside) { telePressed = inside; invalidate(); }
                    return true;
                case MotionEvent.ACTION_UP: {
                    boolean fire = telePressed && inside;
                    telePressed = false;
                    invalidate();
                    if (fire) openTelegram();
                    return true;
                }
                case MotionEvent.ACTION_CANCEL:
                    telePressed = false;
                    invalidate();
                    return true;
                default: return true;
            }
        }
    }

    private File romfsDir() {
        // Unpacked game data lives in internal storage; extractRomfs fills it, and maybeStart
        // hands its path to the module.
        return new File(getFilesDir(), "romfs");
    }

    private File saveDir() {
        /* Prefers Documents/Risk of Rain Returns/save; falls back to
         * getExternalFilesDir()/save when that is not writable. */
        File documents = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS);
        // primary is the public save folder under Documents; legacy is the app-specific external
        // folder used as the fallback.
        File primary = new File(documents, "Risk of Rain Returns/save");
        File legacy = new File(getExternalFilesDir(null), "save");
        try {
            // Any failure here, from mkdirs to the probe write, throws into the catch and switches
            // to the fallback folder.
            if (!primary.isDirectory() && !primary.mkdirs()) {
                throw new IOException("mkdirs failed");
            }
            /* Probe actual writability. */
            File probe = new File(primary, ".write_test");
            // Writes and syncs one byte, because a directory can exist without this app being able
            // to create files in it, for example without all-files access.
            FileOutputStream fos = new FileOutputStream(probe);
            fos.write('x');
            fos.getFD().sync();
            fos.close();
            if (!probe.delete()) Log.w(TAG, "could not delete " + probe);
            /* Copy-if-missing from the app-specific dir; never overwrites anything
             * already in Documents. */
            copyMissing(legacy, primary);
            migrateLegacySaves(primary);
            Log.i(TAG, "save dir: " + primary);
            return primary;
        } catch (Exception e) {
            Log.w(TAG, "Documents save dir unusable (" + e + "), falling back");
            legacy.mkdirs();
            // Copies in the other direction so saves already in Documents are kept when that
            // folder stops being writable; copyMissing skips files that already exist in the
            // destination.
            if (primary.isDirectory()) copyMissing(primary, legacy);
            migrateLegacySaves(legacy);
            Log.i(TAG, "save dir (fallback): " + legacy);
            return legacy;
        }
    }

    /* Moves legacy save.json / prefs.json from romfs/ into the save folder. */
    private void migrateLegacySaves(File saveDir) {
        // Moves each file only when the old copy exists and the save folder has none, so a save
        // already present is never overwritten. The old copy is deleted only after a full copy; a
        // failure leaves it in place and logs a warning.
        File legacyDir = romfsDir();
        for (String name : new String[] { "save.json", "prefs.json" }) {
            File legacy = new File(legacyDir, name);
            File target = new File(saveDir, name);
            if (!legacy.isFile() || target.exists()) continue;
            try (java.io.InputStream is = new FileInputStream(legacy);
                 FileOutputStream os = new FileOutputStream(target)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
                Log.i(TAG, "migrated legacy " + name + " into the save folder");
                if (legacy.delete()) {
                    Log.i(TAG, "removed legacy romfs/" + name);
                }
            } catch (Exception e) {
                Log.w(TAG, "legacy save migration failed for " + name + ": " + e);
            }
        }
    }

    /**
     * Recursively copies files from src into dst, creating subfolders, and leaves existing
     * destination files untouched. A missing or unreadable src lists as null and copies nothing; a
     * failing file is logged and the rest continue.
     */
    private static void copyMissing(File src, File dst) {
        File[] kids = src.listFiles();
        if (kids == null) return;
        for (File child : kids) {
            File target = new File(dst, child.getName());
            if (child.isDirectory()) {
                target.mkdirs();
                copyMissing(child, target);
            } else if (!target.exists()) {
                try (java.io.InputStream is = new FileInputStream(child);
                     FileOutputStream os = new FileOutputStream(target)) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
                } catch (Exception e) {
                    Log.w(TAG, "save migration failed for " + child + ": " + e);
                }
            }
        }
    }

    private void prepareGameData() {
        // Runs extraction on its own thread, publishes the result through gameDataReady, then
        // re-checks the splash on the UI thread. On failure the splash stays up, because
        // maybeDismissSplash still sees gameDataReady as false.
        new Thread(() -> {
            boolean ok = extractRomfs();
            gameDataReady = ok;
            runOnUiThread(() -> {
                if (ok) updateSplashStatus("");
                if (!ok) {
                    Toast.makeText(this,
                            "Could not unpack game data - free some storage and reopen.",
                            Toast.LENGTH_LONG).show();
                }
                maybeDismissSplash();
            });
        }, "RorrData").start();
    }

    private boolean extractRomfs() {
        File dir = romfsDir();
        // The marker is written only after every asset is copied, so an interrupted or failed
        // extraction repeats in full on the next launch, and once it exists later launches skip
        // extraction. Changing the marker name makes every install extract again.
        File marker = new File(dir, ".extracted_v4");
        if (marker.isFile()) return true;
        AssetManager am = getAssets();
        try {
            List<String> files = new ArrayList<>();
            collectAssets(am, "romfs", files);
            if (files.isEmpty()) {
                Log.e(TAG, "no romfs assets in APK");
                return false;
            }
            long total = 0;
            for (String a : files) {
                // Assets that cannot be opened as a file descriptor, such as compressed ones, add
                // nothing to the total. If all of them fail, total stays 0 and both the space
                // check and the percentage progress are skipped.
                try (AssetFileDescriptor fd = am.openFd(a)) { total += fd.getLength(); } catch (IOException ignored) { }
            }
            Log.i(TAG, "extracting " + files.size() + " files (" + total + " bytes)");
            /* Guard against silently filling the user's storage. */
            long free = dir.getUsableSpace();
            // Requires the data size plus 200 MB of headroom. Example: 1.5 GB of assets with 1.6
            // GB free fails, because 1.6 GB is under 1.7 GB. A free value of 0 is treated as
            // unknown and not checked.
            if (total > 0 && free > 0 && free < total + 200L * 1024 * 1024) {
                Log.e(TAG, "not enough space: need " + total + " free " + free);
                updateSplashStatus("NOT ENOUGH STORAGE");
                return false;
            }
            long copied = 0;
            int done = 0;
            byte[] buf = new byte[1024 * 1024];
            for (String asset : files) {
                // Strips the leading romfs/ so the asset tree maps one to one onto the romfs
                // directory.
                String rel = asset.substring("romfs/".length());
                File out = new File(dir, rel);
                File parent = out.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    Log.w(TAG, "mkdirs failed: " + parent);
                }
                // Any read or write error leaves through the outer catch and fails the whole
                // extraction.
                try (java.io.InputStream is = am.open(asset); FileOutputStream os = new FileOutputStream(out)) {
                    int n;
                    while ((n = is.read(buf)) > 0) {
                        os.write(buf, 0, n);
                        copied += n;
                    }
                }
                // Posts progress every 32 files to limit UI traffic. Example: 600 MB copied of 1.2
                // GB shows EXTRACTING 50%; with no known total it shows a file count instead.
                if (++done % 32 == 0) {
                    updateSplashStatus(total > 0
                            ? "EXTRACTING " + (100 * copied / total) + "%"
                            : "EXTRACTING " + done + "/" + files.size());
                }
            }
            marker.createNewFile();
            Log.i(TAG, "romfs extracted to " + dir);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "romfs extraction failed", e);
            return false;
        }
    }

    private void collectAssets(AssetManager am, String path, List<String> out) throws IOException {
        // Treats an entry that lists no children as a file and records its full asset path;
        // anything else is walked recursively. An empty or missing path adds nothing.
        String[] children = am.list(path);
        if (children == null || children.length == 0) return;
        for (String child : children) {
            String childPath = path + "/" + child;
            String[] grandChildren = am.list(childPath);
            if (grandChildren == null || grandChildren.length == 0) {
                out.add(childPath);
            } else {
                collectAssets(am, childPath, out);
            }
        }
    }

    private boolean hasStorageAccess() {
        // Checks all-files access on API 30 and later and the write permission before that;
        // saveDir decides which folder is used either way.
        if (Build.VERSION.SDK_INT >= 30) return Environment.isExternalStorageManager();
        return checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void openStorageSettings() {
        // Sets the flag before launching settings so onResume continues the start. The first
        // intent targets this package; if it cannot be handled the general list is tried, and if
        // that also fails the game starts at once with whatever storage is available.
        waitingForStorage = true;
        try {
            startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception e) {
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
            } catch (Exception e2) {
                waitingForStorage = false;
                maybeStart();
            }
        }
    }

    private void startWhenReady() {
        // Entry point once the splash is gone. With access it starts directly; below API 30 it
        // requests the runtime permission and continues in onRequestPermissionsResult; otherwise a
        // non-cancellable dialog lets the user grant access or carry on with app storage.
        if (started) return;
        startRequested = true;
        if (hasStorageAccess()) {
            maybeStart();
            return;
        }
        if (Build.VERSION.SDK_INT < 30) {
            requestPermissions(new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Save folder")
                .setMessage("Saves go to Documents/Risk of Rain Returns.\n\n"
                        + "Android needs “All files access” for that. "
                        + "Grant it on the next screen and come back, "
                        + "or continue with app storage.")
                .setPositiveButton("GRANT", (d, w) -> openStorageSettings())
                .setNegativeButton("APP STORAGE", (d, w) -> maybeStart())
                .setCancelable(false)
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Continues the start whether or not the permission was granted; saveDir falls back to app
        // storage when Documents is not writable.
        if (requestCode == 1) maybeStart();
    }

    /** Back is swallowed on purpose. */
    @Override
    public void onBackPressed() { }

    /**
     * Logs uncaught Java exceptions to crash.txt (through the native writer, else a
     * Java fallback) together with a device/app/storage summary, then hands them on
     * to the previous handler.
     */
    private void installCrashLogger() {
        // Wraps each native call, so a failure there does not stop the Java handler from being
        // installed. This first crash path is provisional; maybeStart replaces it once the save
        // folder is known.
        try { nativeSetCrashEnv(buildCrashEnv()); } catch (Throwable ignored) { }
        try { nativeSetCrashPath(new File(crashDir(), "crash.txt").getAbsolutePath()); }
        catch (Throwable ignored) { }
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        // Records the thread name and stack, tries the native writer, falls back to appending from
        // Java, then passes the exception to the previous handler so normal crash handling still
        // runs. Errors while logging are swallowed so they cannot hide the original exception.
        Thread.setDefaultUncaughtExceptionHandler((t, ex) -> {
            try {
                String stack = "thread: " + t.getName() + "\n" + Log.getStackTraceString(ex);
                Log.e(TAG, stack);
                boolean written = false;
                try {
                    written = nativeWriteCrash("JAVA EXCEPTION " + ex, stack);
                } catch (Throwable ignored) { }
                if (!written) writeCrashFallback(stack);
            } catch (Throwable ignored) { }
            if (prev != null) prev.uncaughtException(t, ex);
        });
    }

    private File crashDir() {
        File documents = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS);
        File primary = new File(documents, "Risk of Rain Returns");
        // Uses the public game folder only if it already exists; otherwise the app's external
        // folder, or internal storage when external storage is unavailable.
        if (primary.isDirectory()) return primary;
        File legacyExt = getExternalFilesDir(null);
        return legacyExt != null ? legacyExt : getFilesDir();
    }

    private void writeCrashFallback(String section) {
        File out = new File(crashDir(), "crash.txt");
        // Opens the file in append mode, so earlier reports in crash.txt are kept.
        try (FileOutputStream fos = new FileOutputStream(out, true)) {
            String report = "===== RORR CRASH (java fallback) =====\n"
                    + new Date() + "\n"
                    + buildCrashEnv()
                    + section + "\n===== end =====\n\n";
            fos.write(report.getBytes("UTF-8"));
        } catch (Throwable ignored) { }
    }

    /**
     * Builds a plain-text summary of app version, device, display, memory, heap and storage. Each
     * section is guarded separately, so one failing lookup drops only its own lines.
     */
    private String buildCrashEnv() {
        StringBuilder sb = new StringBuilder();
        String versionName = "?";
        long versionCode = 0;
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pi.versionName;
            // getLongVersionCode exists from API 28; older platforms use the int field.
            versionCode = Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode;
        } catch (Throwable ignored) { }
        sb.append("app      : ").append(versionName)
                .append(" (versionCode ").append(versionCode)
                .append(", debug ").append(isDebuggable()).append(")\n");
        sb.append("device   : ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(" / ").append(Build.DEVICE).append('\n');
        sb.append("android  : ").append(Build.VERSION.RELEASE)
                .append(" (SDK ").append(Build.VERSION.SDK_INT).append(')')
                .append(" abi=").append(Build.SUPPORTED_ABIS.length > 0
                        ? Build.SUPPORTED_ABIS[0] : "?").append('\n');
        try {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            sb.append("display  : ").append(dm.widthPixels).append('x').append(dm.heightPixels)
                    .append(" density=").append(dm.density)
                    .append(" (").append(dm.densityDpi).append("dpi)\n");
        } catch (Throwable ignored) { }
        try {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            if (am != null) {
                am.getMemoryInfo(mi);
                sb.append("memory   : total=").append(bytes(mi.totalMem))
                        .append(" avail=").append(bytes(mi.availMem))
                        .append(" low=").append(mi.lowMemory).append('\n');
            }
            sb.append("heap     : max=").append(bytes(Runtime.getRuntime().maxMemory()))
                    .append(" used=").append(bytes(Runtime.getRuntime().totalMemory()
                            - Runtime.getRuntime().freeMemory())).append('\n');
        } catch (Throwable ignored) { }
        try {
            File docs = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOCUMENTS);
            sb.append("storage  : data free=").append(bytes(getFilesDir().getFreeSpace()))
                    .append(" romfs=").append(romfsDir().isDirectory())
                    .append(" allFilesAccess=").append(hasStorageAccess()).append('\n');
            sb.append("paths    : romfs=").append(romfsDir().getAbsolutePath())
                    .append(" documents=").append(docs.getAbsolutePath()).append('\n');
        } catch (Throwable ignored) { }
        return sb.toString();
    }

    private boolean isDebuggable() {
        return (getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Formats a size in whole B, KB or MB, or in GB with one decimal. Example: 5,000,000 bytes
     * gives 4MB, and 3,221,225,472 bytes gives 3.0GB.
     */
    private static String bytes(long b) {
        if (b < 1024) return b + "B";
        if (b < 1024 * 1024) return (b / 1024) + "KB";
        if (b < 1024 * 1024 * 1024) return (b / (1024 * 1024)) + "MB";
        return String.format(Locale.US, "%.1fGB", b / (1024.0 * 1024.0 * 1024.0));
    }

    @Override
    protected void onPause() {
        // Pauses the native side and any playing clip; onResume reverses both.
        nativeSetPaused(true);
        if (cutscenePlayer != null) {
            try { if (cutscenePlayer.isPlaying()) cutscenePlayer.pause(); }
            catch (IllegalStateException ignored) { }
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        nativeSetPaused(false);
        if (cutscenePlayer != null) {
            // start() throws IllegalStateException while the player is still preparing; that is
            // ignored, and the prepared listener starts playback instead.
            try { cutscenePlayer.start(); }
            catch (IllegalStateException ignored) { }
        }
        // Returning from the all-files-access screen continues the start whether or not access was
        // granted.
        if (waitingForStorage) {
            waitingForStorage = false;
            maybeStart();
        }
    }

    private void maybeStart() {
        // Proceeds only when all four conditions hold: the splash asked to start, the surface
        // exists, the data is unpacked and the game has not started. It is called from
        // surfaceCreated, the permission paths and onResume, so whichever arrives last triggers
        // the launch.
        if (!startRequested || !surfaceReady || started || !gameDataReady) return;
        started = true;
        final File romfs = romfsDir();
        // saveDir runs on the UI thread here, including its probe write and any copying.
        final File save = saveDir();
        try {
            // Moves crash reports into the save folder's parent, which is the Documents game
            // folder or the app's external folder.
            File crash = save.getParentFile();
            nativeSetCrashPath(
                    new File(crash != null ? crash : save, "crash.txt").getAbsolutePath());
        } catch (Throwable ignored) { }

        // Runs the module check and nativeStart on a separate thread, so nativeStart does not run
        // on the UI thread.
        new Thread(() -> {
            final String module = getApplicationInfo().nativeLibraryDir + "/" + MODULE_NAME;
            File moduleFile = new File(module);
            // The module must exist as a non-empty file in the native library directory; otherwise
            // a toast reports it and the game does not start.
            if (!moduleFile.isFile() || moduleFile.length() == 0) {
                fail("Game module missing: " + module + "\n(extractNativeLibs must be true)");
                return;
            }
            Log.i(TAG, "starting module=" + module + " romfs=" + romfs + " save=" + save);
            nativeStart(module, romfs.getAbsolutePath(), save.getAbsolutePath());
        }, "RorrPrepare").start();
    }

    private void fail(String message) {
        Log.e(TAG, message);
        // Posts the toast to the main looper, so fail can be called from the start thread.
        new Handler(Looper.getMainLooper()).post(
                () -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
    }

    /* Blocks until the clip ends or times out. */

    public boolean playCutscene(String romfsPath) {
        // Blocks its caller until the clip finishes, is skipped, or the 6-minute timeout expires;
        // returns false only when the file is missing. It must not run on the UI thread: the clip
        // is set up and torn down there, so waiting on it there would stall until the timeout.
        File file = new File(romfsDir(), romfsPath);
        if (!file.isFile()) {
            Log.w(TAG, "cutscene missing: " + file);
            return false;
        }
        CountDownLatch latch = new CountDownLatch(1);
        runOnUiThread(() -> startCutscene(file, latch));
        try {
            // On timeout the overlay is torn down on the UI thread; an interruption restores the
            // flag and returns true without waiting further.
            if (!latch.await(6, TimeUnit.MINUTES)) {
                Log.w(TAG, "cutscene timed out: " + romfsPath);
                runOnUiThread(() -> endCutscene("timeout"));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return true;
    }

    private void startCutscene(File file, CountDownLatch latch) {
        // Ends any clip still showing first, which also releases that clip's waiting caller.
        if (!cutsceneDone) endCutscene("new clip");
        cutsceneDone = false;
        cutsceneLatch = latch;
        SurfaceView sv = new SurfaceView(this);
        // The video view copies the game view's size and position and sits as a media overlay
        // above the game surface.
        FrameLayout.LayoutParams game = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(game.width, game.height);
        lp.leftMargin = game.leftMargin;
        lp.topMargin = game.topMargin;
        sv.setZOrderMediaOverlay(true);
        // Any tap on the video skips it; all touches are consumed, so nothing reaches the controls
        // beneath.
        sv.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) endCutscene("tap");
            return true;
        });
        cutsceneView = sv;
        rootView.addView(sv, lp);
        TextView label = new TextView(this);
        label.setText("TAP TO SKIP");
        label.setTextColor(0xCCFFFFFF);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        label.setTypeface(getResources().getFont(R.font.pressstart2p));
        FrameLayout.LayoutParams ll = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        ll.gravity = Gravity.BOTTOM | Gravity.END;
        ll.rightMargin = dp(24);
        ll.bottomMargin = dp(20);
        label.setClickable(false);
        cutsceneLabel = label;
        rootView.addView(label, ll);
        // Creates the player only once the overlay's surface exists. Preparation is asynchronous
        // and playback starts in the prepared listener; completion, errors and failed setup all
        // end in endCutscene.
        sv.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) {
                MediaPlayer mp = null;
                try {
                    mp = new MediaPlayer();
                    mp.setDataSource(file.getAbsolutePath());
                    mp.setSurface(holder.getSurface());
                    mp.setOnPreparedListener(p -> {
                        Log.i(TAG, "cutscene start " + file.getName()
                                + " (" + p.getDuration() + " ms)");
                        p.start();
                    });
                    mp.setOnCompletionListener(p -> {
                        Log.i(TAG, "cutscene completion at " + p.getCurrentPosition()
                                + "/" + p.getDuration());
                        endCutscene("completion");
                    });
                    mp.setOnErrorListener((p, what, code) -> {
                        Log.w(TAG, "cutscene error " + what + "/" + code);
                        endCutscene("error");
                        return true;
                    });
                    mp.prepareAsync();
                    // Assigned only after prepareAsync succeeds; if setup throws, the catch releases
                    // the player and endCutscene runs with none.
                    cutscenePlayer = mp;
                } catch (Exception e) {
                    Log.e(TAG, "cutscene failed: " + file, e);
                    if (mp != null) mp.release();
                    endCutscene("exception");
                }
            }
            @Override public void surfaceChanged(SurfaceHolder holder, int f, int w, int h) { }
            @Override public void surfaceDestroyed(SurfaceHolder holder) {
                Log.w(TAG, "cutscene surface destroyed");
                // Posts the teardown so it runs after this callback returns.
                if (rootView != null) rootView.post(() -> endCutscene("surface"));
            }
        });
    }

    private void endCutscene(String reason) {
        // Teardown runs once per clip: it stops and releases the player, removes the video and
        // label, and releases the waiting playCutscene caller.
        if (cutsceneDone) return;
        cutsceneDone = true;
        boolean hadVideo = cutscenePlayer != null;
        if (cutscenePlayer != null) {
            try { cutscenePlayer.stop(); } catch (IllegalStateException ignored) { }
            cutscenePlayer.release();
            cutscenePlayer = null;
        }
        if (cutsceneView != null && rootView != null) {
            rootView.removeView(cutsceneView);
            cutsceneView = null;
        }
        if (cutsceneLabel != null && rootView != null) {
            rootView.removeView(cutsceneLabel);
            cutsceneLabel = null;
        }
        CountDownLatch latch = cutsceneLatch;
        if (latch != null) {
            latch.countDown();
            cutsceneLatch = null;
        }
        Log.i(TAG, "cutscene finished (" + reason + ")");
        // After a real video, a B press is injected 700 ms later; see nudgePastMovie.
        if (hadVideo && rootView != null) rootView.postDelayed(this::nudgePastMovie, 700);
    }

    private void nudgePastMovie() { nudgePastMovie(0); }

    /**
     * Presses B for 90 ms, then again 1.1 s later. Example timeline from the clip's end: press at
     * 0.7 s, release at 0.79 s, press at 1.8 s, release at 1.89 s. If the touch pad had to be
     * connected for the second tap, it is disconnected 500 ms later unless the pad was shown again
     * meanwhile.
     */
    private void nudgePastMovie(final int pass) {
        /* Taps B twice after a movie. With the touch pad hidden the first gamepad is
         * used, or the touch pad is connected just for the taps. */
        final int pad;
        boolean borrowed = false;
        if (padHidden) {
            // With the touch pad hidden, the taps go to the gamepad at index 0 of gamepadSlots,
            // which is the one with the lowest device id.
            if (gamepadSlots.size() > 0) {
                pad = gamepadSlots.valueAt(0);
            } else {
                pad = TOUCH_ID;
                nativeSetPadConnected(TOUCH_ID, true);
                borrowed = true;
            }
        } else {
            pad = TOUCH_ID;
        }
        final boolean release = borrowed;
        Log.i(TAG, "movie nudge " + pass + " on npad " + pad);
        nativeSetButton(pad, BUTTON_B, true);
        if (rootView != null) {
            rootView.postDelayed(() -> nativeSetButton(pad, BUTTON_B, false), 90);
            if (pass == 0) {
                rootView.postDelayed(() -> nudgePastMovie(1), 1100);
            } else if (release) {
                rootView.postDelayed(() -> {
                    if (padHidden) nativeSetPadConnected(TOUCH_ID, false);
                }, 500);
            }
        }
    }

    private void buildTouchControls(FrameLayout root) {
        // Creates the views at zero size; layoutTouchControls sizes and positions them once the
        // root has its size. The stick is added first, so buttons draw above it where they
        // overlap.
        leftStick = new StickView(this, 0);
        root.addView(leftStick, new FrameLayout.LayoutParams(0, 0));

        addPadButton(root, "b", R.drawable.btn_b, R.drawable.btn_b_on, BUTTON_B);
        addPadButton(root, "a", R.drawable.btn_a, R.drawable.btn_a_on, BUTTON_A);
        addPadButton(root, "y", R.drawable.btn_y, R.drawable.btn_y_on, BUTTON_Y);
        addPadButton(root, "x", R.drawable.btn_x, R.drawable.btn_x_on, BUTTON_X);
        // Shoulder buttons have no pressed art, so PadButton shifts them down instead. minus and
        // plus have no art and are drawn as glyph tiles.
        addPadButton(root, "zl", R.drawable.btn_zl, 0, BUTTON_ZL);
        addPadButton(root, "zr", R.drawable.btn_zr, 0, BUTTON_ZR);
        addPadButton(root, "l", R.drawable.btn_l, 0, BUTTON_L);
        addPadButton(root, "r", R.drawable.btn_r, 0, BUTTON_R);
        addGlyphButton(root, "minus", "-", BUTTON_MINUS);
        addGlyphButton(root, "plus", "+", BUTTON_PLUS);

        btnEdit = new TextView(this);
        btnEdit.setText("EDIT");
        styleSmallButton(btnEdit);
        // While the pad is hidden this button reads PAD and brings the pad back; otherwise it
        // toggles the layout editor.
        btnEdit.setOnClickListener(v -> {
            if (padHidden) setPadHidden(false);
            else setEditMode(!editMode);
        });
        root.addView(btnEdit, new FrameLayout.LayoutParams(0, 0));

        editBar = new LinearLayout(this);
        editBar.setOrientation(LinearLayout.HORIZONTAL);
        editBar.setBackgroundColor(0x99000000);
        // Size steps by 6 dp and alpha by 16 in adjustSelected.
        addEditButton("SIZE-", () -> adjustSelected(0, -6));
        addEditButton("SIZE+", () -> adjustSelected(0, 6));
        addEditButton("ALPHA-", () -> adjustSelected(1, -16));
        addEditButton("ALPHA+", () -> adjustSelected(1, 16));
        addEditButton("RESET", this::resetPadLayout);
        addEditButton("SAVE", this::savePadLayout);
        btnHidePad = addEditButton("HIDE PAD", () -> setPadHidden(true));

        editBar.setVisibility(View.GONE);
        FrameLayout.LayoutParams barLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        barLp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        root.addView(editBar, barLp);
    }

    private void styleSmallButton(TextView tv) {
        tv.setTextColor(0xFFFFFFFF);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tv.setGravity(Gravity.CENTER);
        tv.setBackgroundColor(0x66000000);
    }

    private TextView addEditButton(String label, Runnable action) {
        TextView tv = new TextView(this);
        tv.setText(label);
        tv.setTextColor(0xFFFFFFFF);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(dp(10), dp(8), dp(10), dp(8));
        tv.setOnClickListener(v -> action.run());
        editBar.addView(tv);
        return tv;
    }

    private void setPadHidden(boolean hidden) { setPadHidden(hidden, true); }

    /**
     * Hiding first closes the editor without a toast, then releases every touch button and centres
     * both sticks on the native side, so nothing stays held while the controls are gone. The touch
     * pad is then disconnected or reconnected, and the choice is persisted.
     */
    private void setPadHidden(boolean hidden, boolean announce) {
        padHidden = hidden;
        if (hidden) {
            quietUi = true;
            setEditMode(false);
            quietUi = false;
            for (int i = 0; i < touchButtons.size(); i++) {
                PadButton b = touchButtons.get(i);
                b.setDown(false);
                nativeSetButton(TOUCH_ID, b.mask, false);
            }
            nativeSetStick(TOUCH_ID, 0, 0f, 0f);
            nativeSetStick(TOUCH_ID, 1, 0f, 0f);
            if (leftStick != null) leftStick.resetStick();
        }
        nativeSetPadConnected(TOUCH_ID, !hidden);
        int vis = hidden ? View.GONE : View.VISIBLE;
        for (PadButton b : touchButtons) b.setVisibility(vis);
        if (leftStick != null) leftStick.setVisibility(vis);
        if (btnHidePad != null) btnHidePad.setText(hidden ? "SHOW PAD" : "HIDE PAD");
        btnEdit.setText(hidden ? "PAD" : (editMode ? "DONE" : "EDIT"));
        btnEdit.setAlpha(hidden ? 0.35f : 1f);
        SharedPreferences.Editor ed = getSharedPreferences("rorr_port", MODE_PRIVATE).edit();
        ed.putBoolean("pad_hidden", hidden).apply();
        if (announce) {
            Toast.makeText(this,
                    hidden ? "Touch controls hidden" : "Touch controls shown",
                    Toast.LENGTH_SHORT).show();
        }
    }

    private int dp(float value) {
        // Converts dp to pixels. Example: 24 dp at density 2.75 gives 66.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Shoulder art is drawn with a vertical inset so it can shift down when pressed.
     */
    private static boolean isShoulder(String key) {
        return "l".equals(key) || "r".equals(key)
                || "zl".equals(key) || "zr".equals(key);
    }

    private PadButton addPadButton(FrameLayout root, String key, int normalRes, int pressedRes, long mask) {
        PadButton button = new PadButton(this, key, mask);
        if (normalRes != 0) {
            button.setSprites(decodeBitmap(normalRes),
                    pressedRes != 0 ? decodeBitmap(pressedRes) : null);
        }
        // Checks in order: a hidden pad declines the touch, edit mode routes it to dragging, and
        // only then does a touch press or release the button's bit on the touch pad. The bit is
        // set on down and cleared on up or cancel, so a cancelled gesture cannot leave it held.
        button.setOnTouchListener((v, event) -> {
            PadButton b = (PadButton) v;
            if (padHidden) { b.setDown(false); return false; }
            if (editMode) return handleEditTouch(b, key, event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    b.setDown(true);
                    nativeSetButton(TOUCH_ID, mask, true);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    b.setDown(false);
                    nativeSetButton(TOUCH_ID, mask, false);
                    return true;
                default: return true;
            }
        });
        root.addView(button, new FrameLayout.LayoutParams(0, 0));
        touchButtons.add(button);
        touchKeys.add(key);
        return button;
    }

    private PadButton addGlyphButton(FrameLayout root, String key, String glyph, long mask) {
        PadButton button = addPadButton(root, key, 0, 0, mask);
        button.setLabel(glyph);
        return button;
    }

    private Bitmap decodeBitmap(int res) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Turning inScaled off keeps the pixel art at its source size instead of density-scaling
        // it; drawing scales it later with filtering off.
        opt.inScaled = false;
        return BitmapFactory.decodeResource(getResources(), res, opt);
    }

    private int lastW, lastH;

    /**
     * Drags use raw screen coordinates, because view-relative ones would shift as the button moves
     * under the finger. The new margins are the margins at touch-down plus the finger's total
     * displacement, written into the padLayout entry and applied at once.
     */
    private boolean handleEditTouch(PadButton view, String key, MotionEvent event) {
        int[] values = padLayout.get(key);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                selectedKey = key;
                refreshPadColors();
                dragStartX = event.getRawX();
                dragStartY = event.getRawY();
                if (values != null) { dragStartLeft = values[0]; dragStartTop = values[1]; }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (values != null) {
                    values[0] = dragStartLeft + Math.round(event.getRawX() - dragStartX);
                    values[1] = dragStartTop + Math.round(event.getRawY() - dragStartY);
                    applyPad(view, key, values);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                refreshPadColors();
                return true;
            default: return true;
        }
    }

    private void layoutGameView(int width, int height) {
        if (surfaceView == null || width <= 0 || height <= 0) return;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
        // Skips reassigning identical params, which would request another layout each time.
        if (lp.width == width && lp.height == height && lp.leftMargin == 0 && lp.topMargin == 0) return;
        lp.width = width;
        lp.height = height;
        lp.leftMargin = 0;
        lp.topMargin = 0;
        surfaceView.setLayoutParams(lp);
    }

    /**
     * Fills in default positions only for controls not already in padLayout, then applies every
     * entry. Example at 2400x1080 and density 3: the margin is 60 and a face button is 216 wide
     * and 236 tall, so a sits at (2124, 784), b at (1884, 784) and x at (2124, 524).
     */
    private void layoutTouchControls(int w, int h) {
        if (w <= 0 || h <= 0) return;

        final float d = getResources().getDisplayMetrics().density;
        int marginX = Math.round(20 * d);
        int gap = Math.round(8 * d);
        int faceButton = Math.round(72 * d);
        int small = Math.round(50 * d);
        int stickSize = Math.round(180 * d);
        int shoulderW = small * 2;

        int faceH = buttonHeight("a", faceButton);
        int zlH = buttonHeight("zl", shoulderW);

        int rightX = w - marginX;
        int faceX = rightX - faceButton;
        int bottomY = h - marginX;
        int faceY = bottomY - faceH;

        if (!padLayout.containsKey("left_stick")) putPad("left_stick", marginX, h - stickSize - marginX, stickSize);
        if (!padLayout.containsKey("a")) putPad("a", faceX, faceY, faceButton);
        if (!padLayout.containsKey("b")) putPad("b", faceX - faceButton - gap, faceY, faceButton);
        if (!padLayout.containsKey("x")) putPad("x", faceX, faceY - faceH - gap, faceButton);
        if (!padLayout.containsKey("y")) putPad("y", faceX - faceButton - gap, faceY - faceH - gap, faceButton);
        // Shoulders stack in the top corners, ZL above L on the left and ZR above R on the right,
        // each twice the small size wide.
        if (!padLayout.containsKey("zl")) putPad("zl", marginX, marginX, shoulderW);
        if (!padLayout.containsKey("l")) putPad("l", marginX, marginX + zlH + gap, shoulderW);
        if (!padLayout.containsKey("zr")) putPad("zr", w - marginX - shoulderW, marginX, shoulderW);
        if (!padLayout.containsKey("r")) putPad("r", w - marginX - shoulderW, marginX + zlH + gap, shoulderW);
        // minus and plus sit side by side near the bottom centre, one gap apart.
        if (!padLayout.containsKey("minus")) putPad("minus", (w - shoulderW - gap) / 2, h - marginX - small, small);
        if (!padLayout.containsKey("plus")) putPad("plus", (w - shoulderW - gap) / 2 + small + gap, h - marginX - small, small);

        placeStick(leftStick, "left_stick");

        for (int i = 0; i < touchButtons.size(); i++) {
            int[] values = padLayout.get(touchKeys.get(i));
            if (values != null) applyPad(touchButtons.get(i), touchKeys.get(i), values);
        }

        // Places the edit button at the top centre and the edit bar just below it.
        place(btnEdit, w / 2 - dp(28), marginX, dp(56), Math.round(34 * d));
        FrameLayout.LayoutParams barLp = (FrameLayout.LayoutParams) editBar.getLayoutParams();
        barLp.topMargin = marginX + Math.round(34 * d) + gap;
        editBar.setLayoutParams(barLp);
    }

    private void placeStick(StickView view, String key) {
        int[] v = padLayout.get(key);
        if (v == null) return;
        place(view, v[0], v[1], v[2], v[2]);
        view.setAlphaValue(v[3]);
    }

    private void putPad(String key, int left, int top, int size) {
        padLayout.put(key, new int[] { left, top, size, DEFAULT_ALPHA });
    }

    /**
     * Height follows each sprite family's aspect ratio and is never below 24 dp; other keys are
     * square. Example at density 2: a 200 px wide L gives round(200 * 72 / 304) = 47, raised to 48
     * by the minimum, and a 144 px face button gives 157.
     */
    private int buttonHeight(String key, int width) {
        float ratio;
        switch (key) {
            case "a": case "b": case "x": case "y":
                ratio = 96f / 88f;
                break;
            case "l": case "r":
                ratio = 72f / 304f;
                break;
            case "zl": case "zr":
                ratio = 160f / 310f;
                break;
            default:
                return width;
        }
        return Math.max(dp(24), Math.round(width * ratio));
    }

    private static final int DEFAULT_ALPHA = 150;

    /**
     * loadPadLayout ignores a saved layout whose stored version differs from this one, so the
     * defaults come back.
     */
    private static final int PAD_LAYOUT_VERSION = 4;

    private void applyPad(PadButton button, String key, int[] values) {
        place(button, values[0], values[1], values[2], buttonHeight(key, values[2]));
        button.setAlphaValue(values[3]);
    }

    /**
     * Positions every control by FrameLayout margins from the top-left corner, which is what
     * padLayout stores.
     */
    private void place(View v, int left, int top, int width, int height) {
        if (v == null) return;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
        lp.leftMargin = left;
        lp.topMargin = top;
        lp.width = width;
        lp.height = height;
        v.setLayoutParams(lp);
    }

    /**
     * Clears the selection whenever the mode changes, so SIZE and ALPHA need a fresh tap.
     */
    private void setEditMode(boolean enabled) {
        editMode = enabled;
        selectedKey = null;
        editBar.setVisibility(enabled ? View.VISIBLE : View.GONE);
        btnEdit.setText(enabled ? "DONE" : "EDIT");
        btnEdit.setBackgroundColor(enabled ? 0xCC8A6D1F : 0x66000000);
        refreshPadColors();
        if (!quietUi) {
            Toast.makeText(this,
                    enabled ? "Drag a control, then use SIZE and ALPHA" : "Touch layout active",
                    Toast.LENGTH_SHORT).show();
        }
    }

    private String selectedKey;

    /**
     * Re-applies every control's alpha and draws the gold outline on the selected one, but only
     * while editing.
     */
    private void refreshPadColors() {
        for (int i = 0; i < touchButtons.size(); i++) {
            PadButton button = touchButtons.get(i);
            int[] values = padLayout.get(touchKeys.get(i));
            if (values == null) continue;
            button.setSelectedInEditor(editMode && touchKeys.get(i).equals(selectedKey));
            button.setAlphaValue(values[3]);
        }
        if (leftStick != null) {
            leftStick.setSelectedInEditor(editMode && "left_stick".equals(selectedKey));
        }
    }

    /**
     * index 0 changes size and index 1 alpha. Size is clamped between 36 dp and 160 dp, or 300 dp
     * for the stick; alpha is clamped between 24 and 255. Example: alpha 150 with ALPHA+ becomes
     * 166, and from 250 it stops at 255.
     */
    private void adjustSelected(int index, int delta) {
        if (selectedKey == null) {
            Toast.makeText(this, "Tap a control first", Toast.LENGTH_SHORT).show();
            return;
        }
        int[] values = padLayout.get(selectedKey);
        if (values == null) return;
        if (index == 0) {
            int max = dp(selectedKey.endsWith("stick") ? 300 : 160);
            values[2] = Math.max(dp(36), Math.min(max, values[2] + dp(delta)));
        } else {
            values[3] = Math.max(24, Math.min(255, values[3] + delta));
        }
        if ("left_stick".equals(selectedKey)) placeStick(leftStick, selectedKey);
        else {
            PadButton button = buttonFor(selectedKey);
            if (button != null) applyPad(button, selectedKey, values);
        }
        refreshPadColors();
    }

    private PadButton buttonFor(String key) {
        int index = touchKeys.indexOf(key);
        return index >= 0 ? touchButtons.get(index) : null;
    }

    /**
     * Clears both the in-memory layout and the saved flag, then rebuilds the defaults at the last
     * known size. The per-key values stay in preferences but are ignored until the next save sets
     * the flag again.
     */
    private void resetPadLayout() {
        padLayout.clear();
        selectedKey = null;
        getSharedPreferences("rorr_port", MODE_PRIVATE).edit().remove("pad_layout_saved").apply();
        layoutTouchControls(lastW, lastH);
        Toast.makeText(this, "Layout reset", Toast.LENGTH_SHORT).show();
    }

    /**
     * Stores positions and sizes in dp, so the layout survives a density change; alpha is stored
     * unchanged. Only keys present in padLayout are written.
     */
    private void savePadLayout() {
        SharedPreferences.Editor editor = getSharedPreferences("rorr_port", MODE_PRIVATE).edit();
        float d = getResources().getDisplayMetrics().density;
        for (String key : padLayout.keySet()) {
            int[] v = padLayout.get(key);
            editor.putFloat("pad_" + key + "_x", v[0] / d);
            editor.putFloat("pad_" + key + "_y", v[1] / d);
            editor.putFloat("pad_" + key + "_size", v[2] / d);
            editor.putInt("pad_" + key + "_alpha", v[3]);
        }
        editor.putBoolean("pad_layout_saved", true)
                .putInt("pad_layout_version", PAD_LAYOUT_VERSION).apply();
        Toast.makeText(this, "Layout saved", Toast.LENGTH_SHORT).show();
    }

    private void loadPadLayout(SharedPreferences prefs) {
        // Loads nothing unless a layout was saved with the current version. A key without a stored
        // x is skipped and gets its default later; stored values are converted from dp back to
        // pixels.
        if (!prefs.getBoolean("pad_layout_saved", false)) return;
        if (prefs.getInt("pad_layout_version", 0) != PAD_LAYOUT_VERSION) return;
        float d = getResources().getDisplayMetrics().density;
        String[] keys = { "left_stick", "a", "b", "x", "y", "l", "r", "zl", "zr", "plus", "minus" };
        for (String key : keys) {
            float dx = prefs.getFloat("pad_" + key + "_x", -1f);
            if (dx < 0) continue;
            float dy = prefs.getFloat("pad_" + key + "_y", 0f);
            float dsize = prefs.getFloat("pad_" + key + "_size", 72f);
            int alpha = prefs.getInt("pad_" + key + "_alpha", DEFAULT_ALPHA);
            padLayout.put(key, new int[] { Math.round(dx * d), Math.round(dy * d),
                    Math.round(dsize * d), alpha });
        }
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        /* Back is swallowed; any key skips a running cutscene. */
        if (keyCode == KeyEvent.KEYCODE_BACK) return true;
        // Any key skips a running clip and is consumed, so the same press does not also reach the
        // game.
        if (!cutsceneDone) {
            endCutscene("key");
            return true;
        }
        long mask = maskForKey(keyCode);
        if (mask != 0) {
            // Keys from a gamepad or joystick go to that device's slot; others, such as a
            // keyboard's arrow keys, drive the touch pad. A negative slot means all slots are
            // taken, and the press is dropped.
            int npad = npadForEvent(event);
            if (npad >= 0) nativeSetButton(npad, mask, true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Releases are never consumed by a clip, so the matching pad bit always clears on the slot
        // the press used.
        long mask = maskForKey(keyCode);
        if (mask != 0) {
            int npad = npadForEvent(event);
            if (npad >= 0) nativeSetButton(npad, mask, false);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Maps input device ids to pad slots; a slot is assigned on a device's first input and dropped
     * when the device is removed.
     */
    private final SparseIntArray gamepadSlots = new SparseIntArray();

    private int npadForDevice(InputDevice device) {
        return device == null ? TOUCH_ID : npadForDevice(device.getId());
    }

    private int npadForEvent(KeyEvent event) {
        if (!event.isFromSource(InputDevice.SOURCE_GAMEPAD) && !event.isFromSource(InputDevice.SOURCE_JOYSTICK))
            return TOUCH_ID;
        return npadForDevice(event.getDeviceId());
    }

    /**
     * Reads both sticks and the hat from joystick motion. The Y axes are negated so up is positive
     * on the native side, and values inside the dead zone become zero.
     */
    @Override public boolean onGenericMotionEvent(MotionEvent event) {
        if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                && event.getAction() == MotionEvent.ACTION_MOVE) {
            int npad = npadForDevice(event.getDeviceId());
            if (npad < 0) return true;
            nativeSetStick(npad, 0, deadzone(event.getAxisValue(MotionEvent.AXIS_X)),
                    -deadzone(event.getAxisValue(MotionEvent.AXIS_Y)));
            nativeSetStick(npad, 1, deadzone(event.getAxisValue(MotionEvent.AXIS_Z)),
                    -deadzone(event.getAxisValue(MotionEvent.AXIS_RZ)));
            float hatX = event.getAxisValue(MotionEvent.AXIS_HAT_X);
            float hatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
            /* The hat reports the d-pad as axes: release the directions not held. */
            long held = 0;
            if (hatX < -0.5f) held |= BUTTON_DLEFT;
            if (hatX > 0.5f) held |= BUTTON_DRIGHT;
            if (hatY < -0.5f) held |= BUTTON_DUP;
            if (hatY > 0.5f) held |= BUTTON_DDOWN;
            // Clears the hat directions not held, then sets those that are. Example: hatX = -1 and
            // hatY = 0 give held = DLEFT (0x1000), so up, right and down are released (mask
            // 0xE000) and left is set.
            nativeSetButton(npad, (~held) & 0xF000, false);
            if (held != 0) nativeSetButton(npad, held, true);
            return true;
        }
        return super.onGenericMotionEvent(event);
    }

    /**
     * Returns the slot already given to this device, or else the lowest free one, marking it
     * connected on the native side. Slot 0 is always counted as taken by the touch pad, so
     * gamepads get slots 1 to 7.
     */
    private int npadForDevice(int deviceId) {
        int existing = gamepadSlots.indexOfKey(deviceId);
        if (existing >= 0) return gamepadSlots.valueAt(existing);
        boolean[] used = new boolean[MAX_GAMEPADS];
        used[TOUCH_ID] = true;
        for (int i = 0; i < gamepadSlots.size(); i++) {
            int slot = gamepadSlots.valueAt(i);
            if (slot >= 0 && slot < MAX_GAMEPADS) used[slot] = true;
        }
        for (int slot = 0; slot < MAX_GAMEPADS; slot++) {
            if (!used[slot]) {
                gamepadSlots.put(deviceId, slot);
                nativeSetPadConnected(slot, true);
                Log.i(TAG, "gamepad " + deviceId + " -> npad " + slot);
                return slot;
            }
        }
        /* All slots taken: the input is dropped. */
        Log.w(TAG, "no free Npad slot for gamepad " + deviceId);
        return -1;
    }

    /**
     * Frees the device's slot and disconnects it; devices without a slot are ignored.
     */
    private void releaseGamepad(int deviceId) {
        int existing = gamepadSlots.indexOfKey(deviceId);
        if (existing < 0) return;
        int slot = gamepadSlots.valueAt(existing);
        gamepadSlots.removeAt(existing);
        nativeSetPadConnected(slot, false);
        Log.i(TAG, "gamepad " + deviceId + " released npad " + slot);
    }

    /**
     * Only removals are handled, because slots are claimed on first input rather than on
     * connection. With a null handler, callbacks arrive on the calling thread's looper, which here
     * is the main thread.
     */
    private void watchInputDevices() {
        InputManager im = (InputManager) getSystemService(INPUT_SERVICE);
        if (im == null) return;
        deviceListener = new InputManager.InputDeviceListener() {
            @Override public void onInputDeviceAdded(int id) { }
            @Override public void onInputDeviceRemoved(int id) { releaseGamepad(id); }
            @Override public void onInputDeviceChanged(int id) { }
        };
        im.registerInputDeviceListener(deviceListener, null);
    }

    private static long maskForKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_A: return BUTTON_A;
            case KeyEvent.KEYCODE_BUTTON_B: return BUTTON_B;
            case KeyEvent.KEYCODE_BUTTON_X: return BUTTON_X;
            case KeyEvent.KEYCODE_BUTTON_Y: return BUTTON_Y;
            case KeyEvent.KEYCODE_BUTTON_L1: return BUTTON_L;
            case KeyEvent.KEYCODE_BUTTON_R1: return BUTTON_R;
            case KeyEvent.KEYCODE_BUTTON_L2: return BUTTON_ZL;
            case KeyEvent.KEYCODE_BUTTON_R2: return BUTTON_ZR;
            case KeyEvent.KEYCODE_BUTTON_START: return BUTTON_PLUS;
            case KeyEvent.KEYCODE_BUTTON_SELECT: return BUTTON_MINUS;
            case KeyEvent.KEYCODE_DPAD_LEFT: return BUTTON_DLEFT;
            case KeyEvent.KEYCODE_DPAD_UP: return BUTTON_DUP;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return BUTTON_DRIGHT;
            case KeyEvent.KEYCODE_DPAD_DOWN: return BUTTON_DDOWN;
            default: return 0L;
        }
    }

    /**
     * Values under 0.18 in magnitude become 0; larger values pass through unscaled. Example: 0.15
     * gives 0, and 0.2 stays 0.2.
     */
    private static float deadzone(float v) {
        return Math.abs(v) < 0.18f ? 0f : v;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (deviceListener != null) {
            ((InputManager) getSystemService(INPUT_SERVICE)).unregisterInputDeviceListener(deviceListener);
        }
        // Releases any playing clip and its waiting caller before the native surface is cleared.
        endCutscene("destroy");
        nativeSetSurface(null);
    }

    /**
     * On-screen analog stick: it draws base and thumb art, sends normalised deflection to the
     * touch pad, and in edit mode moves itself instead.
     */
    private class StickView extends View {
        private final int index;                 /* 0 left stick, 1 right stick */
        private final Bitmap base, thumb;
        private final Paint paint = new Paint();
        private final float density;
        private int alphaValue = DEFAULT_ALPHA;
        private boolean selectedInEditor;
        private boolean dragging;
        private float knobX, knobY;
        private float downRawX, downRawY;
        private int downLeft, downTop;

        StickView(Context context, int index) {
            super(context);
            this.index = index;
            this.density = context.getResources().getDisplayMetrics().density;
            base = decodeBitmap(R.drawable.stick_base);
            thumb = decodeBitmap(R.drawable.stick_thumb);
            paint.setAntiAlias(false);
            paint.setFilterBitmap(false);
            setFocusable(false);
        }

        void setAlphaValue(int alpha) { alphaValue = alpha; invalidate(); }
        void setSelectedInEditor(boolean selected) { selectedInEditor = selected; invalidate(); }

        @Override protected void onDraw(Canvas canvas) {
            final float cx = getWidth() / 2f, cy = getHeight() / 2f;
            // Drawing uses the full half-size as its radius, while touch handling uses 46% of it
            // as the throw.
            final float radius = Math.min(cx, cy);
            if (radius <= 0f) return;
            // Without base art, a translucent filled circle with a light ring is drawn instead.
            if (base != null) {
                paint.setAlpha(alphaValue);
                canvas.drawBitmap(base, null,
                        new android.graphics.RectF(cx - radius, cy - radius, cx + radius, cy + radius), paint);
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.argb(Math.max(24, alphaValue / 3), 0, 0, 0));
                canvas.drawCircle(cx, cy, radius * 0.92f, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3 * density);
                paint.setColor(Color.argb(Math.min(255, alphaValue + 100), 255, 255, 255));
                canvas.drawCircle(cx, cy, radius * 0.92f, paint);
            }

            if (thumb != null && thumb.getWidth() > 0) {
                float thumbW = 2f * radius * ((float) thumb.getWidth() / base.getWidth());
                float thumbH = thumbW * thumb.getHeight() / thumb.getWidth();
                paint.setAlpha(Math.min(255, alphaValue + 40));
                canvas.drawBitmap(thumb, null,
                        new android.graphics.RectF(
                                cx + knobX - thumbW / 2f, cy + knobY - thumbH / 2f,
                                cx + knobX + thumbW / 2f, cy + knobY + thumbH / 2f), paint);
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.argb(Math.min(255, alphaValue + 80), 255, 255, 255));
                canvas.drawCircle(cx + knobX, cy + knobY, radius * 0.34f, paint);
            }
            if (selectedInEditor) {
                paint.setAlpha(255);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3 * density);
                paint.setColor(Color.rgb(214, 178, 64));
                canvas.drawCircle(cx, cy, radius - 2 * density, paint);
                paint.setStyle(Paint.Style.FILL);
            }
        }

        void resetStick() {
            knobX = knobY = 0f;
            dragging = false;
            invalidate();
        }

        /**
         * Clamps the finger offset to the throw radius and sends it scaled to -1..1, with up
         * positive. Example: with a 124 px throw and the finger 248 px right of centre, the offset
         * is scaled to 124, so x = 1.0 and y = 0.
         */
        private void update(MotionEvent e, float cx, float cy, float radius) {
            float dx = e.getX() - cx;
            float dy = e.getY() - cy;
            float dist = (float) Math.hypot(dx, dy);
            if (dist > radius) {
                dx *= radius / dist;
                dy *= radius / dist;
            }
            knobX = dx;
            knobY = dy;
            invalidate();
            nativeSetStick(TOUCH_ID, index, dx / radius, -dy / radius);
        }

        /**
         * A hidden pad declines touches. In edit mode a down selects the stick and records its
         * margins for dragging; otherwise the knob follows the finger. On up or cancel outside
         * edit mode the knob recentres and a zero is sent, so the stick does not stay deflected.
         */
        @Override public boolean onTouchEvent(MotionEvent e) {
            if (padHidden) return false;
            final float cx = getWidth() / 2f, cy = getHeight() / 2f;
            // The throw radius is 46% of half the view size. Example: a 540 px stick gives 270 *
            // 0.46 = 124.2 px.
            final float radius = Math.min(cx, cy) * 0.46f;
            String key = index == 0 ? "left_stick" : "right_stick";
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (editMode) {
                        selectedKey = key;
                        refreshPadColors();
                        downRawX = e.getRawX();
                        downRawY = e.getRawY();
                        FrameLayout.LayoutParams lp =
                                (FrameLayout.LayoutParams) getLayoutParams();
                        downLeft = lp.leftMargin;
                        downTop = lp.topMargin;
                        dragging = true;
                        return true;
                    }
                    dragging = true;
                    update(e, cx, cy, radius);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (!dragging) return false;
                    if (editMode) {
                        int[] v = padLayout.get(key);
                        if (v != null) {
                            v[0] = downLeft + Math.round(e.getRawX() - downRawX);
                            v[1] = downTop + Math.round(e.getRawY() - downRawY);
                            place(this, v[0], v[1], v[2], v[2]);
                        }
                    } else update(e, cx, cy, radius);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (!dragging) return false;
                    dragging = false;
                    if (!editMode) {
                        knobX = knobY = 0f;
                        invalidate();
                        nativeSetStick(TOUCH_ID, index, 0f, 0f);
                    }
                    return true;
                default: return super.onTouchEvent(e);
            }
        }
    }

    /**
     * On-screen button: it draws its sprite or a glyph tile and tracks its pressed look and editor
     * outline, while the touch listener set in addPadButton sends its mask.
     */
    private class PadButton extends View {
        private final String key;
        private final long mask;
        private final Paint paint = new Paint();
        private final float density;
        private Bitmap normal, pressedArt;
        private String label;
        private int alphaValue = DEFAULT_ALPHA;
        private boolean selectedInEditor;
        private boolean down;

        PadButton(Context context, String key, long mask) {
            super(context);
            this.key = key;
            this.mask = mask;
            this.density = context.getResources().getDisplayMetrics().density;
            paint.setAntiAlias(false);
            paint.setFilterBitmap(false);
            paint.setDither(false);
            setFocusable(false);
            setSoundEffectsEnabled(false);
        }

        void setSprites(Bitmap normal, Bitmap pressedArt) { this.normal = normal; this.pressedArt = pressedArt; invalidate(); }
        void setLabel(String label) { this.label = label; invalidate(); }
        void setAlphaValue(int alpha) { alphaValue = alpha; invalidate(); }
        void setSelectedInEditor(boolean selected) { selectedInEditor = selected; invalidate(); }

        void setDown(boolean pressed) {
            // Skips the redraw when the pressed state has not changed.
            if (down == pressed) return;
            down = pressed;
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) return;
            // Buttons with sprite art draw it; buttons without art draw the rounded glyph tile.
            if (normal != null) drawSprite(canvas, w, h);
            else drawGlyph(canvas, w, h);
            if (selectedInEditor) {
                paint.setAlpha(255);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3 * density);
                paint.setColor(Color.rgb(214, 178, 64));
                float r = Math.min(w, h) * 0.18f;
                canvas.drawRoundRect(new android.graphics.RectF(1.5f, 1.5f, w - 1.5f, h - 1.5f), r, r, paint);
                paint.setStyle(Paint.Style.FILL);
            }
        }

        /**
         * Fits the art inside the view, keeping its aspect ratio, and centres it. Shoulders
         * reserve 10% of the height: the art sits half the inset above centre normally and half
         * below when pressed. Example: h = 100 gives an inset of 10, so a press moves the art down
         * 10 px. Pressed alpha is at least 235.
         */
        private void drawSprite(Canvas canvas, int w, int h) {
            Bitmap art = (down && pressedArt != null) ? pressedArt : normal;
            if (art == null) return;

            float inset = isShoulder(key) ? h * 0.10f : 0f;
            float availH = Math.max(1f, h - inset);
            float scale = Math.min(w / (float) art.getWidth(), availH / (float) art.getHeight());
            float dw = art.getWidth() * scale;
            float dh = art.getHeight() * scale;
            float left = (w - dw) / 2f;
            float top = (h - dh) / 2f - inset / 2f + (down ? inset : 0f);
            paint.setAlpha(down ? Math.max(alphaValue, 235) : alphaValue);
            canvas.drawBitmap(art, null, new android.graphics.RectF(left, top, left + dw, top + dh), paint);
        }

        /**
         * Draws a translucent dark tile with a brighter outline. The label is centred vertically
         * from the font metrics and drawn at alpha 210 or more, so it stays readable on a faint
         * tile.
         */
        private void drawGlyph(Canvas canvas, int w, int h) {
            paint.setAlpha(255);
            float r = Math.min(w, h) * 0.22f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(alphaValue, 16, 16, 16));
            canvas.drawRoundRect(new android.graphics.RectF(0, 0, w, h), r, r, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, 2f * density));
            paint.setColor(Color.argb(Math.min(255, alphaValue + 70), 255, 255, 255));
            canvas.drawRoundRect(new android.graphics.RectF(1, 1, w - 1, h - 1), r, r, paint);
            if (label != null) {
                paint.setStyle(Paint.Style.FILL);
                paint.setAntiAlias(true);
                paint.setColor(Color.argb(Math.max(210, alphaValue), 255, 255, 255));
                paint.setTextAlign(Paint.Align.CENTER);
                // Turns anti-aliasing on only for the text and off again afterwards, because the
                // same paint draws pixel art.
                paint.setTextSize(h * 0.62f);
                paint.setTypeface(Typeface.DEFAULT_BOLD);
                Paint.FontMetrics fm = paint.getFontMetrics();
                float y = h / 2f - (fm.ascent + fm.descent) / 2f;
                canvas.drawText(label, w / 2f, y, paint);
                paint.setAntiAlias(false);
            }
        }
    }

    /* native */

    private static native boolean nativeStart(String module, String romfs, String saveDir);

    private static native void nativeSetActivity(MainActivity activity);

    private static native void nativeSetCrashPath(String path);

    private static native void nativeSetCrashEnv(String env);

    private static native boolean nativeWriteCrash(String tag, String report);

    private static native void nativeSetSurface(Surface surface);

    private static native void nativeSetTouch(int id, float x, float y, boolean down);

    /**
     * npad is a pad slot, 0 for the touch pad; callers pass single bits and also OR-ed d-pad
     * masks, as onGenericMotionEvent does.
     */
    private static native void nativeSetButton(int npad, long mask, boolean down);

    /**
     * stick 0 is the left stick and 1 the right; callers pass x and y in -1..1, with y positive
     * for up.
     */
    private static native void nativeSetStick(int id, int stick, float x, float y);

    private static native void nativeSetPadConnected(int npad, boolean connected);

    private static native void nativeSetPaused(boolean paused);

    private static native boolean nativeIsRunning();
}
