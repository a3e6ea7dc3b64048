/*
 * Stand-in for the 3D model viewer's native renderer (the library that jnilib loads as
 * "ViewER_Parsers_Renderer"). The real renderer is not available here; this one draws nothing.
 * It keeps the model, cache folder and layer state the app hands it, answers SetModel with the
 * codes the app handles, and appends each call with its arguments as one line to the file named
 * by the environment variable RENDERER_LOG, so runs and tests can see what reached the renderer.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) Java_com_lorverex_viewer_jnilib_##name
#define MAX_LAYERS 64
#define PATH_LEN 4096

static char cache_folder[PATH_LEN];
static char model_path[PATH_LEN];
static char cached_copy[PATH_LEN];
static char layer_names[MAX_LAYERS][256];
static int layer_visible[MAX_LAYERS];
static int layer_count;
static volatile int stop_requested;

static void log_call(const char *format, ...)
{
    const char *file = getenv("RENDERER_LOG");
    FILE *out;
    va_list args;
    if (file == NULL || (out = fopen(file, "a")) == NULL)
        return;
    va_start(args, format);
    vfprintf(out, format, args);
    va_end(args);
    fputc('\n', out);
    fclose(out);
}

static void copy_string(JNIEnv *env, jstring value, char *target)
{
    const char *chars;
    target[0] = '\0';
    if (value == NULL)
        return;
    chars = (*env)->GetStringUTFChars(env, value, NULL);
    strncpy(target, chars, PATH_LEN - 1);
    target[PATH_LEN - 1] = '\0';
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

static int ends_with(const char *text, const char *suffix)
{
    size_t n = strlen(text), m = strlen(suffix);
    size_t i;
    if (n < m)
        return 0;
    for (i = 0; i < m; i++)
        if ((text[n - m + i] | 0x20) != suffix[i])
            return 0;
    return 1;
}

/* One layer per distinct group or object name ("g NAME", "o NAME") of an OBJ file. */
static void read_layers(FILE *in)
{
    char line[512];
    int i;
    layer_count = 0;
    while (fgets(line, sizeof line, in) != NULL && layer_count < MAX_LAYERS) {
        char *name = line + 2;
        if ((line[0] != 'g' && line[0] != 'o') || line[1] != ' ')
            continue;
        name[strcspn(name, "\r\n")] = '\0';
        if (name[0] == '\0')
            continue;
        for (i = 0; i < layer_count && strcmp(layer_names[i], name) != 0; i++)
            ;
        if (i == layer_count) {
            strncpy(layer_names[layer_count], name, sizeof layer_names[0] - 1);
            layer_visible[layer_count++] = 1;
        }
    }
}

JNIEXPORT jint JNICALL FN(SetModel)(JNIEnv *env, jclass cls, jstring folder, jstring model)
{
    char folder_path[PATH_LEN], header[24];
    FILE *in;
    long size;
    int code = 1;
    copy_string(env, folder, folder_path);
    copy_string(env, model, model_path);
    layer_count = 0;
    in = fopen(model_path, "rb");
    if (in == NULL) {
        code = 0;
    } else {
        fseek(in, 0, SEEK_END);
        size = ftell(in);
        rewind(in);
        if (size <= 0)
            code = 2;
        else if (ends_with(model_path, ".3dm")
                 && (fread(header, 1, sizeof header - 1, in) != sizeof header - 1
                     || memcmp(header, "3D Geometry File Format", sizeof header - 1) != 0))
            code = -3;
        else if (ends_with(model_path, ".obj"))
            read_layers(in);
        fclose(in);
    }
    if (stop_requested) {
        stop_requested = 0;
        code = -1;
    }
    log_call("SetModel %s %s -> %d", folder_path, model_path, code);
    return code;
}

JNIEXPORT void JNICALL FN(StopMeshLoad)(JNIEnv *env, jclass cls)
{
    stop_requested = 1;
    log_call("StopMeshLoad");
}

JNIEXPORT jobjectArray JNICALL FN(GetLayers)(JNIEnv *env, jclass cls)
{
    jclass layer_class = (*env)->FindClass(env, "com/lorverex/viewer/JNILayer");
    jclass object_class = (*env)->FindClass(env, "java/lang/Object");
    jmethodID init = (*env)->GetMethodID(env, layer_class, "<init>", "(Ljava/lang/String;Z[Ljava/lang/Object;)V");
    jobjectArray layers = (*env)->NewObjectArray(env, layer_count, object_class, NULL);
    int i;
    for (i = 0; i < layer_count; i++) {
        jobjectArray children = (*env)->NewObjectArray(env, 0, object_class, NULL);
        jobject layer = (*env)->NewObject(env, layer_class, init, (*env)->NewStringUTF(env, layer_names[i]),
                                          (jboolean) layer_visible[i], children);
        (*env)->SetObjectArrayElement(env, layers, i, layer);
    }
    log_call("GetLayers -> %d", layer_count);
    return layers;
}

