/*
 * ul_stub.h - internal header of a PLAIN STAND-IN for the native SDK (not the real SDK).
 *
 * The stand-in lets the project's own Kotlin code run: it keeps real state (strings, bitmaps,
 * sessions, views with a real JavaScriptCore context each, history, surfaces, GPU resources) but
 * it does not parse or draw HTML. This header is shared by the four libraries built from this
 * directory:
 *   libUltralightCore.so  core.c      version, strings, bitmaps + PNG, buffers, font files, image
 *                                     sources, geometry, platform tables, the log sink
 *   libWebCore.so         webcore.c   one JavaScriptCore global context per view (console, window,
 *                                     window.open), script evaluation, the HTML text scans; links
 *                                     Debian's libjavascriptcoregtk-4.1 so JS* resolve through it
 *   libUltralight.so      renderer.c  config, renderer, sessions, events, surfaces, painting
 *                         view.c      view config, views, loading, history, scripts, input
 *   libAppCore.so         appcore.c   ulEnablePlatformFontLoader/FileSystem, ulEnableDefaultLogger,
 *                                     headless App/Window/Overlay/Monitor/Settings
 * It declares the C types that cross the FFM boundary (laid out like internal/Layouts.kt), the
 * stand-in's own objects, and the internal ulx_* API (see "Internal API" below) that the AppCore
 * App/Window/Overlay part builds on.
 */
#ifndef UL_STUB_H
#define UL_STUB_H

#include <pthread.h>
#include <stdbool.h>
#include <stddef.h>
#include <stdint.h>
#include <stdlib.h>

#include <JavaScriptCore/JavaScript.h>

#define UL_API  __attribute__((visibility("default")))  /* the ul* functions Kotlin binds */
#define ULX_API __attribute__((visibility("default")))  /* internal, shared between the four libs */

/* ---- opaque handles -------------------------------------------------------------------------- */
typedef struct ul_string *ULString;
typedef struct ul_config *ULConfig;
typedef struct ul_view_config *ULViewConfig;
typedef struct ul_renderer *ULRenderer;
typedef struct ul_session *ULSession;
typedef struct ul_view *ULView;
typedef struct ul_bitmap *ULBitmap;
typedef struct ul_buffer *ULBuffer;
typedef struct ul_font_file *ULFontFile;
typedef struct ul_image_source *ULImageSource;
typedef struct ul_surface *ULSurface;
typedef struct ul_key_event *ULKeyEvent;
typedef struct ul_mouse_event *ULMouseEvent;
typedef struct ul_scroll_event *ULScrollEvent;
typedef struct ul_gamepad_event *ULGamepadEvent;
typedef struct ul_gamepad_axis_event *ULGamepadAxisEvent;
typedef struct ul_gamepad_button_event *ULGamepadButtonEvent;

/* ---- enum values crossing the boundary (gaps/native.md 2.7) --------------------------------- */
enum { UL_BITMAP_A8 = 0, UL_BITMAP_BGRA8 = 1 };
enum { UL_LOG_ERROR = 0, UL_LOG_WARNING = 1, UL_LOG_INFO = 2 };
enum { UL_MSG_LOG = 0, UL_MSG_WARNING = 1, UL_MSG_ERROR = 2, UL_MSG_DEBUG = 3, UL_MSG_INFO = 4 };
enum { UL_SOURCE_JS = 1, UL_SOURCE_CONSOLE_API = 3 };
enum { UL_KEY_DOWN = 0, UL_KEY_UP = 1, UL_KEY_RAW_DOWN = 2, UL_KEY_CHAR = 3 };
enum { UL_MOD_ALT = 1, UL_MOD_CTRL = 2, UL_MOD_META = 4, UL_MOD_SHIFT = 8 };
enum { UL_MOUSE_MOVED = 0, UL_MOUSE_DOWN = 1, UL_MOUSE_UP = 2 };
enum { UL_SCROLL_BY_PIXEL = 0, UL_SCROLL_BY_PAGE = 1 };
enum { UL_GAMEPAD_CONNECTED = 0, UL_GAMEPAD_DISCONNECTED = 1 };
enum { UL_CURSOR_POINTER = 0 };
enum { UL_COMMAND_CLEAR = 0, UL_COMMAND_DRAW = 1 };
enum { UL_SHADER_FILL = 0, UL_SHADER_FILL_PATH = 1 };
enum { UL_VERTEX_2F_4UB_2F = 0, UL_VERTEX_2F_4UB_2F_2F_28F = 1 };

