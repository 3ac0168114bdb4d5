/*
 * JNI entry points of FocusProcessingThread and ImageViewActivity. Bitmaps are read, made and
 * written through the Java side: BitmapFactory, Bitmap and the BitmapTools handed to every call.
 * Progress and errors go to the calling FocusProcessingThread (stage and error codes as
 * ProgressMessageUpdater and ErrorMessageUpdater name them).
 */
#include <jni.h>
#include <stdlib.h>
#include <unistd.h>

#include "imaging.h"

enum { STAGE_LOADING = 5, STAGE_ALIGNING = 6, STAGE_WEIGHTS = 7, STAGE_BLENDING = 8,
       STAGE_SAVING = 9, STAGE_CONTRAST = 10, STAGE_SATURATION = 11 };

/* stopProcessing moves the generation on; a call started before that returns early */
static volatile int stop_generation = 0;
static volatile int stopped_for_good = 0;
static __thread int call_generation;

int processing_stopped(void)
{
    return stopped_for_good || call_generation != stop_generation;
}

typedef struct {
    JNIEnv *env;
    jobject thread;     /* FocusProcessingThread that hears progress and errors, or NULL */
    jobject btl;        /* BitmapTools */
} call;

static call begin_call(JNIEnv *env, jobject thread, jobject btl)
{
    call c = { env, thread, btl };
    call_generation = stop_generation;
    return c;
}

/* a pending Java exception cleared and turned into a result */
static int java_failure(JNIEnv *env)
{
    jthrowable e = (*env)->ExceptionOccurred(env);
    if (!e)
        return OK;
    (*env)->ExceptionClear(env);
    jclass oom = (*env)->FindClass(env, "java/lang/OutOfMemoryError");
    int err = oom && (*env)->IsInstanceOf(env, e, oom) ? ERR_MEMORY : ERR_INPUT;
    (*env)->DeleteLocalRef(env, e);
    return err;
}

static void progress(call *c, int percent, int stage)
{
    JNIEnv *env = c->env;
    if (!c->thread)
        return;
    jclass cls = (*env)->GetObjectClass(env, c->thread);
    jmethodID m = (*env)->GetMethodID(env, cls, "processingProgress", "(III)V");
    if (m)
        (*env)->CallVoidMethod(env, c->thread, m, percent, 100, stage);
    java_failure(env);
    (*env)->DeleteLocalRef(env, cls);
}

/* reports err to the thread; a stop is no error */
static void report(call *c, int err)
{
    JNIEnv *env = c->env;
    if (!c->thread || err == OK || err == ERR_STOPPED)
        return;
    /* an unreadable input leaves fewer usable images */
    int code = err == ERR_INPUT ? ERR_COUNT - 1 : err - 1;
    jclass cls = (*env)->GetObjectClass(env, c->thread);
    jmethodID m = (*env)->GetMethodID(env, cls, "processingError", "(I)V");
    if (m)
        (*env)->CallVoidMethod(env, c->thread, m, code);
    java_failure(env);
    (*env)->DeleteLocalRef(env, cls);
}

static jmethodID bitmap_method(JNIEnv *env, jobject bmp, const char *name, const char *sig)
{
    jclass cls = (*env)->GetObjectClass(env, bmp);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    return m;
}

