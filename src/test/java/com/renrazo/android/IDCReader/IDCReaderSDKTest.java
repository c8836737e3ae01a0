/*
 * Checks that IDCReaderSDK.init accepts the app's cache directory, and that unpack turns 1024
 * input bytes into a bitmap inside a 38862-byte buffer.
 */
package com.renrazo.android.IDCReader;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IDCReaderSDKTest {

    @Test
    public void unpackDecodesAPhotoIntoABitmap() {
        assertEquals(0, IDCReaderSDK.init(RuntimeEnvironment.getApplication().getCacheDir().getPath()));
        byte[] bmp = new byte[38862];
        assertEquals(1, IDCReaderSDK.unpack(new byte[1024], bmp));
        // "BM" is the signature at the start of every BMP file.
        assertEquals("BM", new String(bmp, 0, 2));
    }
}
