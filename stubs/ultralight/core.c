/*
 * core.c - libUltralightCore.so of a PLAIN STAND-IN for the native SDK (not the real
 * SDK; it draws no HTML). It holds the building blocks every other part uses, with real storage:
 * version queries (1.4.0), UTF-8 strings, bitmaps with real pixel memory (A8, BGRA8; copy and
 * no-copy; PNG writing through Debian's libpng), buffers (copy or wrap; the destroy callback runs
 * exactly once), font files (path or copied bytes), image sources and the provider that keeps
 * them by id, ulApplyProjection, the platform tables installed by ulPlatformSet*
 * (plus AppCore's built-in fallbacks) and the log sink ulx_log.
 */
#include "ul_stub.h"

#include <png.h>
#include <stdarg.h>
#include <stdatomic.h>
#include <stdio.h>
#include <string.h>

/* ---- memory and strings ----------------------------------------------------------------------- */

ULX_API void *ulx_alloc(size_t size) {
  void *p = calloc(1, size ? size : 1);
  if (!p) abort();
  return p;
}

ULX_API char *ulx_strndup(const char *s, size_t n) {
  char *p = ulx_alloc(n + 1);
  if (s && n) memcpy(p, s, n);
  return p;
}

static ULString string_new(const char *s, size_t n) {
  ULString str = ulx_alloc(sizeof *str);
  str->data = ulx_strndup(s, s ? n : 0);
  str->len = s ? n : 0;
  return str;
}

ULX_API ULString ulx_string(const char *s) { return string_new(s, s ? strlen(s) : 0); }

ULX_API const char *ulx_cstr(ULString s) { return s && s->data ? s->data : ""; }

ULX_API void ulx_string_set(ULString *slot, const char *s) {
  if (!*slot) { *slot = ulx_string(s); return; }
  size_t n = s ? strlen(s) : 0;
  char *data = ulx_strndup(s, n); /* s may point into the old data */
  free((*slot)->data);
  (*slot)->data = data;
  (*slot)->len = n;
}

UL_API ULString ulCreateStringUTF8(const char *str, size_t len) { return string_new(str, len); }

UL_API void ulDestroyString(ULString str) {
  if (!str) return;
  free(str->data);
  free(str);
}

UL_API char *ulStringGetData(ULString str) { return (char *)ulx_cstr(str); }
UL_API size_t ulStringGetLength(ULString str) { return str ? str->len : 0; }

UL_API void ulStringAssignCString(ULString str, const char *c_str) {
  if (str) ulx_string_set(&str, c_str);
}

/* ---- version ---------------------------------------------------------------------------------- */

UL_API const char *ulVersionString(void) { return "1.4.0"; }
UL_API int ulVersionMajor(void) { return 1; }
UL_API int ulVersionMinor(void) { return 4; }
UL_API int ulVersionPatch(void) { return 0; }

/* ---- platform tables and logging ------------------------------------------------------------- */

static pthread_mutex_t platform_lock = PTHREAD_MUTEX_INITIALIZER;
static struct {
  ULLogger logger, builtin_logger;
  ULFileSystem fs, builtin_fs;
  ULFontLoader fonts, builtin_fonts;
  ULClipboard clipboard;
  ULSurfaceDefinition surface;
  ULGPUDriver gpu;
  bool has_logger, has_builtin_logger, has_fs, has_builtin_fs, has_fonts, has_builtin_fonts,
      has_clipboard, has_surface, has_gpu;
} platform;

/* A table counts as installed only when every slot is filled. */
static bool all_set(const void *table, size_t size) {
  void *slots[16] = {0};
  memcpy(slots, table, size);
  for (size_t i = 0; i < size / sizeof(void *); i++)
    if (!slots[i]) return false;
  return true;
}

#define SET_TABLE(field, flag, value)                                 \
  do {                                                                \
    pthread_mutex_lock(&platform_lock);                               \
    platform.field = (value);                                         \
    platform.flag = all_set(&platform.field, sizeof platform.field); \
    pthread_mutex_unlock(&platform_lock);                             \
  } while (0)