/* ---- structs passed by value (same layout as internal/Layouts.kt) --------------------------- */
typedef struct { float left, top, right, bottom; } ULRect;
typedef struct { int left, top, right, bottom; } ULIntRect;
typedef struct { float data[16]; } ULMatrix4x4; /* column-major */
typedef struct { float value[4]; } ULvec4;

typedef struct {
  bool is_empty;
  uint32_t width, height, texture_id, texture_width, texture_height;
  int32_t texture_format;
  ULRect uv_coords;
  uint32_t render_buffer_id;
} ULRenderTarget;

typedef struct {
  uint32_t texture_id, width, height;
  bool has_stencil_buffer, has_depth_buffer;
} ULRenderBuffer;

typedef struct { uint32_t format; uint32_t size; const uint8_t *data; } ULVertexBuffer;
typedef struct { uint32_t size; const uint8_t *data; } ULIndexBuffer;

typedef struct {
  uint32_t viewport_width, viewport_height;
  ULMatrix4x4 transform;
  bool enable_texturing, enable_blend;
  uint8_t shader_type;
  uint32_t render_buffer_id, texture_1_id, texture_2_id, texture_3_id;
  float uniform_scalar[8];
  ULvec4 uniform_vector[8];
  uint8_t clip_size;
  ULMatrix4x4 clip[8];
  bool enable_scissor;
  ULIntRect scissor_rect;
} ULGPUState;

typedef struct {
  uint8_t command_type;
  ULGPUState gpu_state;
  uint32_t geometry_id, indices_count, indices_offset;
} ULCommand;

typedef struct { uint32_t size; ULCommand *commands; } ULCommandList;

/* One vertex of format 2F_4UB_2F_2F_28F (stride 140). */
typedef struct {
  float pos[2];
  uint8_t color[4];
  float tex[2];
  float obj[2];
  float data[28];
} ULVertex140;

_Static_assert(sizeof(ULRenderTarget) == 48, "ULRenderTarget");
_Static_assert(offsetof(ULRenderTarget, uv_coords) == 28, "ULRenderTarget.uv_coords");
_Static_assert(sizeof(ULRenderBuffer) == 16, "ULRenderBuffer");
_Static_assert(sizeof(ULVertexBuffer) == 16 && sizeof(ULIndexBuffer) == 16, "geometry buffers");
_Static_assert(offsetof(ULGPUState, render_buffer_id) == 76, "ULGPUState.render_buffer_id");
_Static_assert(offsetof(ULGPUState, uniform_scalar) == 92, "ULGPUState.uniform_scalar");
_Static_assert(offsetof(ULGPUState, uniform_vector) == 124, "ULGPUState.uniform_vector");
_Static_assert(offsetof(ULGPUState, clip_size) == 252, "ULGPUState.clip_size");
_Static_assert(offsetof(ULGPUState, clip) == 256, "ULGPUState.clip");
_Static_assert(offsetof(ULGPUState, enable_scissor) == 768, "ULGPUState.enable_scissor");
_Static_assert(sizeof(ULGPUState) == 788, "ULGPUState");
_Static_assert(offsetof(ULCommand, geometry_id) == 792 && sizeof(ULCommand) == 804, "ULCommand");
_Static_assert(sizeof(ULCommandList) == 16, "ULCommandList");
_Static_assert(sizeof(ULVertex140) == 140, "vertex format 2F_4UB_2F_2F_28F");