/* the pixels of a Java Bitmap as a colour image */
static int read_bitmap(call *c, jobject bmp, image *out)
{
    JNIEnv *env = c->env;
    if (!bmp)
        return ERR_INPUT;
    jboolean recycled = (*env)->CallBooleanMethod(env, bmp, bitmap_method(env, bmp, "isRecycled", "()Z"));
    int w = (*env)->CallIntMethod(env, bmp, bitmap_method(env, bmp, "getWidth", "()I"));
    int h = (*env)->CallIntMethod(env, bmp, bitmap_method(env, bmp, "getHeight", "()I"));
    int err = java_failure(env);
    if (err != OK)
        return err;
    if (recycled || w <= 0 || h <= 0)
        return ERR_INPUT;
    jintArray pixels = (*env)->NewIntArray(env, w * h);
    if (!pixels)
        return java_failure(env) == ERR_INPUT ? ERR_INPUT : ERR_MEMORY;
    (*env)->CallVoidMethod(env, bmp, bitmap_method(env, bmp, "getPixels", "([IIIIIII)V"), pixels, 0, w, 0, 0, w, h);
    err = java_failure(env);
    jint *argb = NULL;
    if (err == OK && (!(argb = malloc((size_t)w * h * sizeof(jint))) || image_alloc(out, w, h, 3) != OK))
        err = ERR_MEMORY;
    if (err == OK) {
        (*env)->GetIntArrayRegion(env, pixels, 0, w * h, argb);
        for (size_t k = 0; k < (size_t)w * h; k++) {
            out->px[3 * k] = ((argb[k] >> 16) & 0xff) / 255.0f;
            out->px[3 * k + 1] = ((argb[k] >> 8) & 0xff) / 255.0f;
            out->px[3 * k + 2] = (argb[k] & 0xff) / 255.0f;
        }
    }
    free(argb);
    (*env)->DeleteLocalRef(env, pixels);
    return err;
}

/* a new Java Bitmap (BitmapTools.createBitmapRGBA) holding the image */
static jobject make_bitmap(call *c, const image *im)
{
    JNIEnv *env = c->env;
    jclass tools = (*env)->GetObjectClass(env, c->btl);
    jmethodID create = (*env)->GetMethodID(env, tools, "createBitmapRGBA", "(II)Landroid/graphics/Bitmap;");
    (*env)->DeleteLocalRef(env, tools);
    jobject bmp = (*env)->CallObjectMethod(env, c->btl, create, im->w, im->h);
    if (java_failure(env) != OK || !bmp)
        return NULL;
    jintArray pixels = (*env)->NewIntArray(env, im->w * im->h);
    jint *argb = malloc((size_t)im->w * im->h * sizeof(jint));
    if (!pixels || !argb) {
        java_failure(env);
        free(argb);
        return NULL;
    }
    for (size_t k = 0; k < (size_t)im->w * im->h; k++) {
        const float *p = im->px + 3 * k;
        argb[k] = (jint)(0xff000000u | (unsigned)(p[0] * 255.0f + 0.5f) << 16
                         | (unsigned)(p[1] * 255.0f + 0.5f) << 8 | (unsigned)(p[2] * 255.0f + 0.5f));
    }
    (*env)->SetIntArrayRegion(env, pixels, 0, im->w * im->h, argb);
    free(argb);
    (*env)->CallVoidMethod(env, bmp, bitmap_method(env, bmp, "setPixels", "([IIIIIII)V"), pixels, 0, im->w, 0, 0, im->w, im->h);
    (*env)->DeleteLocalRef(env, pixels);
    if (java_failure(env) != OK)
        return NULL;
    return bmp;
}

static void release_bitmap(call *c, jobject bmp)
{
    JNIEnv *env = c->env;
    jclass tools = (*env)->GetObjectClass(env, c->btl);
    jmethodID release = (*env)->GetMethodID(env, tools, "releaseBitmap", "(Landroid/graphics/Bitmap;)V");
    (*env)->DeleteLocalRef(env, tools);
    (*env)->CallVoidMethod(env, c->btl, release, bmp);
    java_failure(env);
    (*env)->DeleteLocalRef(env, bmp);
}

/* a picture file (BitmapFactory.decodeFile) scaled to w x h; its own size in *fw, *fh */
static int load_file(call *c, jstring path, int w, int h, image *out, int *fw, int *fh)
{
    JNIEnv *env = c->env;
    if (!path || w <= 0 || h <= 0)
        return ERR_INPUT;
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    int readable = name && access(name, R_OK) == 0;
    if (name)
        (*env)->ReleaseStringUTFChars(env, path, name);
    if (!readable)
        return java_failure(env) == ERR_MEMORY ? ERR_MEMORY : ERR_INPUT;
    jclass factory = (*env)->FindClass(env, "android/graphics/BitmapFactory");
    if (!factory)
        return java_failure(env);
    jmethodID decode = (*env)->GetStaticMethodID(env, factory, "decodeFile", "(Ljava/lang/String;)Landroid/graphics/Bitmap;");
    jobject bmp = (*env)->CallStaticObjectMethod(env, factory, decode, path);
    (*env)->DeleteLocalRef(env, factory);
    int err = java_failure(env);
    if (err != OK)
        return err;
    image full;
    err = read_bitmap(c, bmp, &full);
    if (bmp)
        release_bitmap(c, bmp);
    if (err != OK)
        return err;
    *fw = full.w;
    *fh = full.h;
    out->w = w;
    out->h = h;
    err = image_resample(&full, out);
    image_free(&full);
    return err;
}