UL_API void ulPlatformSetLogger(ULLogger logger) { SET_TABLE(logger, has_logger, logger); }
UL_API void ulPlatformSetFileSystem(ULFileSystem fs) { SET_TABLE(fs, has_fs, fs); }
UL_API void ulPlatformSetFontLoader(ULFontLoader fl) { SET_TABLE(fonts, has_fonts, fl); }
UL_API void ulPlatformSetClipboard(ULClipboard cb) { SET_TABLE(clipboard, has_clipboard, cb); }
UL_API void ulPlatformSetSurfaceDefinition(ULSurfaceDefinition def) {
  SET_TABLE(surface, has_surface, def);
}
UL_API void ulPlatformSetGPUDriver(ULGPUDriver driver) { SET_TABLE(gpu, has_gpu, driver); }

ULX_API void ulx_set_builtin_logger(const ULLogger *l) {
  SET_TABLE(builtin_logger, has_builtin_logger, *l);
}
ULX_API void ulx_set_builtin_file_system(const ULFileSystem *fs) {
  SET_TABLE(builtin_fs, has_builtin_fs, *fs);
}
ULX_API void ulx_set_builtin_font_loader(const ULFontLoader *fl) {
  SET_TABLE(builtin_fonts, has_builtin_fonts, *fl);
}

#define GET_TABLE(out, field, flag, builtin_field, builtin_flag)                  \
  do {                                                                            \
    pthread_mutex_lock(&platform_lock);                                           \
    bool found = platform.flag || platform.builtin_flag;                          \
    if (found) *(out) = platform.flag ? platform.field : platform.builtin_field; \
    pthread_mutex_unlock(&platform_lock);                                         \
    return found;                                                                 \
  } while (0)

ULX_API bool ulx_get_logger(ULLogger *o) {
  GET_TABLE(o, logger, has_logger, builtin_logger, has_builtin_logger);
}
ULX_API bool ulx_get_file_system(ULFileSystem *o) {
  GET_TABLE(o, fs, has_fs, builtin_fs, has_builtin_fs);
}
ULX_API bool ulx_get_font_loader(ULFontLoader *o) {
  GET_TABLE(o, fonts, has_fonts, builtin_fonts, has_builtin_fonts);
}
ULX_API bool ulx_get_clipboard(ULClipboard *o) {
  GET_TABLE(o, clipboard, has_clipboard, clipboard, has_clipboard);
}
ULX_API bool ulx_get_surface_definition(ULSurfaceDefinition *o) {
  GET_TABLE(o, surface, has_surface, surface, has_surface);
}
ULX_API bool ulx_get_gpu_driver(ULGPUDriver *o) { GET_TABLE(o, gpu, has_gpu, gpu, has_gpu); }

ULX_API void ulx_log(int level, const char *fmt, ...) {
  ULLogger logger;
  if (!ulx_get_logger(&logger)) return;
  char *text = NULL;
  va_list ap;
  va_start(ap, fmt);
  int n = vasprintf(&text, fmt, ap);
  va_end(ap);
  if (n < 0) return;
  ULString message = string_new(text, (size_t)n);
  free(text);
  logger.log_message(level, message);
  ulDestroyString(message);
}

/* ---- bitmaps ---------------------------------------------------------------------------------- */

struct ul_bitmap {
  uint32_t width, height, bpp, row_bytes;
  int format;
  size_t size;     /* row_bytes * height; 0 when there are no pixels */
  uint8_t *pixels; /* NULL: empty bitmap (it may still carry a width and height) */
  bool owns;
  int locks;
};

static atomic_int live_bitmaps;

ULX_API int ulx_live_bitmaps(void) { return atomic_load(&live_bitmaps); }

static bool valid_format(int format) { return format == UL_BITMAP_A8 || format == UL_BITMAP_BGRA8; }
static uint32_t bpp_of(int format) { return format == UL_BITMAP_A8 ? 1 : 4; }

static ULBitmap bitmap_alloc(uint32_t w, uint32_t h, int format) {
  ULBitmap b = ulx_alloc(sizeof *b);
  b->width = w;
  b->height = h;
  b->format = format;
  b->bpp = bpp_of(format);
  atomic_fetch_add(&live_bitmaps, 1);
  return b;
}

ULX_API ULBitmap ulx_bitmap_new(uint32_t w, uint32_t h, int format, uint32_t row_bytes) {
  if (!valid_format(format)) {
    ulx_log(UL_LOG_ERROR, "Bitmap: unknown format %d", format);
    return NULL;
  }
  ULBitmap b = bitmap_alloc(w, h, format);
  b->row_bytes = row_bytes >= w * b->bpp ? row_bytes : w * b->bpp;
  b->size = (size_t)b->row_bytes * h;
  b->pixels = b->size ? ulx_alloc(b->size) : NULL;
  b->owns = true;
  if (!b->pixels) b->size = 0;
  return b;
}

