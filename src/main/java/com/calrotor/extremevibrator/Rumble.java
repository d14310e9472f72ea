package com.calrotor.extremevibrator;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives the device vibrator. init must run before the other calls. once buzzes for the given
 * time, a pattern plays its beats and rests in order, and stop cancels whatever is running.
 */
public class Rumble {
    private static Vibrator vibrator;

    /**
     * The application context is stored so the static field never holds on to an Activity.
     */
    public static void init(Context context) {
        vibrator = (Vibrator) context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
    }

    public static void once(long milliseconds) {
        // VibrationEffect exists from API 26; older devices take the plain duration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(milliseconds);
        }
    }

    public static void stop() {
        vibrator.cancel();
    }

    public static RumblePattern makePattern() {
        return new RumblePattern();
    }

    public static class RumblePattern {
        /**
         * Off and on times alternate, starting with an off time, as the vibrator takes them. Two
         * beats or two rests in a row are kept apart by a zero-length step of the other kind.
         */
        private final List<Long> timings = new ArrayList<>();

        public RumblePattern beat(long milliseconds) {
            add(timings, true, milliseconds);
            return this;
        }

        public RumblePattern rest(long milliseconds) {
            add(timings, false, milliseconds);
            return this;
        }

        private static void add(List<Long> timings, boolean on, long milliseconds) {
            // An even list length means the next slot is an off time. On an empty list, beat(300)
            // adds 0 then 300, and a second beat(300) adds another 0 first: [0, 300, 0, 300].
            boolean nextIsOn = timings.size() % 2 == 1;
            if (nextIsOn != on) timings.add(0L);
            timings.add(milliseconds);
        }

        public void playPattern(int times) {
            List<Long> all = new ArrayList<>();
            for (int i = 0; i < times; i++) {
                for (int step = 0; step < timings.size(); step++) {
                    // Each repeat goes back through add, so a stored list of odd length (ending on
                    // a rest) gets a zero beat before the next opening rest.
                    add(all, step % 2 == 1, timings.get(step));
                }
            }
            long[] pattern = new long[all.size()];
            for (int i = 0; i < pattern.length; i++) pattern[i] = all.get(i);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A repeat index of -1 plays the waveform once without looping.
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
            } else {
                vibrator.vibrate(pattern, -1);
            }
        }
    }
}