/* ---- platform tables (copied by value in ulPlatformSet*) ------------------------------------ */
typedef struct { void (*log_message)(int level, ULString message); } ULLogger;
typedef struct {
  bool (*file_exists)(ULString path);
  ULString (*get_file_mime_type)(ULString path);
  ULString (*get_file_charset)(ULString path);
  ULBuffer (*open_file)(ULString path);
} ULFileSystem;
typedef struct {
  ULString (*get_fallback_font)(void);
  ULString (*get_fallback_font_for_characters)(ULString characters, int weight, bool italic);
  ULFontFile (*load)(ULString family, int weight, bool italic);
} ULFontLoader;
typedef struct {
  void (*clear)(void);
  void (*read_plain_text)(ULString result);
  void (*write_plain_text)(ULString text);
} ULClipboard;
typedef struct {
  void *(*create)(uint32_t width, uint32_t height);
  void (*destroy)(void *user_data);
  uint32_t (*get_width)(void *user_data);
  uint32_t (*get_height)(void *user_data);
  uint32_t (*get_row_bytes)(void *user_data);
  size_t (*get_size)(void *user_data);
  void *(*lock_pixels)(void *user_data);
  void (*unlock_pixels)(void *user_data);
  void (*resize)(void *user_data, uint32_t width, uint32_t height);
} ULSurfaceDefinition;
typedef struct {
  void (*begin_synchronize)(void);
  void (*end_synchronize)(void);
  uint32_t (*next_texture_id)(void);
  void (*create_texture)(uint32_t texture_id, ULBitmap bitmap);
  void (*update_texture)(uint32_t texture_id, ULBitmap bitmap);
  void (*destroy_texture)(uint32_t texture_id);
  uint32_t (*next_render_buffer_id)(void);
  void (*create_render_buffer)(uint32_t render_buffer_id, ULRenderBuffer buffer);
  void (*destroy_render_buffer)(uint32_t render_buffer_id);
  uint32_t (*next_geometry_id)(void);
  void (*create_geometry)(uint32_t geometry_id, ULVertexBuffer vertices, ULIndexBuffer indices);
  void (*update_geometry)(uint32_t geometry_id, ULVertexBuffer vertices, ULIndexBuffer indices);
  void (*destroy_geometry)(uint32_t geometry_id);
  void (*update_command_list)(ULCommandList list);
} ULGPUDriver;

typedef void (*ULDestroyBufferCallback)(void *user_data, void *data);

/* ---- view callbacks (gaps/native.md 2.5) ----------------------------------------------------- */
typedef void (*ULChangeTitleCallback)(void *ud, ULView caller, ULString title);
typedef void (*ULChangeURLCallback)(void *ud, ULView caller, ULString url);
typedef void (*ULChangeTooltipCallback)(void *ud, ULView caller, ULString tooltip);
typedef void (*ULChangeCursorCallback)(void *ud, ULView caller, int cursor);
typedef void (*ULAddConsoleMessageCallback)(void *ud, ULView caller, int source, int level,
                                            ULString message, uint32_t line, uint32_t column,
                                            ULString source_id);
typedef ULView (*ULCreateChildViewCallback)(void *ud, ULView caller, ULString opener_url,
                                            ULString target_url, bool is_popup,
                                            ULIntRect popup_rect);
typedef ULView (*ULCreateInspectorViewCallback)(void *ud, ULView caller, bool is_local,
                                                ULString inspected_url);
typedef void (*ULFrameCallback)(void *ud, ULView caller, unsigned long long frame_id,
                                bool is_main_frame, ULString url);
typedef void (*ULFailLoadingCallback)(void *ud, ULView caller, unsigned long long frame_id,
                                      bool is_main_frame, ULString url, ULString description,
                                      ULString error_domain, int error_code);
typedef void (*ULUpdateHistoryCallback)(void *ud, ULView caller);

/* ---- objects ---------------------------------------------------------------------------------- */
struct ul_string { char *data; size_t len; }; /* UTF-8, always NUL-terminated, len in bytes */

struct ul_config {
  ULString cache_path, resource_path_prefix, user_stylesheet;
  int face_winding, font_hinting;
  double font_gamma, animation_timer_delay, scroll_timer_delay, recycle_delay, max_update_time;
  bool force_repaint;
  uint32_t memory_cache_size, page_cache_size, override_ram_size, min_large_heap_size,
      min_small_heap_size, num_renderer_threads, bitmap_alignment;
};

