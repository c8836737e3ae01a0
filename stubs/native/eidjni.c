/*
 * Stand-in for the maker's native library "eidjni", which can't be had. It holds only the two
 * natives EIDReadCardJNI declares: a plain XOR cipher for encryptJNI, and a relay of the card's
 * APDU traffic to the server for readCardJNI, through the Java methods eidSendOUT and eidApdu.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static int hex_value(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    return 0;
}

/* Decodes hex (an odd last digit is dropped) into a new buffer; *len gets its length. */
static unsigned char *from_hex(const char *hex, size_t *len) {
    size_t n = strlen(hex) / 2;
    unsigned char *out = malloc(n + 1);
    for (size_t i = 0; i < n; i++)
        out[i] = (unsigned char) (hex_value(hex[2 * i]) << 4 | hex_value(hex[2 * i + 1]));
    *len = n;
    return out;
}

static char *to_hex(const unsigned char *data, size_t len) {
    static const char digits[] = "0123456789ABCDEF";
    char *out = malloc(2 * len + 1);
    for (size_t i = 0; i < len; i++) {
        out[2 * i] = digits[data[i] >> 4];
        out[2 * i + 1] = digits[data[i] & 0x0F];
    }
    out[2 * len] = '\0';
    return out;
}

JNIEXPORT jstring JNICALL
Java_com_veltefen_jni_EIDReadCardJNI_encryptJNI(JNIEnv *env, jobject self, jstring hex, jint mode) {
    const char *text = (*env)->GetStringUTFChars(env, hex, NULL);
    size_t len;
    unsigned char *data = from_hex(text, &len);
    (*env)->ReleaseStringUTFChars(env, hex, text);
    for (size_t i = 0; i < len; i++)
        data[i] ^= (unsigned char) (0x5A ^ mode);
    char *out = to_hex(data, len);
    jstring result = (*env)->NewStringUTF(env, out);
    free(data);
    free(out);
    return result;
}

/* Calls a Java method (byte[]) -> String of this object and returns the reply as a C string. */
static char *call_hex(JNIEnv *env, jobject self, jmethodID method, const unsigned char *data,
                      size_t len) {
    jbyteArray array = (*env)->NewByteArray(env, (jsize) len);
    (*env)->SetByteArrayRegion(env, array, 0, (jsize) len, (const jbyte *) data);
    jstring reply = (jstring) (*env)->CallObjectMethod(env, self, method, array);
    (*env)->DeleteLocalRef(env, array);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return strdup("");
    }
    if (reply == NULL) return strdup("");
    const char *text = (*env)->GetStringUTFChars(env, reply, NULL);
    char *copy = strdup(text);
    (*env)->ReleaseStringUTFChars(env, reply, text);
    (*env)->DeleteLocalRef(env, reply);
    return copy;
}

/* Reads a server code as the Java side does: each F as '-', then an integer. */
static int parse_code(const char *reply) {
    char text[64];
    size_t n = strlen(reply);
    if (n == 0 || n >= sizeof text) return -13012;
    for (size_t i = 0; i <= n; i++)
        text[i] = (reply[i] == 'F' || reply[i] == 'f') ? '-' : reply[i];
    char *end;
    long code = strtol(text, &end, 10);
    if (*end != '\0' || code >= 0) return -13012;
    return (int) code;
}

JNIEXPORT jint JNICALL
Java_com_veltefen_jni_EIDReadCardJNI_readCardJNI(JNIEnv *env, jobject self, jstring terminalCode,
                                                 jstring sessionId, jstring requestId, jint mreqId,
                                                 jlong timestamp, jint attempt, jint mode) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID sendOut = (*env)->GetMethodID(env, cls, "eidSendOUT", "([B)Ljava/lang/String;");
    jmethodID apdu = (*env)->GetMethodID(env, cls, "eidApdu", "([B)Ljava/lang/String;");
    jstring parts[] = {terminalCode, sessionId, requestId};
    const char *texts[3];
    for (int i = 0; i < 3; i++)
        texts[i] = parts[i] ? (*env)->GetStringUTFChars(env, parts[i], NULL) : NULL;
    size_t size = 96;
    for (int i = 0; i < 3; i++) size += texts[i] ? strlen(texts[i]) : 4;
    unsigned char *message = malloc(size);
    message[0] = 0x05;
    size_t len = 1 + (size_t) snprintf((char *) message + 1, size - 1, "%s;%s;%s;%d;%lld;%d;%d",
                                       texts[0] ? texts[0] : "null", texts[1] ? texts[1] : "null",
                                       texts[2] ? texts[2] : "null", (int) mreqId,
                                       (long long) timestamp, (int) attempt, (int) mode);
    for (int i = 0; i < 3; i++)
        if (texts[i]) (*env)->ReleaseStringUTFChars(env, parts[i], texts[i]);

    int result;
    for (;;) {
        char *reply = call_hex(env, self, sendOut, message, len);
        free(message);
        if (strncmp(reply, "01", 2) == 0) {
            size_t apduLen;
            unsigned char *command = from_hex(reply + 2, &apduLen);
            char *card = call_hex(env, self, apdu, command, apduLen);
            size_t cardLen;
            unsigned char *cardData = from_hex(card, &cardLen);
            message = malloc(cardLen + 1);
            message[0] = 0x02;
            memcpy(message + 1, cardData, cardLen);
            len = cardLen + 1;
            free(command);
            free(card);
            free(cardData);
            free(reply);
            continue;
        }
        if (strcmp(reply, "000000") == 0) result = 1;
        else if (strcmp(reply, "3230303032") == 0) result = -20002; /* hex of "20002" */
        else if (strcmp(reply, "3232303033") == 0) result = -22003; /* hex of "22003" */
        else result = parse_code(reply);
        free(reply);
        return result;
    }
}