/* the image as a JPEG file */
static int save_jpeg(call *c, const image *im, jstring path)
{
    JNIEnv *env = c->env;
    jobject bmp = make_bitmap(c, im);
    if (!bmp)
        return ERR_MEMORY;
    int err = ERR_INPUT;
    jclass streamClass = (*env)->FindClass(env, "java/io/FileOutputStream");
    jclass formatClass = (*env)->FindClass(env, "android/graphics/Bitmap$CompressFormat");
    if (streamClass && formatClass && path) {
        jobject stream = (*env)->NewObject(env, streamClass, (*env)->GetMethodID(env, streamClass, "<init>", "(Ljava/lang/String;)V"), path);
        if (java_failure(env) == OK && stream) {
            jobject jpeg = (*env)->GetStaticObjectField(env, formatClass,
                (*env)->GetStaticFieldID(env, formatClass, "JPEG", "Landroid/graphics/Bitmap$CompressFormat;"));
            jboolean written = (*env)->CallBooleanMethod(env, bmp,
                bitmap_method(env, bmp, "compress", "(Landroid/graphics/Bitmap$CompressFormat;ILjava/io/OutputStream;)Z"), jpeg, 100, stream);
            int failure = java_failure(env);
            (*env)->CallVoidMethod(env, stream, (*env)->GetMethodID(env, streamClass, "close", "()V"));
            if (java_failure(env) == OK && failure == OK && written)
                err = OK;
            (*env)->DeleteLocalRef(env, stream);
        }
    }
    java_failure(env);
    release_bitmap(c, bmp);
    return err;
}

static void free_images(image *imgs, int n)
{
    for (int i = 0; i < n; i++)
        image_free(&imgs[i]);
}

/* aligned (when asked), weighted, blended and stretched (when asked) into out */
static int fuse(call *c, image *imgs, int n, const fusion_params *p, image *out, int from, int to)
{
    int err = OK;
    if (n < 2)
        return ERR_COUNT;
    if (p->align) {
        progress(c, from, STAGE_ALIGNING);
        for (int i = 1; i < n && err == OK; i++) {
            int dx, dy;
            image moved;
            if (processing_stopped())
                err = ERR_STOPPED;
            else if ((err = align_translation(&imgs[0], &imgs[i], p->iterations, &dx, &dy)) == OK
                     && (err = image_shift(&imgs[i], &moved, dx, dy)) == OK) {
                image_free(&imgs[i]);
                imgs[i] = moved;
            }
            progress(c, from + (to - from) * 3 * i / (10 * (n - 1)), STAGE_ALIGNING);
        }
    }
    image weights[3];
    if (err == OK && processing_stopped())
        err = ERR_STOPPED;
    if (err == OK) {
        progress(c, from + (to - from) * 3 / 10, STAGE_WEIGHTS);
        err = fusion_weights(imgs, n, p, weights);
    }
    if (err == OK) {
        progress(c, from + (to - from) * 6 / 10, STAGE_BLENDING);
        err = fusion_blend(imgs, weights, n, p->method, out);
        free_images(weights, n);
    }
    if (err == OK && p->stretch)
        stretch_contrast(out);
    return err;
}

static int tonemap(image *im, jboolean contrastOn, jint contrastPower, jint contrastBlur,
                   jboolean edgeOn, jint edgePower, jint edgeBlur)
{
    int err = OK;
    if (contrastOn)
        err = enhance_local_contrast(im, contrastBlur, contrastPower / 100.0f);
    if (err == OK && edgeOn)
        err = enhance_local_contrast(im, edgeBlur, edgePower / 100.0f);
    return err;
}