struct ul_view_config {
  uint32_t display_id;
  bool is_accelerated, is_transparent, initial_focus, enable_images, enable_javascript;
  double initial_device_scale;
  ULString font_family_standard, font_family_fixed, font_family_serif, font_family_sans_serif,
      user_agent;
};

struct ul_session {
  ULRenderer renderer; /* NULL once the renderer is gone */
  bool is_persistent, is_default;
  uint64_t id;
  ULString name, disk_path;
};

typedef struct { uint32_t index, axis_count, button_count; ULString id; } ULXGamepad;

struct ul_renderer {
  struct ul_config config;  /* copied from the ULConfig */
  ULSession default_session;
  JSContextGroupRef js_group; /* the views' contexts share one VM */
  ULView *views;            /* live views, in creation order */
  size_t view_count, view_cap;
  ULXGamepad *gamepads;
  size_t gamepad_count;
};

struct ul_surface {
  bool is_user;               /* true: platform surface factory; false: built-in bitmap surface */
  ULSurfaceDefinition def;    /* the factory's callbacks, copied when the surface was made */
  void *user_data;            /* the factory's token */
  ULBitmap bitmap;            /* built-in: BGRA8 pixels */
  uint32_t alignment;         /* built-in: row alignment in bytes (multiple of 4, or 0) */
  ULIntRect dirty;
};

typedef struct { char *url; char *html; size_t html_len; bool has_html; } ULXPage;

struct ul_view {
  int refs;                   /* ulx_view_retain/release; freed at 0 */
  bool dead;                  /* ulDestroyView ran: no more callbacks */
  ULRenderer renderer;        /* NULL once the renderer is gone */
  uint64_t id;                /* also the main frame id */
  struct ul_view_config config;
  uint64_t session_id;
  uint32_t width, height, display_id;
  double device_scale;
  bool has_focus, needs_paint, painted_once, hovering;
  ULString url, title, eval_result, eval_exception;
  /* JavaScript */
  JSGlobalContextRef js;
  pthread_mutex_t js_lock;    /* recursive: may be locked again from inside a callback */
  int js_depth;
  /* loading and history */
  ULXPage *pending;           /* load requested, done on the next ulUpdate */
  int pending_history_index;  /* -1: a new entry */
  bool loading_now;
  ULXPage *history;
  int history_count, history_index;
  /* painting */
  ULSurface surface;          /* CPU views */
  uint32_t gpu_texture, gpu_render_buffer, gpu_geometry, gpu_width, gpu_height; /* GPU views */
  bool gpu_warned;
  /* input */
  char *typed;
  size_t typed_len;
  /* callbacks */
  struct { ULChangeTitleCallback fn; void *ud; } on_title;
  struct { ULChangeURLCallback fn; void *ud; } on_url;
  struct { ULChangeTooltipCallback fn; void *ud; } on_tooltip;
  struct { ULChangeCursorCallback fn; void *ud; } on_cursor;
  struct { ULAddConsoleMessageCallback fn; void *ud; } on_console;
  struct { ULCreateChildViewCallback fn; void *ud; } on_child;
  struct { ULCreateInspectorViewCallback fn; void *ud; } on_inspector;
  struct { ULFrameCallback fn; void *ud; } on_begin, on_finish, on_window_ready, on_dom_ready;
  struct { ULFailLoadingCallback fn; void *ud; } on_fail;
  struct { ULUpdateHistoryCallback fn; void *ud; } on_history;
};

struct ul_key_event {
  int type;
  uint32_t modifiers;
  int virtual_key_code, native_key_code;
  ULString text, unmodified_text;
  bool is_keypad, is_auto_repeat, is_system_key;
};
struct ul_mouse_event { int type, x, y, button; };
struct ul_scroll_event { int type, delta_x, delta_y; };
struct ul_gamepad_event { uint32_t index; int type; };
struct ul_gamepad_axis_event { uint32_t index, axis_index; double value; };
struct ul_gamepad_button_event { uint32_t index, button_index; double value; };