ULX_API ULBitmap ulx_bitmap_new_sized_empty(uint32_t w, uint32_t h, int format) {
  ULBitmap b = bitmap_alloc(w, h, valid_format(format) ? format : UL_BITMAP_BGRA8);
  b->row_bytes = w * b->bpp;
  b->owns = true;
  return b;
}

UL_API ULBitmap ulCreateEmptyBitmap(void) {
  return ulx_bitmap_new_sized_empty(0, 0, UL_BITMAP_BGRA8);
}

UL_API ULBitmap ulCreateBitmap(uint32_t width, uint32_t height, int format) {
  return ulx_bitmap_new(width, height, format, 0);
}

UL_API ULBitmap ulCreateBitmapFromPixels(uint32_t width, uint32_t height, int format,
                                         uint32_t row_bytes, const void *pixels, size_t size,
                                         bool should_copy) {
  if (!valid_format(format)) {
    ulx_log(UL_LOG_ERROR, "Bitmap: unknown format %d", format);
    return NULL;
  }
  uint32_t min_row = width * bpp_of(format);
  if (row_bytes < min_row) row_bytes = min_row;
  size_t need = (size_t)row_bytes * height;
  if (should_copy) {
    ULBitmap b = ulx_bitmap_new(width, height, format, row_bytes);
    if (b && b->pixels && pixels) memcpy(b->pixels, pixels, size < need ? size : need);
    return b;
  }
  if (need && (!pixels || size < need)) {
    ulx_log(UL_LOG_ERROR, "Bitmap: %zu bytes of pixels given, %zu needed", size, need);
    return NULL;
  }
  ULBitmap b = bitmap_alloc(width, height, format);
  b->row_bytes = row_bytes;
  b->size = need;
  b->pixels = need ? (uint8_t *)pixels : NULL;
  b->owns = false;
  return b;
}

UL_API ULBitmap ulCreateBitmapFromCopy(ULBitmap existing) {
  if (!existing) return NULL;
  if (!existing->pixels)
    return ulx_bitmap_new_sized_empty(existing->width, existing->height, existing->format);
  ULBitmap b = ulx_bitmap_new(existing->width, existing->height, existing->format,
                              existing->row_bytes);
  if (b && b->pixels) memcpy(b->pixels, existing->pixels, existing->size);
  return b;
}

UL_API void ulDestroyBitmap(ULBitmap b) {
  if (!b) return;
  if (b->owns) free(b->pixels);
  free(b);
  atomic_fetch_sub(&live_bitmaps, 1);
}

UL_API uint32_t ulBitmapGetWidth(ULBitmap b) { return b ? b->width : 0; }
UL_API uint32_t ulBitmapGetHeight(ULBitmap b) { return b ? b->height : 0; }
UL_API int ulBitmapGetFormat(ULBitmap b) { return b ? b->format : UL_BITMAP_BGRA8; }
UL_API uint32_t ulBitmapGetBpp(ULBitmap b) { return b ? b->bpp : 0; }
UL_API uint32_t ulBitmapGetRowBytes(ULBitmap b) { return b ? b->row_bytes : 0; }
UL_API size_t ulBitmapGetSize(ULBitmap b) { return b ? b->size : 0; }
UL_API bool ulBitmapOwnsPixels(ULBitmap b) { return b && b->owns; }
UL_API bool ulBitmapIsEmpty(ULBitmap b) { return !b || !b->pixels || !b->size; }
UL_API void *ulBitmapRawPixels(ULBitmap b) { return b ? b->pixels : NULL; }

UL_API void *ulBitmapLockPixels(ULBitmap b) {
  if (!b) return NULL;
  b->locks++;
  return b->pixels;
}

UL_API void ulBitmapUnlockPixels(ULBitmap b) {
  if (b && b->locks > 0) b->locks--;
}

UL_API void ulBitmapErase(ULBitmap b) {
  if (b && b->pixels) memset(b->pixels, 0, b->size);
}