static fusion_params fusion_settings(jfloat weight1, jfloat weight2, jfloat weight3, jfloat flowOffset,
                                     jfloat noiseSigma, jint iterations, jboolean align, jboolean noStretch, jint method)
{
    /* the flow offset and noise sigma are the centre and width of the well-exposedness curve */
    fusion_params p = { { weight1, weight2, weight3 }, flowOffset, noiseSigma, iterations, align, !noStretch, method };
    return p;
}

static jobject scale_from_file(JNIEnv *env, jobject btl, jstring path, jint width, jint height)
{
    call c = begin_call(env, NULL, btl);
    image im;
    int fw, fh;
    if (load_file(&c, path, width, height, &im, &fw, &fh) != OK)
        return NULL;
    jobject bmp = make_bitmap(&c, &im);
    image_free(&im);
    return bmp;
}

JNIEXPORT jobject JNICALL
Java_com_torsaria_dofcamera_FocusProcessingThread_scaleBitmapFromFile(JNIEnv *env, jobject thiz,
        jobject btl, jstring path, jint width, jint height)
{
    return scale_from_file(env, btl, path, width, height);
}

JNIEXPORT jobject JNICALL
Java_com_torsaria_dofcamera_ImageViewActivity_scaleBitmapFromFile(JNIEnv *env, jobject thiz,
        jobject btl, jstring path, jint width, jint height)
{
    return scale_from_file(env, btl, path, width, height);
}

JNIEXPORT jobject JNICALL
Java_com_torsaria_dofcamera_FocusProcessingThread_fuseImages(JNIEnv *env, jobject thiz, jobject btl,
        jobject bmp1, jobject bmp2, jobject bmp3, jint count, jint width, jint height,
        jfloat weight1, jfloat weight2, jfloat weight3, jfloat flowOffset, jfloat noiseSigma,
        jint iterations, jboolean align, jboolean translationOnly, jboolean noStretch, jint method)
{
    call c = begin_call(env, thiz, btl);
    fusion_params p = fusion_settings(weight1, weight2, weight3, flowOffset, noiseSigma, iterations, align, noStretch, method);
    jobject sources[3] = { bmp1, bmp2, bmp3 };
    image imgs[3];
    int n = 0, err = OK;
    if (width <= 0 || height <= 0)
        err = ERR_INPUT;
    progress(&c, 0, STAGE_LOADING);
    /* null or recycled bitmaps are left out */
    for (int i = 0; i < count && i < 3 && err == OK; i++) {
        image full;
        int e = read_bitmap(&c, sources[i], &full);
        if (e == ERR_INPUT)
            continue;
        if ((err = e) != OK)
            break;
        if (n > 0 && (full.w != imgs[0].w || full.h != imgs[0].h))
            err = ERR_SIZES;
        imgs[n++] = full;
    }
    for (int i = 0; i < n && err == OK; i++)
        if (imgs[i].w != width || imgs[i].h != height) {
            image scaled = { width, height, 3, NULL };
            if ((err = image_resample(&imgs[i], &scaled)) == OK) {
                image_free(&imgs[i]);
                imgs[i] = scaled;
            }
        }
    image out;
    if (err == OK)
        err = n < 2 ? ERR_COUNT : fuse(&c, imgs, n, &p, &out, 10, 100);
    free_images(imgs, n);
    if (err != OK) {
        report(&c, err);
        return NULL;
    }
    jobject bmp = make_bitmap(&c, &out);
    image_free(&out);
    if (!bmp)
        report(&c, ERR_MEMORY);
    return bmp;
}

