/*
 * Stand-in for the native libwebpjni library that com.briralor.libwebp.WebP loads.
 * It encodes by calling back into the platform encoder:
 * Bitmap.compress(Bitmap.CompressFormat.WEBP, quality, ByteArrayOutputStream).
 */
#include <jni.h>

JNIEXPORT jbyteArray JNICALL
Java_com_briralor_libwebp_WebP_encode(JNIEnv *env, jclass clazz, jobject bitmap, jint quality)
{
    jclass formatClass = (*env)->FindClass(env, "android/graphics/Bitmap$CompressFormat");
    jfieldID webpField = (*env)->GetStaticFieldID(env, formatClass, "WEBP",
            "Landroid/graphics/Bitmap$CompressFormat;");
    jobject webp = (*env)->GetStaticObjectField(env, formatClass, webpField);

    jclass streamClass = (*env)->FindClass(env, "java/io/ByteArrayOutputStream");
    jmethodID streamInit = (*env)->GetMethodID(env, streamClass, "<init>", "()V");
    jobject stream = (*env)->NewObject(env, streamClass, streamInit);

    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    jmethodID compress = (*env)->GetMethodID(env, bitmapClass, "compress",
            "(Landroid/graphics/Bitmap$CompressFormat;ILjava/io/OutputStream;)Z");
    jboolean ok = (*env)->CallBooleanMethod(env, bitmap, compress, webp, quality, stream);
    if ((*env)->ExceptionCheck(env) || !ok) {
        return NULL;
    }

    jmethodID toByteArray = (*env)->GetMethodID(env, streamClass, "toByteArray", "()[B");
    return (jbyteArray) (*env)->CallObjectMethod(env, stream, toByteArray);
}
