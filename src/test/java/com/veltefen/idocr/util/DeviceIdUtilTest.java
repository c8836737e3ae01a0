/*
 * Checks DeviceIdUtil's identifiers. getDeviceCode is the brand's hex digit, then six hex digits
 * of seconds into the current half year, then getPaddedId. getDeviceId is fixed by its first call.
 * The padded id falls back to ANDROID_ID when Build.SERIAL holds the placeholder.
 */
package com.veltefen.idocr.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void deviceCodeIsBrandThenSecondsIntoTheHalfYearThenPaddedSerial() {
        ShadowBuild.setManufacturer("HUAWEI");
        Settings.System.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        String code = DeviceIdUtil.getDeviceCode(context);
        // HUAWEI's PosBrand code 1000 is written as the single hex digit "8".
        assertEquals("8", code.substring(0, 1));
        // The 16-character ANDROID_ID becomes 17 characters once padded, and it follows the brand
        // digit and six time digits.
        assertEquals(17, code.length() - 7);
        assertEquals(DeviceIdUtil.getPaddedId(context), code.substring(7));

        Calendar now = Calendar.getInstance();
        Calendar start = Calendar.getInstance();
        // Sets start to 1 January or 1 July at 00:00:00 of this year, local time. For example, 2
        // July 00:00:10 is 86410 seconds in, so the code should hold 172810, because the extra day
        // is added. The largest value, about 184 days plus one, still fits in six hex digits
        // (16777215).
        start.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH) < 6 ? Calendar.JANUARY : Calendar.JULY, 1, 0, 0, 0);
        long seconds = (now.getTimeInMillis() - start.getTimeInMillis()) / 1000;
        long written = Long.parseLong(code.substring(1, 7), 16);
        // one day is added except on the half year's first day
        assertTrue(written + " vs " + seconds, Math.abs(written - seconds - (now.get(Calendar.DAY_OF_YEAR) == start.get(Calendar.DAY_OF_YEAR) ? 0 : 86400)) <= 2);

        ShadowBuild.setManufacturer("robolectric");
        // "robolectric" matches no PosBrand, so Other's code 0000 gives "0".
        assertEquals("0", DeviceIdUtil.getDeviceCode(context).substring(0, 1));
    }

    @Test
    public void deviceIdIsBuiltOnceAndKept() {
        // The first call fixes the id; changing the manufacturer afterwards must not change it.
        String first = DeviceIdUtil.getDeviceId(context);
        ShadowBuild.setManufacturer("vivo");
        assertEquals(first, DeviceIdUtil.getDeviceId(context));
        assertTrue(first, first.length() >= 18);
    }

    @Test
    public void serialPlaceholderGivesWayToTheAndroidId() {
        // as on recent versions, Build.SERIAL holds the placeholder here
        assertEquals(Build.UNKNOWN, Build.SERIAL);
        Settings.System.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // The 16-character ANDROID_ID gets one "f" appended to reach 17 characters.
        assertEquals("a1b2c3d4e5f60718f", DeviceIdUtil.getPaddedId(context));
    }
}