JNIEXPORT void JNICALL FN(UpdateLayer)(JNIEnv *env, jclass cls, jobject layer)
{
    jclass layer_class = (*env)->GetObjectClass(env, layer);
    jstring name = (jstring) (*env)->CallObjectMethod(env, layer,
        (*env)->GetMethodID(env, layer_class, "getName", "()Ljava/lang/String;"));
    jboolean visible = (*env)->CallBooleanMethod(env, layer,
        (*env)->GetMethodID(env, layer_class, "isVisible", "()Z"));
    char layer_name[PATH_LEN];
    int i;
    copy_string(env, name, layer_name);
    for (i = 0; i < layer_count; i++)
        if (strcmp(layer_names[i], layer_name) == 0)
            layer_visible[i] = visible;
    log_call("UpdateLayer %s %d", layer_name, visible);
}

JNIEXPORT jobjectArray JNICALL FN(GetUserViewNames)(JNIEnv *env, jclass cls)
{
    log_call("GetUserViewNames");
    return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "java/lang/String"), NULL);
}

JNIEXPORT void JNICALL FN(SetUserView)(JNIEnv *env, jclass cls, jstring name)
{
    char view_name[PATH_LEN];
    copy_string(env, name, view_name);
    log_call("SetUserView %s", view_name);
}

/* {width, height, pixels...} of a small solid grey image. */
JNIEXPORT jintArray JNICALL FN(PreviewImage)(JNIEnv *env, jclass cls, jstring model)
{
    enum { W = 4, H = 3 };
    jint data[2 + W * H];
    jintArray result = (*env)->NewIntArray(env, 2 + W * H);
    char path[PATH_LEN];
    int i;
    data[0] = W;
    data[1] = H;
    for (i = 0; i < W * H; i++)
        data[2 + i] = (jint) 0xFF808080u;
    (*env)->SetIntArrayRegion(env, result, 0, 2 + W * H, data);
    copy_string(env, model, path);
    log_call("PreviewImage %s", path);
    return result;
}

JNIEXPORT void JNICALL FN(SetFolderForCache)(JNIEnv *env, jclass cls, jstring folder)
{
    copy_string(env, folder, cache_folder);
    log_call("SetFolderForCache %s", cache_folder);
}

/* Copies the current model file into the cache folder. */
JNIEXPORT jboolean JNICALL FN(CacheModel)(JNIEnv *env, jclass cls)
{
    const char *name = strrchr(model_path, '/');
    FILE *in, *out;
    char buffer[8192];
    size_t n;
    jboolean done = JNI_FALSE;
    if (model_path[0] != '\0' && cache_folder[0] != '\0' && (in = fopen(model_path, "rb")) != NULL) {
        snprintf(cached_copy, sizeof cached_copy, "%s/%s", cache_folder, name ? name + 1 : model_path);
        if ((out = fopen(cached_copy, "wb")) != NULL) {
            while ((n = fread(buffer, 1, sizeof buffer, in)) > 0)
                fwrite(buffer, 1, n, out);
            done = fclose(out) == 0;
        }
        fclose(in);
    }
    log_call("CacheModel -> %d", done);
    return done;
}

JNIEXPORT void JNICALL FN(DeleteModelFromCache)(JNIEnv *env, jclass cls)
{
    if (cached_copy[0] != '\0')
        remove(cached_copy);
    log_call("DeleteModelFromCache %s", cached_copy);
    cached_copy[0] = '\0';
}

JNIEXPORT jboolean JNICALL FN(SetRotateCenter)(JNIEnv *env, jclass cls, jfloat x, jfloat y)
{
    log_call("SetRotateCenter %g %g", x, y);
    return JNI_TRUE;
}

#define LOG_BOOLEAN(name) \
    JNIEXPORT void JNICALL FN(name)(JNIEnv *env, jclass cls, jboolean enabled) \
    { log_call(#name " %d", enabled); }
LOG_BOOLEAN(SetWireframeMode)
LOG_BOOLEAN(SetDrawingMode)
LOG_BOOLEAN(SetHologramMode)
LOG_BOOLEAN(SetRotateCenterMode)

#define LOG_NONE(name) \
    JNIEXPORT void JNICALL FN(name)(JNIEnv *env, jclass cls) { log_call(#name); }
LOG_NONE(RotateModel)
LOG_NONE(FitToScreen)
LOG_NONE(LoadOpenGLData)
LOG_NONE(SurfaceCreated)
LOG_NONE(DrawFrame)
LOG_NONE(PrepareForDisplay)

JNIEXPORT void JNICALL FN(SetBackgroundColor)(JNIEnv *env, jclass cls, jint color)
{ log_call("SetBackgroundColor %d", color); }

JNIEXPORT void JNICALL FN(SetView)(JNIEnv *env, jclass cls, jint view)
{ log_call("SetView %d", view); }

JNIEXPORT void JNICALL FN(SurfaceChanged)(JNIEnv *env, jclass cls, jint width, jint height)
{ log_call("SurfaceChanged %d %d", width, height); }

JNIEXPORT void JNICALL FN(Rotate)(JNIEnv *env, jclass cls, jfloat x, jfloat y)
{ log_call("Rotate %g %g", x, y); }

JNIEXPORT void JNICALL FN(Navigate)(JNIEnv *env, jclass cls, jdouble x, jdouble y)
{ log_call("Navigate %g %g", x, y); }

JNIEXPORT void JNICALL FN(Scale)(JNIEnv *env, jclass cls, jfloat k)
{ log_call("Scale %g", k); }

JNIEXPORT void JNICALL FN(RotateWheel)(JNIEnv *env, jclass cls, jfloat angle)
{ log_call("RotateWheel %g", angle); }
