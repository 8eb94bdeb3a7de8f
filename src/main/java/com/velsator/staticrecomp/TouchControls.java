package com.velsator.staticrecomp;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.velsator.staticrecomp.launcher.FpsOverlay;

/**
 * The game screen's input layer, a transparent layer over the native game. Touches, Back and
 * gamepad input go to the runtime through the natives below, a long press opens the developer menu
 * where the game allows it, a game text field that wants text gets the text input, and the FPS
 * display sits on top of it. The runtime's natives are used only between presented() and
 * failed() or close().
 */
final class TouchControls extends FrameLayout {
    /** How often the developer menu and the game's text field are polled, in milliseconds. */
    private static final long POLL_MS = 250;
    /** The joystick axes sent to the runtime, in this order. */
    private static final int[] AXES = {MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z,
            MotionEvent.AXIS_RZ, MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER,
            MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y};

    /** The controls whose game screen has the runtime up; frameTimes is static, so this is too. */
    private static volatile TouchControls live;

    private MainActivity activity;
    private DebugCommands commands;
    /** The open text input, read from the native thread by textInputActive(). */
    private volatile TextInputDialog dialog;
    /** Whether the game's text field wanted text at the last poll; the input opens when it starts to. */
    private boolean fieldWanted;
    /** The pointers held down in the game, by id, with their last position. */
    private final SparseArray<float[]> pointers = new SparseArray<>();
    /** The gamepad keys held down in the game: key code to device. */
    private final SparseIntArray keys = new SparseIntArray();
    private float downX, downY;
    private final Runnable hold = () -> {
        if (commands.menuAt(downX, downY)) commands.show();
    };
    private final Runnable poll = this::poll;

    TouchControls(MainActivity activity) {
        super(activity);
    }

    /** Lays this layer over the game and creates the developer menu. */
    void attach(MainActivity activity) {
        this.activity = activity;
        commands = new DebugCommands(activity, this);
        activity.addContentView(this, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
    }

    /** Puts the HUD on top of this layer. */
    void addOverlay(FpsOverlay overlay) {
        addView(overlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Fills the runtime's frame intervals in microseconds and returns its frame counter; 0 and the
     * array left alone until the runtime is up.
     */
    static long frameTimes(int[] intervals) {
        return live != null ? nativeFrameTimes(intervals) : 0;
    }

    /** The first frame is shown: input goes to the game and the polling starts. */
    void presented() {
        live = this;
        removeCallbacks(poll);
        post(poll);
    }

    /** The game could not start: input and polling stop. */
    void failed() {
        cancel();
        if (live == this) live = null;
        removeCallbacks(poll);
    }

    /** The game language and the description of the controls for accessibility. */
    void localize(String language, String description) {
        // The layer draws no labels of its own, so only the description is kept.
        setContentDescription(description);
    }

    /** Releases every pointer and gamepad key held down in the game. */
    void cancel() {
        removeCallbacks(hold);
        for (int i = 0; i < pointers.size(); i++) {
            float[] at = pointers.valueAt(i);
            nativePointer(MotionEvent.ACTION_CANCEL, pointers.keyAt(i), at[0], at[1]);
        }
        pointers.clear();
        for (int i = 0; i < keys.size(); i++) nativeGamepadKey(keys.valueAt(i), keys.keyAt(i), false);
        keys.clear();
    }

    /** Closes the text input, putting back the field's starting text; true when one was open. */
    boolean hideKeyboard() {
        TextInputDialog open = dialog;
        if (open == null) return false;
        open.cancel();
        return true;
    }

    boolean textInputActive() {
        return dialog != null;
    }

    /** A tap of a key in the game: Back sends Escape. */
    void pulse(int key) {
        if (running()) nativePulse(key);
    }

    /**
     * Sends a gamepad, joystick or d-pad key to the game. False for other sources and for system
     * keys (Back, volume and the like), which go on to Android.
     */
    boolean gamepadKey(KeyEvent event) {
        int code = event.getKeyCode();
        int source = event.getSource();
        boolean pad = is(source, InputDevice.SOURCE_GAMEPAD) || is(source, InputDevice.SOURCE_JOYSTICK)
                || is(source, InputDevice.SOURCE_DPAD)
                && code >= KeyEvent.KEYCODE_DPAD_UP && code <= KeyEvent.KEYCODE_DPAD_CENTER;
        int action = event.getAction();
        if (!running() || !pad || event.isSystem()
                || action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_UP) return false;
        boolean down = action == KeyEvent.ACTION_DOWN;
        if (down) keys.put(code, event.getDeviceId());
        else keys.delete(code);
        nativeGamepadKey(event.getDeviceId(), code, down);
        return true;
    }

    /** Sends the axes of a gamepad, in the order of AXES. */
    void gamepadAxes(int device, int source, float[] axes) {
        if (running()) nativeGamepadAxes(device, source, axes);
    }

    /** Sends a joystick's sticks, triggers and hat; false for other motion. */
    boolean gamepadMotion(MotionEvent event) {
        if (!running() || !is(event.getSource(), InputDevice.SOURCE_JOYSTICK)
                || event.getActionMasked() != MotionEvent.ACTION_MOVE) return false;
        float[] axes = new float[AXES.length];
        for (int i = 0; i < AXES.length; i++) axes[i] = event.getAxisValue(AXES[i]);
        gamepadAxes(event.getDeviceId(), event.getSource(), axes);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!running()) return false;
        int index = event.getActionIndex();
        int id = event.getPointerId(index);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                postDelayed(hold, ViewConfiguration.getLongPressTimeout());
                press(id, event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger is no long press.
                removeCallbacks(hold);
                press(id, event.getX(index), event.getY(index));
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.hypot(event.getX() - downX, event.getY() - downY)
                        > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    removeCallbacks(hold);
                }
                for (int i = 0; i < event.getPointerCount(); i++) {
                    float[] at = pointers.get(event.getPointerId(i));
                    if (at == null) continue;
                    at[0] = event.getX(i);
                    at[1] = event.getY(i);
                    nativePointer(MotionEvent.ACTION_MOVE, event.getPointerId(i), at[0], at[1]);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                removeCallbacks(hold);
                if (pointers.get(id) != null) {
                    pointers.remove(id);
                    nativePointer(MotionEvent.ACTION_UP, id, event.getX(index), event.getY(index));
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                cancel();
                break;
        }
        return true;
    }

    /** Ends the polling, the text input and the developer menu. */
    void close() {
        removeCallbacks(poll);
        hideKeyboard();
        if (running()) commands.close();
        else cancel();
        if (live == this) live = null;
    }

    private boolean running() {
        return live == this;
    }

    private void press(int id, float x, float y) {
        pointers.put(id, new float[] {x, y});
        nativePointer(MotionEvent.ACTION_DOWN, id, x, y);
    }

    /** The developer menu's state, and the text input once the game's field starts to want text. */
    private void poll() {
        commands.poll();
        boolean wanted = TextInputDialog.nativeEnabled();
        if (wanted && !fieldWanted && dialog == null) {
            dialog = TextInputDialog.create(activity, () -> dialog = null, this::setAlpha);
            if (dialog != null) {
                cancel();
                dialog.show();
            }
        }
        fieldWanted = wanted;
        postDelayed(poll, POLL_MS);
    }

    private static boolean is(int source, int kind) {
        return (source & kind) == kind;
    }

    private static native void nativePointer(int action, int id, float x, float y);
    private static native void nativePulse(int key);
    private static native void nativeGamepadKey(int device, int key, boolean down);
    private static native void nativeGamepadAxes(int device, int source, float[] axes);
    private static native long nativeFrameTimes(int[] intervals);
}
