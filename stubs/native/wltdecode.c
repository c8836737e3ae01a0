/*
 * Stand-in for the maker's native photo codec "wltdecode", which can't be had. It decodes no real
 * photo: wltGetBMP writes a 102 x 126 grey 24-bit BMP whose pixels are the wlt bytes taken in turn.
 */
#include <jni.h>
#include <string.h>
#include <sys/stat.h>

#define WIDTH 102
#define HEIGHT 126
#define ROW_BYTES ((WIDTH * 3 + 3) / 4 * 4)
#define HEADER_BYTES 54
#define BMP_BYTES (HEADER_BYTES + ROW_BYTES * HEIGHT)

JNIEXPORT jint JNICALL
Java_com_renrazo_android_IDCReader_IDCReaderSDK_wltInit(JNIEnv *env, jclass cls, jstring dir) {
    if (dir == NULL) return -1;
    const char *path = (*env)->GetStringUTFChars(env, dir, NULL);
    struct stat info;
    int found = stat(path, &info) == 0 && S_ISDIR(info.st_mode);
    (*env)->ReleaseStringUTFChars(env, dir, path);
    return found ? 0 : -1;
}

static void put_le(unsigned char *at, unsigned int value, int bytes) {
    for (int i = 0; i < bytes; i++) at[i] = (unsigned char) (value >> (8 * i));
}

JNIEXPORT jint JNICALL
Java_com_renrazo_android_IDCReader_IDCReaderSDK_wltGetBMP(JNIEnv *env, jclass cls, jbyteArray wlt,
                                                          jbyteArray bmp) {
    jsize wltLen = wlt ? (*env)->GetArrayLength(env, wlt) : 0;
    if (wltLen == 0) return -1;
    if (bmp == NULL || (*env)->GetArrayLength(env, bmp) < BMP_BYTES) return -2;
    unsigned char image[BMP_BYTES];
    jbyte *source = (*env)->GetByteArrayElements(env, wlt, NULL);
    memset(image, 0, sizeof image);
    image[0] = 'B';
    image[1] = 'M';
    put_le(image + 2, BMP_BYTES, 4);
    put_le(image + 10, HEADER_BYTES, 4);
    put_le(image + 14, 40, 4);
    put_le(image + 18, WIDTH, 4);
    put_le(image + 22, HEIGHT, 4);
    put_le(image + 26, 1, 2);
    put_le(image + 28, 24, 2);
    put_le(image + 34, ROW_BYTES * HEIGHT, 4);
    jsize next = 0;
    for (int y = 0; y < HEIGHT; y++) {
        unsigned char *row = image + HEADER_BYTES + y * ROW_BYTES;
        for (int x = 0; x < WIDTH; x++) {
            memset(row + 3 * x, (unsigned char) source[next], 3);
            next = (next + 1) % wltLen;
        }
    }
    (*env)->ReleaseByteArrayElements(env, wlt, source, JNI_ABORT);
    (*env)->SetByteArrayRegion(env, bmp, 0, BMP_BYTES, (const jbyte *) image);
    return 1;
}
