/*
 * ARGB (Android Bitmap int pixels, 0xAARRGGBB) to YUV 4:2:0 for MediaEncoder, BT.601 limited range.
 * Chroma is taken from the top-left pixel of each 2x2 block; odd sizes round the chroma planes up.
 */
#include <jni.h>
#include <stdint.h>

static void convert(const jint *src, int width, int height, uint8_t *dst, int semiPlanar)
{
    int cw = (width + 1) / 2;
    int ch = (height + 1) / 2;
    uint8_t *y = dst;
    uint8_t *u = dst + width * height;
    uint8_t *v = u + cw * ch;

    for (int j = 0; j < height; j++) {
        for (int i = 0; i < width; i++) {
            uint32_t p = (uint32_t) src[j * width + i];
            int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
            y[j * width + i] = (uint8_t) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
            if ((i & 1) == 0 && (j & 1) == 0) {
                int c = (j / 2) * cw + i / 2;
                uint8_t cu = (uint8_t) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                uint8_t cv = (uint8_t) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                if (semiPlanar) {
                    u[2 * c] = cu;
                    u[2 * c + 1] = cv;
                } else {
                    u[c] = cu;
                    v[c] = cv;
                }
            }
        }
    }
}

static jbyteArray toYuv(JNIEnv *env, jintArray src, jint width, jint height, int semiPlanar)
{
    jsize size = width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2);
    jbyteArray result = (*env)->NewByteArray(env, size);
    if (result == NULL) {
        return NULL;
    }
    jint *pixels = (*env)->GetIntArrayElements(env, src, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, result, NULL);
    convert(pixels, width, height, (uint8_t *) out, semiPlanar);
    (*env)->ReleaseByteArrayElements(env, result, out, 0);
    (*env)->ReleaseIntArrayElements(env, src, pixels, JNI_ABORT);
    return result;
}

JNIEXPORT jbyteArray JNICALL
Java_com_raldanor_service_screen_MediaEncoder_ARGBToYUV420Planar(JNIEnv *env, jobject thiz, jintArray src, jint width, jint height)
{
    return toYuv(env, src, width, height, 0);
}

JNIEXPORT jbyteArray JNICALL
Java_com_raldanor_service_screen_MediaEncoder_ARGBToYUV420SemiPlanar(JNIEnv *env, jobject thiz, jintArray src, jint width, jint height)
{
    return toYuv(env, src, width, height, 1);
}