UL_API void ulBitmapSwapRedBlueChannels(ULBitmap b) {
  if (!b || !b->pixels || b->bpp != 4) return;
  for (uint32_t y = 0; y < b->height; y++) {
    uint8_t *p = b->pixels + (size_t)y * b->row_bytes;
    for (uint32_t x = 0; x < b->width; x++, p += 4) {
      uint8_t t = p[0];
      p[0] = p[2];
      p[2] = t;
    }
  }
}

/* BGRA8 pixels are premultiplied; PNG wants straight alpha, so BGRA is un-premultiplied first. */
UL_API bool ulBitmapWritePNG(ULBitmap b, const char *path) {
  if (!b || !path || ulBitmapIsEmpty(b) || !b->width || !b->height) return false;
  png_image image;
  memset(&image, 0, sizeof image);
  image.version = PNG_IMAGE_VERSION;
  image.width = b->width;
  image.height = b->height;
  int ok;
  if (b->format == UL_BITMAP_A8) {
    image.format = PNG_FORMAT_GRAY;
    ok = png_image_write_to_file(&image, path, 0, b->pixels, (png_int_32)b->row_bytes, NULL);
  } else {
    size_t row = (size_t)b->width * 4;
    uint8_t *straight = ulx_alloc(row * b->height);
    for (uint32_t y = 0; y < b->height; y++) {
      const uint8_t *s = b->pixels + (size_t)y * b->row_bytes;
      uint8_t *d = straight + y * row;
      for (uint32_t x = 0; x < b->width; x++, s += 4, d += 4) {
        uint8_t a = s[3];
        for (int c = 0; c < 3; c++) {
          unsigned v = a ? (s[c] * 255u + a / 2) / a : 0;
          d[c] = (uint8_t)(v > 255 ? 255 : v);
        }
        d[3] = a;
      }
    }
    image.format = PNG_FORMAT_BGRA;
    ok = png_image_write_to_file(&image, path, 0, straight, (png_int_32)row, NULL);
    free(straight);
  }
  if (!ok) ulx_log(UL_LOG_ERROR, "ulBitmapWritePNG(%s): %s", path, image.message);
  return ok != 0;
}

/* ---- buffers ---------------------------------------------------------------------------------- */

struct ul_buffer {
  void *data;
  size_t size;
  void *user_data;
  ULDestroyBufferCallback destroy_callback;
  bool owns;
};

UL_API ULBuffer ulCreateBuffer(void *data, size_t size, void *user_data,
                               ULDestroyBufferCallback destroy_callback) {
  ULBuffer b = ulx_alloc(sizeof *b);
  b->data = data;
  b->size = size;
  b->user_data = user_data;
  b->destroy_callback = destroy_callback;
  return b;
}

UL_API ULBuffer ulCreateBufferFromCopy(const void *data, size_t size) {
  ULBuffer b = ulx_alloc(sizeof *b);
  b->data = ulx_alloc(size);
  if (data && size) memcpy(b->data, data, size);
  b->size = size;
  b->owns = true;
  return b;
}

UL_API void ulDestroyBuffer(ULBuffer b) {
  if (!b) return;
  ULDestroyBufferCallback cb = b->destroy_callback;
  b->destroy_callback = NULL;
  if (cb) cb(b->user_data, b->data);
  if (b->owns) free(b->data);
  free(b);
}

UL_API void *ulBufferGetData(ULBuffer b) { return b ? b->data : NULL; }
UL_API size_t ulBufferGetSize(ULBuffer b) { return b ? b->size : 0; }
UL_API bool ulBufferOwnsData(ULBuffer b) { return b && b->owns; }

/* ---- font files ------------------------------------------------------------------------------- */

struct ul_font_file {
  char *path;    /* from a path */
  uint8_t *data; /* from a buffer: a copy of its bytes (the buffer stays the caller's) */
  size_t size;
};

UL_API ULFontFile ulFontFileCreateFromFilePath(ULString file_path) {
  ULFontFile f = ulx_alloc(sizeof *f);
  f->path = ulx_strndup(ulx_cstr(file_path), ulStringGetLength(file_path));
  return f;
}

UL_API ULFontFile ulFontFileCreateFromBuffer(ULBuffer buffer) {
  ULFontFile f = ulx_alloc(sizeof *f);
  f->size = ulBufferGetSize(buffer);
  f->data = ulx_alloc(f->size);
  if (f->size) memcpy(f->data, ulBufferGetData(buffer), f->size);
  return f;
}