/* ---- public functions used across the libraries --------------------------------------------- */
UL_API ULString ulCreateStringUTF8(const char *str, size_t len);
UL_API void ulDestroyString(ULString str);
UL_API char *ulStringGetData(ULString str);
UL_API size_t ulStringGetLength(ULString str);
UL_API ULBitmap ulCreateBitmap(uint32_t width, uint32_t height, int format);
UL_API void ulDestroyBitmap(ULBitmap bitmap);
UL_API uint32_t ulBitmapGetWidth(ULBitmap bitmap);
UL_API uint32_t ulBitmapGetHeight(ULBitmap bitmap);
UL_API uint32_t ulBitmapGetRowBytes(ULBitmap bitmap);
UL_API size_t ulBitmapGetSize(ULBitmap bitmap);
UL_API void *ulBitmapLockPixels(ULBitmap bitmap);
UL_API void ulBitmapUnlockPixels(ULBitmap bitmap);
UL_API ULBuffer ulCreateBuffer(void *data, size_t size, void *user_data,
                               ULDestroyBufferCallback destroy_callback);
UL_API void ulDestroyBuffer(ULBuffer buffer);
UL_API void *ulBufferGetData(ULBuffer buffer);
UL_API size_t ulBufferGetSize(ULBuffer buffer);
UL_API ULFontFile ulFontFileCreateFromFilePath(ULString file_path);
UL_API void ulDestroyFontFile(ULFontFile font_file);
UL_API ULRenderer ulCreateRenderer(ULConfig config); /* config NULL: defaults */
UL_API void ulDestroyRenderer(ULRenderer renderer);
UL_API void ulUpdate(ULRenderer renderer);
UL_API void ulRender(ULRenderer renderer);
UL_API ULView ulCreateView(ULRenderer renderer, uint32_t width, uint32_t height,
                           ULViewConfig view_config, ULSession session);
UL_API void ulDestroyView(ULView view);
UL_API void ulViewLoadURL(ULView view, ULString url);
UL_API uint32_t ulViewGetWidth(ULView view);
UL_API uint32_t ulViewGetHeight(ULView view);
UL_API void ulViewResize(ULView view, uint32_t width, uint32_t height);
UL_API bool ulViewHasFocus(ULView view);
UL_API void ulViewFocus(ULView view);
UL_API void ulViewUnfocus(ULView view);
UL_API uint32_t ulSurfaceGetWidth(ULSurface surface);
UL_API uint32_t ulSurfaceGetHeight(ULSurface surface);
UL_API uint32_t ulSurfaceGetRowBytes(ULSurface surface);
UL_API size_t ulSurfaceGetSize(ULSurface surface);
UL_API void *ulSurfaceLockPixels(ULSurface surface);
UL_API void ulSurfaceUnlockPixels(ULSurface surface);
UL_API void ulSurfaceResize(ULSurface surface, uint32_t width, uint32_t height);
UL_API void ulSurfaceSetDirtyBounds(ULSurface surface, ULIntRect bounds);

/* =============================================================================================
 * Internal API (ulx_*), exported for use between the four libraries. The AppCore
 * App/Window/Overlay part uses it as follows:
 *   - renderer from a config: ulCreateRenderer(config) (NULL config = the defaults of
 *     ulCreateConfig);
 *   - views: ulx_view_create() (view for an overlay), ulx_renderer_views() (snapshot of live
 *     views, retained: release each with ulx_view_release), ulUpdate/ulRender drive them;
 *   - logging: ulx_log(); platform roles: ulx_set_builtin_*() / ulx_get_*().
 * ============================================================================================= */

/* core.c: memory, strings */
ULX_API void *ulx_alloc(size_t size);              /* zeroed; aborts when out of memory */
ULX_API char *ulx_strndup(const char *s, size_t n);
ULX_API ULString ulx_string(const char *s);        /* NUL-terminated UTF-8 (NULL: "") */
ULX_API void ulx_string_set(ULString *slot, const char *s); /* replace (creates when *slot NULL) */
ULX_API const char *ulx_cstr(ULString s);          /* never NULL */

