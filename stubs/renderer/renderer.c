/*
 * Stand-in for the 3D model viewer's native renderer (the library that jnilib loads as
 * "ViewER_Parsers_Renderer"). The real renderer is not available here; this one draws nothing.
 * It keeps the model, cache folder and layer state the app hands it, answers SetModel with the
 * codes the app handles (PreviewImage answers NULL for a model that SetModel refuses), and appends
 * each call with its arguments as one line to the file named by the environment variable
 * RENDERER_LOG, so runs and tests can see what reached the renderer.
 * Two conventions of an OBJ model file stand for what the real renderer reads from a model:
 * - a group or object name holding "/" ("g site/trees") makes a child layer ("trees") under its
 *   parent layer ("site");
 * - each comment line "# view NAME" names a user view, in file order.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) Java_com_lorverex_viewer_jnilib_##name
#define MAX_LAYERS 64
#define MAX_VIEWS 64
#define PATH_LEN 4096

static char cache_folder[PATH_LEN];
static char model_path[PATH_LEN];
static char cached_copy[PATH_LEN];
static char layer_paths[MAX_LAYERS][256];
static int layer_parent[MAX_LAYERS];
static int layer_visible[MAX_LAYERS];
static int layer_count;
static char view_names[MAX_VIEWS][256];
static int view_count;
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

/* A layer's own name: the part of its path after the last "/". */
static const char *layer_name(int i)
{
    const char *slash = strrchr(layer_paths[i], '/');
    return slash ? slash + 1 : layer_paths[i];
}

/* The layer of a path ("site/trees"), added with its parents when new; -1 when the table is full. */
static int find_layer(const char *path)
{
    char parent[256];
    const char *slash = strrchr(path, '/');
    int i, up = -1;
    for (i = 0; i < layer_count; i++)
        if (strcmp(layer_paths[i], path) == 0)
            return i;
    if (slash != NULL && slash != path) {
        snprintf(parent, sizeof parent, "%.*s", (int) (slash - path), path);
        if ((up = find_layer(parent)) < 0)
            return -1;
    }
    if (layer_count == MAX_LAYERS)
        return -1;
    snprintf(layer_paths[layer_count], sizeof layer_paths[0], "%s", path);
    layer_parent[layer_count] = up;
    layer_visible[layer_count] = 1;
    return layer_count++;
}

/* One layer per distinct group or object name ("g NAME", "o NAME") of an OBJ file, and one user
 * view per "# view NAME" line. */
static void read_obj(FILE *in)
{
    char line[512];
    while (fgets(line, sizeof line, in) != NULL) {
        line[strcspn(line, "\r\n")] = '\0';
        if (strncmp(line, "# view ", 7) == 0 && line[7] != '\0' && view_count < MAX_VIEWS)
            snprintf(view_names[view_count++], sizeof view_names[0], "%s", line + 7);
        else if ((line[0] == 'g' || line[0] == 'o') && line[1] == ' ' && line[2] != '\0')
            find_layer(line + 2);
    }
}

/* What SetModel answers for a model file: 0 unreadable, 2 empty, -3 a .3dm without the
 * "3D Geometry File Format" header, 1 otherwise. The file is left at its start. */
static int check_model(FILE *in, const char *path)
{
    char header[24];
    long size;
    if (in == NULL)
        return 0;
    fseek(in, 0, SEEK_END);
    size = ftell(in);
    rewind(in);
    if (size <= 0)
        return 2;
    if (ends_with(path, ".3dm")
        && (fread(header, 1, sizeof header - 1, in) != sizeof header - 1
            || memcmp(header, "3D Geometry File Format", sizeof header - 1) != 0))
        return -3;
    rewind(in);
    return 1;
}