UL_API void ulDestroyFontFile(ULFontFile f) {
  if (!f) return;
  free(f->path);
  free(f->data);
  free(f);
}

/* ---- image sources and their provider ---------------------------------------------------------- */

struct ul_image_source {
  atomic_int refs; /* the caller's reference + one per provider entry */
  bool is_texture;
  uint32_t width, height, texture_id;
  ULRect uv;
  ULBitmap bitmap; /* a copy; the caller's bitmap stays the caller's */
  unsigned version; /* bumped by ulImageSourceInvalidate */
};

static void image_source_release(ULImageSource s) {
  if (s && atomic_fetch_sub(&s->refs, 1) == 1) {
    ulDestroyBitmap(s->bitmap);
    free(s);
  }
}

UL_API ULImageSource ulCreateImageSourceFromTexture(uint32_t width, uint32_t height,
                                                    uint32_t texture_id, ULRect texture_uv,
                                                    ULBitmap bitmap) {
  ULImageSource s = ulx_alloc(sizeof *s);
  atomic_init(&s->refs, 1);
  s->is_texture = true;
  s->width = width;
  s->height = height;
  s->texture_id = texture_id;
  s->uv = texture_uv;
  s->bitmap = bitmap ? ulCreateBitmapFromCopy(bitmap) : NULL;
  return s;
}

UL_API ULImageSource ulCreateImageSourceFromBitmap(ULBitmap bitmap) {
  ULImageSource s = ulx_alloc(sizeof *s);
  atomic_init(&s->refs, 1);
  s->bitmap = ulCreateBitmapFromCopy(bitmap);
  s->width = ulBitmapGetWidth(bitmap);
  s->height = ulBitmapGetHeight(bitmap);
  s->uv = (ULRect){0, 0, 1, 1};
  return s;
}

UL_API void ulDestroyImageSource(ULImageSource s) { image_source_release(s); }

UL_API void ulImageSourceInvalidate(ULImageSource s) {
  if (s) s->version++;
}

typedef struct provider_entry { char *id; ULImageSource source; struct provider_entry *next; } provider_entry;
static provider_entry *provider;
static pthread_mutex_t provider_lock = PTHREAD_MUTEX_INITIALIZER;

/* Unlinks the entry with this id; returns its source (still referenced) or NULL. */
static ULImageSource provider_take(const char *id) {
  for (provider_entry **p = &provider; *p; p = &(*p)->next) {
    if (strcmp((*p)->id, id) == 0) {
      provider_entry *e = *p;
      ULImageSource s = e->source;
      *p = e->next;
      free(e->id);
      free(e);
      return s;
    }
  }
  return NULL;
}

UL_API void ulImageSourceProviderAddImageSource(ULString id, ULImageSource source) {
  if (!source) return;
  atomic_fetch_add(&source->refs, 1);
  provider_entry *e = ulx_alloc(sizeof *e);
  e->id = ulx_strndup(ulx_cstr(id), ulStringGetLength(id));
  e->source = source;
  pthread_mutex_lock(&provider_lock);
  ULImageSource old = provider_take(e->id);
  e->next = provider;
  provider = e;
  pthread_mutex_unlock(&provider_lock);
  image_source_release(old);
}

UL_API void ulImageSourceProviderRemoveImageSource(ULString id) {
  pthread_mutex_lock(&provider_lock);
  ULImageSource old = provider_take(ulx_cstr(id));
  pthread_mutex_unlock(&provider_lock);
  image_source_release(old);
}

/* ---- geometry --------------------------------------------------------------------------------- */

/* result = ortho x transform (column-major). Without flip y goes down: -2/h and +1. */
UL_API ULMatrix4x4 ulApplyProjection(ULMatrix4x4 transform, float viewport_width,
                                     float viewport_height, bool flip_y) {
  float o[4][4] = {{2.0f / viewport_width, 0, 0, -1},
                   {0, (flip_y ? 2.0f : -2.0f) / viewport_height, 0, flip_y ? -1.0f : 1.0f},
                   {0, 0, 1, 0},
                   {0, 0, 0, 1}}; /* o[row][col] */
  ULMatrix4x4 r;
  for (int c = 0; c < 4; c++)
    for (int row = 0; row < 4; row++) {
      float sum = 0;
      for (int k = 0; k < 4; k++) sum += o[row][k] * transform.data[c * 4 + k];
      r.data[c * 4 + row] = sum;
    }
  return r;
}