/* core.c: logging. Lines go to the platform logger if one is set, else to the built-in one of
 * ulEnableDefaultLogger, else nowhere. */
ULX_API void ulx_log(int level, const char *fmt, ...) __attribute__((format(printf, 2, 3)));

/* core.c: platform roles. ulPlatformSet* installs the host's tables; the built-in ones (AppCore)
 * are used only while the host has not installed its own. ulx_get_* copy the table in effect
 * into *out and return false when there is none. */
ULX_API void ulx_set_builtin_logger(const ULLogger *logger);
ULX_API void ulx_set_builtin_file_system(const ULFileSystem *fs);
ULX_API void ulx_set_builtin_font_loader(const ULFontLoader *loader);
ULX_API bool ulx_get_logger(ULLogger *out);
ULX_API bool ulx_get_file_system(ULFileSystem *out);
ULX_API bool ulx_get_font_loader(ULFontLoader *out);
ULX_API bool ulx_get_clipboard(ULClipboard *out);
ULX_API bool ulx_get_surface_definition(ULSurfaceDefinition *out);
ULX_API bool ulx_get_gpu_driver(ULGPUDriver *out);

/* core.c: bitmaps */
ULX_API ULBitmap ulx_bitmap_new(uint32_t width, uint32_t height, int format, uint32_t row_bytes);
ULX_API ULBitmap ulx_bitmap_new_sized_empty(uint32_t width, uint32_t height, int format);
ULX_API int ulx_live_bitmaps(void);

/* webcore.c: JavaScript. host->console gets (owner, level, text) for console.* calls;
 * host->open gets window.open(url, target, features) and returns true when a view came back. */
typedef struct {
  void (*console)(void *owner, int level, const char *message);
  bool (*open)(void *owner, const char *url, bool is_popup, ULIntRect popup_rect);
} ULXJSHost;
ULX_API JSContextGroupRef ulx_js_group_create(void);
ULX_API void ulx_js_group_release(JSContextGroupRef group);
ULX_API JSGlobalContextRef ulx_js_context_create(JSContextGroupRef group, const ULXJSHost *host,
                                                 void *owner);
ULX_API void ulx_js_context_destroy(JSGlobalContextRef ctx);
/* Evaluates; returns true on success with *text = result as text, false with *text = the
 * exception's text and the line and column where it was thrown. *text is malloc'ed. */
ULX_API bool ulx_js_evaluate(JSGlobalContextRef ctx, const char *src, size_t len,
                             const char *source_url, int first_line, char **text,
                             unsigned *line, unsigned *column);
ULX_API void ulx_js_collect(JSGlobalContextRef ctx);
/* HTML text scans: next inline <script> (no src) from *pos; <title> text (malloc'ed or NULL). */
ULX_API bool ulx_html_next_script(const char *html, size_t len, size_t *pos, size_t *start,
                                  size_t *end, int *line);
ULX_API char *ulx_html_title(const char *html, size_t len);

/* renderer.c / view.c: renderers and views */
ULX_API size_t ulx_renderer_views(ULRenderer renderer, ULView **out); /* retained snapshot */
ULX_API ULView ulx_view_create(ULRenderer renderer, uint32_t width, uint32_t height,
                               bool accelerated, bool transparent);
ULX_API void ulx_view_retain(ULView view);
ULX_API void ulx_view_release(ULView view);
ULX_API void ulx_view_run_pending_load(ULView view); /* what ulUpdate does for one view */
ULX_API void ulx_view_paint(ULView view);            /* what ulRender does for one view */
ULX_API void ulx_view_release_paint_resources(ULView view); /* GPU target/geometry, surface */
ULX_API void ulx_renderer_remove_view(ULRenderer renderer, ULView view);
ULX_API ULSurface ulx_surface_create(uint32_t width, uint32_t height, uint32_t alignment);
ULX_API void ulx_surface_destroy(ULSurface surface);
ULX_API void ulx_view_config_defaults(struct ul_view_config *config);
ULX_API void ulx_view_config_copy(struct ul_view_config *dst, const struct ul_view_config *src);
ULX_API void ulx_view_config_free(struct ul_view_config *config);

#endif