JNIEXPORT jint JNICALL FN(SetModel)(JNIEnv *env, jclass cls, jstring folder, jstring model)
{
    char folder_path[PATH_LEN];
    FILE *in;
    int code;
    copy_string(env, folder, folder_path);
    copy_string(env, model, model_path);
    layer_count = 0;
    view_count = 0;
    in = fopen(model_path, "rb");
    code = check_model(in, model_path);
    if (code == 1 && ends_with(model_path, ".obj"))
        read_obj(in);
    if (in != NULL)
        fclose(in);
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

/* The layers under parent (-1: the top ones), each holding its own children. */
static jobjectArray layer_array(JNIEnv *env, int parent)
{
    jclass layer_class = (*env)->FindClass(env, "com/lorverex/viewer/JNILayer");
    jmethodID init = (*env)->GetMethodID(env, layer_class, "<init>", "(Ljava/lang/String;Z[Ljava/lang/Object;)V");
    jobjectArray layers;
    int i, n = 0;
    for (i = 0; i < layer_count; i++)
        n += layer_parent[i] == parent;
    layers = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/Object"), NULL);
    for (i = 0, n = 0; i < layer_count; i++)
        if (layer_parent[i] == parent)
            (*env)->SetObjectArrayElement(env, layers, n++, (*env)->NewObject(env, layer_class, init,
                (*env)->NewStringUTF(env, layer_name(i)), (jboolean) layer_visible[i], layer_array(env, i)));
    return layers;
}

JNIEXPORT jobjectArray JNICALL FN(GetLayers)(JNIEnv *env, jclass cls)
{
    log_call("GetLayers -> %d", layer_count);
    return layer_array(env, -1);
}

JNIEXPORT void JNICALL FN(UpdateLayer)(JNIEnv *env, jclass cls, jobject layer)
{
    jclass layer_class = (*env)->GetObjectClass(env, layer);
    jstring name = (jstring) (*env)->CallObjectMethod(env, layer,
        (*env)->GetMethodID(env, layer_class, "getName", "()Ljava/lang/String;"));
    jboolean visible = (*env)->CallBooleanMethod(env, layer,
        (*env)->GetMethodID(env, layer_class, "isVisible", "()Z"));
    char name_chars[PATH_LEN];
    int i;
    copy_string(env, name, name_chars);
    for (i = 0; i < layer_count; i++)
        if (strcmp(layer_name(i), name_chars) == 0)
            layer_visible[i] = visible;
    log_call("UpdateLayer %s %d", name_chars, visible);
}

JNIEXPORT jobjectArray JNICALL FN(GetUserViewNames)(JNIEnv *env, jclass cls)
{
    jobjectArray names = (*env)->NewObjectArray(env, view_count, (*env)->FindClass(env, "java/lang/String"), NULL);
    int i;
    for (i = 0; i < view_count; i++)
        (*env)->SetObjectArrayElement(env, names, i, (*env)->NewStringUTF(env, view_names[i]));
    log_call("GetUserViewNames -> %d", view_count);
    return names;
}

JNIEXPORT void JNICALL FN(SetUserView)(JNIEnv *env, jclass cls, jstring name)
{
    char view_name[PATH_LEN];
    copy_string(env, name, view_name);
    log_call("SetUserView %s", view_name);
}

/* {width, height, pixels...} of a small solid grey image; NULL for a model that SetModel refuses. */
JNIEXPORT jintArray JNICALL FN(PreviewImage)(JNIEnv *env, jclass cls, jstring model)
{
    enum { W = 4, H = 3 };
    jint data[2 + W * H];
    jintArray result;
    char path[PATH_LEN];
    FILE *in;
    int i, code;
    copy_string(env, model, path);
    in = fopen(path, "rb");
    code = check_model(in, path);
    if (in != NULL)
        fclose(in);
    log_call("PreviewImage %s -> %d", path, code);
    if (code != 1)
        return NULL;
    data[0] = W;
    data[1] = H;
    for (i = 0; i < W * H; i++)
        data[2 + i] = (jint) 0xFF808080u;
    result = (*env)->NewIntArray(env, 2 + W * H);
    (*env)->SetIntArrayRegion(env, result, 0, 2 + W * H, data);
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
