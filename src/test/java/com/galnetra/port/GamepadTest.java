/*
 * Feeds key and joystick events straight into MainActivity's dispatch methods and checks the pad
 * calls the loader logs. Gamepads are given slots 1 to 7 in the order of their first input, and
 * the keyboard drives pad 0. Analog sticks and the hat are turned into stick values and button
 * masks.
 */
package com.galnetra.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.input.InputManagerGlobal;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class GamepadTest {
    private MainActivity activity;

    @Before public void device() {
        Host.device();
        activity = Host.launch().get();
    }

    @After public void end() { Host.endProcess(); }

    @Test
    public void eachGamepadGetsItsOwnSlotAndTheKeyboardDrivesPadZero() {
        // Device 5 takes slot 1 and device 6 takes slot 2, each with a connect line on its first
        // press; BUTTON_A becomes mask 1.
        press(5, InputDevice.SOURCE_GAMEPAD, KeyEvent.KEYCODE_BUTTON_A);
        press(6, InputDevice.SOURCE_GAMEPAD, KeyEvent.KEYCODE_BUTTON_A);
        // The keyboard gets no connect line and lands on pad 0; DPAD_LEFT becomes mask 4096.
        press(1, InputDevice.SOURCE_KEYBOARD, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(Arrays.asList("nativeSetPadConnected npad=1 connected=true",
                "nativeSetButton npad=1 mask=1 down=true", "nativeSetButton npad=1 mask=1 down=false",
                "nativeSetPadConnected npad=2 connected=true",
                "nativeSetButton npad=2 mask=1 down=true", "nativeSetButton npad=2 mask=1 down=false",
                "nativeSetButton npad=0 mask=4096 down=true", "nativeSetButton npad=0 mask=4096 down=false"),
                Host.recent(8));
        // BACK is consumed: dispatch returns true and the activity does not finish.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theEighthGamepadIsDroppedUntilARemovalFreesASlot() {
        // Devices 101 to 108 press in order, so 101 takes slot 1 through 107 at slot 7, and 108
        // finds no free slot.
        for (int device = 101; device <= 108; device++) {
            press(device, InputDevice.SOURCE_GAMEPAD, KeyEvent.KEYCODE_BUTTON_B);
        }
        assertEquals(1, Host.count("nativeSetPadConnected npad=7 connected=true"));
        // The dropped device produces no pad line at all, neither an eighth slot nor -1.
        assertEquals(0, Host.loader().stream().filter(l -> l.contains("npad=8") || l.contains("npad=-1")).count());
        // Sends the input-device listener message for device 103 as a removal would, then lets the
        // looper deliver it; 103 held slot 3.
        ReflectionHelpers.callInstanceMethod(InputManagerGlobal.getInstance(), "sendMessageToInputDeviceListenersLocked",
                ClassParameter.from(int.class, 2), ClassParameter.from(int.class, 103));
        Host.run(100);
        assertEquals("nativeSetPadConnected npad=3 connected=false", Host.recent(1).get(0));
        // On its next press, device 108 takes the freed slot 3; BUTTON_B becomes mask 2.
        press(108, InputDevice.SOURCE_GAMEPAD, KeyEvent.KEYCODE_BUTTON_B);
        assertEquals(Arrays.asList("nativeSetPadConnected npad=3 connected=true",
                "nativeSetButton npad=3 mask=2 down=true", "nativeSetButton npad=3 mask=2 down=false"), Host.recent(3));
    }

    @Test
    public void sticksHaveADeadZoneAndTheHatHoldsOneDirection() {
        // X 0.1 and Z 0.17 fall inside the dead zone and report 0. Y -0.5 becomes 0.500 and RZ 0.9
        // becomes -0.900, so those two axes are sign-flipped. Hat X -1 first releases 57344 and
        // then presses 4096, the same mask as keyboard DPAD_LEFT.
        move(0.1f, -0.5f, 0.17f, 0.9f, -1f);
        assertEquals(Arrays.asList("nativeSetStick npad=1 stick=0 x=0.000 y=0.500",
                "nativeSetStick npad=1 stick=1 x=0.000 y=-0.900",
                "nativeSetButton npad=1 mask=57344 down=false", "nativeSetButton npad=1 mask=4096 down=true"),
                Host.recent(4));
        move(0f, 0f, 0f, 0f, 0f);
        // Centring sends a single release of 61440, which is 57344 plus 4096, covering every bit
        // the hat cleared or set above.
        assertEquals("nativeSetButton npad=1 mask=61440 down=false", Host.recent(1).get(0));
    }

    /**
     * Sends a down and then an up with the given device id and source, so each call is one full
     * press.
     */
    private void press(int device, int source, int code) {
        for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
            activity.dispatchKeyEvent(new KeyEvent(0, 0, action, code, 0, 0, device, 0, 0, source));
        }
    }

    private void move(float x, float y, float z, float rz, float hatX) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, x);
        coords.setAxisValue(MotionEvent.AXIS_Y, y);
        coords.setAxisValue(MotionEvent.AXIS_Z, z);
        coords.setAxisValue(MotionEvent.AXIS_RZ, rz);
        coords.setAxisValue(MotionEvent.AXIS_HAT_X, hatX);
        // Device id 9 with SOURCE_JOYSTICK: a one-pointer move carrying only the five axis values,
        // which lands on pad 1 in a fresh activity.
        activity.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[] { properties }, new MotionEvent.PointerCoords[] { coords },
                0, 0, 1f, 1f, 9, 0, InputDevice.SOURCE_JOYSTICK, 0));
    }
}