JNIEXPORT jobject JNICALL
Java_com_torsaria_dofcamera_FocusProcessingThread_tonemapImage(JNIEnv *env, jobject thiz, jobject btl,
        jobject bmp, jboolean contrastOn, jint contrastPower, jint contrastBlur,
        jboolean edgeOn, jint edgePower, jint edgeBlur)
{
    call c = begin_call(env, thiz, btl);
    image im;
    int err = read_bitmap(&c, bmp, &im);
    if (err == OK) {
        progress(&c, 0, STAGE_CONTRAST);
        err = tonemap(&im, contrastOn, contrastPower, contrastBlur, edgeOn, edgePower, edgeBlur);
        if (err != OK)
            image_free(&im);
    }
    if (err != OK) {
        report(&c, err);
        return NULL;
    }
    jobject out = make_bitmap(&c, &im);
    image_free(&im);
    return out;
}

JNIEXPORT jobject JNICALL
Java_com_torsaria_dofcamera_FocusProcessingThread_saturateImage(JNIEnv *env, jobject thiz, jobject btl,
        jobject bmp, jfloat gain, jfloat saturation, jfloat offset)
{
    call c = begin_call(env, thiz, btl);
    image im;
    int err = read_bitmap(&c, bmp, &im);
    if (err != OK) {
        report(&c, err);
        return NULL;
    }
    progress(&c, 0, STAGE_SATURATION);
    adjust_color(&im, gain, saturation, offset);
    jobject out = make_bitmap(&c, &im);
    image_free(&im);
    return out;
}

JNIEXPORT jboolean JNICALL
Java_com_torsaria_dofcamera_FocusProcessingThread_runFusionPipelineAndSave(JNIEnv *env, jobject thiz, jobject btl,
        jstring output, jstring file1, jstring file2, jstring file3, jint count, jint width, jint height,
        jfloat weight1, jfloat weight2, jfloat weight3, jfloat flowOffset, jfloat noiseSigma,
        jint iterations, jboolean align, jboolean translationOnly, jboolean noStretch, jint method,
        jboolean contrastOn, jint contrastPower, jint contrastBlur, jboolean edgeOn, jint edgePower, jint edgeBlur,
        jfloat gain, jfloat saturation, jfloat offset)
{
    call c = begin_call(env, thiz, btl);
    fusion_params p = fusion_settings(weight1, weight2, weight3, flowOffset, noiseSigma, iterations, align, noStretch, method);
    jstring files[3] = { file1, file2, file3 };
    image imgs[3];
    int n = 0, err = OK, first_w = 0, first_h = 0;
    for (int i = 0; i < count && i < 3 && err == OK; i++) {
        int fw, fh;
        progress(&c, 20 * i / count, STAGE_LOADING);
        if (processing_stopped()) {
            err = ERR_STOPPED;
            break;
        }
        int e = load_file(&c, files[i], width, height, &imgs[n], &fw, &fh);
        if (e == ERR_INPUT)
            continue;       /* unreadable: one image fewer */
        if ((err = e) != OK)
            break;
        if (n > 0 && (fw != first_w || fh != first_h))
            err = ERR_SIZES;
        first_w = fw;
        first_h = fh;
        n++;
    }
    image out;
    if (err == OK)
        err = n < 2 ? ERR_COUNT : fuse(&c, imgs, n, &p, &out, 20, 70);
    free_images(imgs, n);
    if (err == OK && (contrastOn || edgeOn)) {
        progress(&c, 70, STAGE_CONTRAST);
        err = tonemap(&out, contrastOn, contrastPower, contrastBlur, edgeOn, edgePower, edgeBlur);
        if (err != OK)
            image_free(&out);
    }
    if (err == OK && (saturation != 100.0f || offset != 0.0f)) {
        progress(&c, 80, STAGE_SATURATION);
        adjust_color(&out, gain, saturation, offset);
    }
    if (err == OK && processing_stopped()) {
        image_free(&out);
        err = ERR_STOPPED;
    }
    if (err == OK) {
        progress(&c, 90, STAGE_SAVING);
        err = save_jpeg(&c, &out, output);
        image_free(&out);
    }
    if (err != OK) {
        report(&c, err);
        return JNI_FALSE;
    }
    progress(&c, 100, STAGE_SAVING);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_com_torsaria_dofcamera_FocusProcessingThread_stopProcessing(JNIEnv *env, jobject thiz, jboolean canRestart)
{
    stop_generation++;
    if (!canRestart)
        stopped_for_good = 1;
}
