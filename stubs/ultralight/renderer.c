/*
 * renderer.c - part of libUltralight.so of a PLAIN STAND-IN for the native SDK (not the
 * real SDK; it draws no HTML). It holds the Config (values copied), the renderer (its views, the
 * default and named sessions, gamepad details, one JavaScriptCore context group), ulUpdate (runs
 * the loads the views asked for), ulRender (paints each view that needs it), the input event
 * objects, the surfaces (from the platform surface factory, else a built-in BGRA8 bitmap surface)
 * and the painting itself: a CPU view's surface is filled white (transparent for a transparent
 * view) with the whole surface as dirty bounds; an accelerated view goes through the platform GPU
 * driver: render-target texture + render buffer, one white quad, a clear and a draw command.
 */
#include "ul_stub.h"

#include <stdatomic.h>
#include <string.h>

/* ---- Config ------------------------------------------------------------------------------------ */

static void config_defaults(struct ul_config *c) {
  memset(c, 0, sizeof *c);
  c->cache_path = ulx_string("");
  c->resource_path_prefix = ulx_string("resources/");
  c->user_stylesheet = ulx_string("");
  c->face_winding = 1;  /* CCW */
  c->font_hinting = 1;  /* NORMAL */
  c->font_gamma = 1.8;
  c->animation_timer_delay = 1.0 / 60.0;
  c->scroll_timer_delay = 1.0 / 60.0;
  c->recycle_delay = 4.0;
  c->max_update_time = 1.0 / 200.0;
  c->memory_cache_size = 64u * 1024 * 1024;
  c->min_large_heap_size = 32u * 1024 * 1024;
  c->min_small_heap_size = 1024u * 1024;
  c->bitmap_alignment = 16;
}

static void config_free(struct ul_config *c) {
  ulDestroyString(c->cache_path);
  ulDestroyString(c->resource_path_prefix);
  ulDestroyString(c->user_stylesheet);
}

UL_API ULConfig ulCreateConfig(void) {
  ULConfig c = ulx_alloc(sizeof *c);
  config_defaults(c);
  return c;
}

UL_API void ulDestroyConfig(ULConfig c) {
  if (!c) return;
  config_free(c);
  free(c);
}

#define CONFIG_STRING(name, field) \
  UL_API void name(ULConfig c, ULString s) { if (c) ulx_string_set(&c->field, ulx_cstr(s)); }
#define CONFIG_VALUE(name, type, field) \
  UL_API void name(ULConfig c, type v) { if (c) c->field = v; }
CONFIG_STRING(ulConfigSetCachePath, cache_path)
CONFIG_STRING(ulConfigSetResourcePathPrefix, resource_path_prefix)
CONFIG_STRING(ulConfigSetUserStylesheet, user_stylesheet)
CONFIG_VALUE(ulConfigSetFaceWinding, int, face_winding)
CONFIG_VALUE(ulConfigSetFontHinting, int, font_hinting)
CONFIG_VALUE(ulConfigSetFontGamma, double, font_gamma)
CONFIG_VALUE(ulConfigSetForceRepaint, bool, force_repaint)
CONFIG_VALUE(ulConfigSetAnimationTimerDelay, double, animation_timer_delay)
CONFIG_VALUE(ulConfigSetScrollTimerDelay, double, scroll_timer_delay)
CONFIG_VALUE(ulConfigSetRecycleDelay, double, recycle_delay)
CONFIG_VALUE(ulConfigSetMemoryCacheSize, uint32_t, memory_cache_size)
CONFIG_VALUE(ulConfigSetPageCacheSize, uint32_t, page_cache_size)
CONFIG_VALUE(ulConfigSetOverrideRAMSize, uint32_t, override_ram_size)
CONFIG_VALUE(ulConfigSetMinLargeHeapSize, uint32_t, min_large_heap_size)
CONFIG_VALUE(ulConfigSetMinSmallHeapSize, uint32_t, min_small_heap_size)
CONFIG_VALUE(ulConfigSetNumRendererThreads, uint32_t, num_renderer_threads)
CONFIG_VALUE(ulConfigSetMaxUpdateTime, double, max_update_time)
CONFIG_VALUE(ulConfigSetBitmapAlignment, uint32_t, bitmap_alignment)

/* ---- sessions ---------------------------------------------------------------------------------- */

static atomic_uint_fast64_t next_session_id = 1;

static ULSession session_new(ULRenderer r, bool persistent, const char *name, bool is_default) {
  ULSession s = ulx_alloc(sizeof *s);
  s->renderer = r;
  s->is_persistent = persistent;
  s->is_default = is_default;
  s->id = atomic_fetch_add(&next_session_id, 1);
  s->name = ulx_string(name);
  const char *cache = ulx_cstr(r->config.cache_path);
  size_t n = strlen(cache);
  char *path = ulx_alloc(n + strlen(name) + 2);
  strcpy(path, cache);
  if (n && cache[n - 1] != '/') strcat(path, "/");
  strcat(path, name);
  s->disk_path = ulx_string(path);
  free(path);
  return s;
}

static void session_free(ULSession s) {
  ulDestroyString(s->name);
  ulDestroyString(s->disk_path);
  free(s);
}

UL_API ULSession ulCreateSession(ULRenderer r, bool is_persistent, ULString name) {
  if (!r) return NULL;
  return session_new(r, is_persistent, ulx_cstr(name), false);
}

UL_API void ulDestroySession(ULSession s) {
  if (s && !s->is_default) session_free(s); /* the default session belongs to its renderer */
}

UL_API ULSession ulDefaultSession(ULRenderer r) { return r ? r->default_session : NULL; }
UL_API bool ulSessionIsPersistent(ULSession s) { return s && s->is_persistent; }
UL_API ULString ulSessionGetName(ULSession s) { return s ? s->name : NULL; }
UL_API uint64_t ulSessionGetId(ULSession s) { return s ? s->id : 0; }
UL_API ULString ulSessionGetDiskPath(ULSession s) { return s ? s->disk_path : NULL; }

/* ---- renderer --------------------------------------------------------------------------------- */

UL_API ULRenderer ulCreateRenderer(ULConfig config) {
  ULRenderer r = ulx_alloc(sizeof *r);
  config_defaults(&r->config);
  if (config) { /* copy every value; the strings get their own copies */
    struct ul_config copy = *config;
    copy.cache_path = ulx_string(ulx_cstr(config->cache_path));
    copy.resource_path_prefix = ulx_string(ulx_cstr(config->resource_path_prefix));
    copy.user_stylesheet = ulx_string(ulx_cstr(config->user_stylesheet));
    config_free(&r->config);
    r->config = copy;
  }
  r->js_group = ulx_js_group_create();
  r->default_session = session_new(r, true, "default", true);
  ulx_log(UL_LOG_INFO, "Renderer created (plain stand-in, API 1.4.0)");
  return r;
}

UL_API void ulDestroyRenderer(ULRenderer r) {
  if (!r) return;
  for (size_t i = 0; i < r->view_count; i++) r->views[i]->renderer = NULL; /* views outlive it */
  free(r->views);
  for (size_t i = 0; i < r->gamepad_count; i++) ulDestroyString(r->gamepads[i].id);
  free(r->gamepads);
  session_free(r->default_session);
  ulx_js_group_release(r->js_group);
  config_free(&r->config);
  free(r);
}

ULX_API size_t ulx_renderer_views(ULRenderer r, ULView **out) {
  *out = NULL;
  if (!r || !r->view_count) return 0;
  *out = ulx_alloc(r->view_count * sizeof(ULView));
  for (size_t i = 0; i < r->view_count; i++) {
    (*out)[i] = r->views[i];
    ulx_view_retain(r->views[i]);
  }
  return r->view_count;
}

ULX_API void ulx_renderer_remove_view(ULRenderer r, ULView v) {
  if (!r) return;
  for (size_t i = 0; i < r->view_count; i++)
    if (r->views[i] == v) {
      memmove(r->views + i, r->views + i + 1, (r->view_count - i - 1) * sizeof(ULView));
      r->view_count--;
      return;
    }
}

UL_API void ulUpdate(ULRenderer r) {
  ULView *views;
  size_t n = ulx_renderer_views(r, &views);
  for (size_t i = 0; i < n; i++) {
    ulx_view_run_pending_load(views[i]);
    ulx_view_release(views[i]);
  }
  free(views);
}

UL_API void ulRender(ULRenderer r) {
  ULView *views;
  size_t n = ulx_renderer_views(r, &views);
  for (size_t i = 0; i < n; i++) {
    if (!views[i]->dead && views[i]->needs_paint) ulx_view_paint(views[i]);
    ulx_view_release(views[i]);
  }
  free(views);
}

/* Nothing animates here; with Config.ForceRepaint the views on that display repaint. */
UL_API void ulRefreshDisplay(ULRenderer r, uint32_t display_id) {
  if (!r || !r->config.force_repaint) return;
  for (size_t i = 0; i < r->view_count; i++)
    if (r->views[i]->display_id == display_id) r->views[i]->needs_paint = true;
}

UL_API void ulPurgeMemory(ULRenderer r) {
  if (!r) return;
  for (size_t i = 0; i < r->view_count; i++) ulx_js_collect(r->views[i]->js);
}

UL_API void ulLogMemoryUsage(ULRenderer r) {
  if (!r) return;
  ulx_log(UL_LOG_INFO, "Memory usage: %zu live views, %d live bitmaps", r->view_count,
          ulx_live_bitmaps());
}

UL_API bool ulStartRemoteInspectorServer(ULRenderer r, const char *address, uint16_t port) {
  (void)r;
  ulx_log(UL_LOG_WARNING, "No remote inspector server in this stand-in (%s:%u)",
          address ? address : "", (unsigned)port);
  return false;
}

/* ---- gamepads --------------------------------------------------------------------------------- */

static ULXGamepad *gamepad(ULRenderer r, uint32_t index) {
  for (size_t i = 0; r && i < r->gamepad_count; i++)
    if (r->gamepads[i].index == index) return &r->gamepads[i];
  return NULL;
}

UL_API void ulSetGamepadDetails(ULRenderer r, uint32_t index, ULString id, uint32_t axis_count,
                                uint32_t button_count) {
  if (!r) return;
  ULXGamepad *g = gamepad(r, index);
  if (!g) {
    ULXGamepad *grown = ulx_alloc((r->gamepad_count + 1) * sizeof *grown);
    if (r->gamepad_count) memcpy(grown, r->gamepads, r->gamepad_count * sizeof *grown);
    free(r->gamepads);
    r->gamepads = grown;
    g = &r->gamepads[r->gamepad_count++];
    g->index = index;
  }
  ulx_string_set(&g->id, ulx_cstr(id));
  g->axis_count = axis_count;
  g->button_count = button_count;
}

static const char *gamepad_id(ULRenderer r, uint32_t index) {
  ULXGamepad *g = gamepad(r, index);
  return g ? ulx_cstr(g->id) : "";
}

UL_API ULGamepadEvent ulCreateGamepadEvent(uint32_t index, int type) {
  ULGamepadEvent e = ulx_alloc(sizeof *e);
  e->index = index;
  e->type = type;
  return e;
}
UL_API void ulDestroyGamepadEvent(ULGamepadEvent e) { free(e); }

UL_API ULGamepadAxisEvent ulCreateGamepadAxisEvent(uint32_t index, uint32_t axis, double value) {
  ULGamepadAxisEvent e = ulx_alloc(sizeof *e);
  e->index = index;
  e->axis_index = axis;
  e->value = value;
  return e;
}
UL_API void ulDestroyGamepadAxisEvent(ULGamepadAxisEvent e) { free(e); }

UL_API ULGamepadButtonEvent ulCreateGamepadButtonEvent(uint32_t index, uint32_t button,
                                                       double value) {
  ULGamepadButtonEvent e = ulx_alloc(sizeof *e);
  e->index = index;
  e->button_index = button;
  e->value = value;
  return e;
}
UL_API void ulDestroyGamepadButtonEvent(ULGamepadButtonEvent e) { free(e); }

UL_API void ulFireGamepadEvent(ULRenderer r, ULGamepadEvent e) {
  if (!r || !e) return;
  ulx_log(UL_LOG_INFO, "GamepadEvent type=%s index=%u id=\"%s\"",
          e->type == UL_GAMEPAD_CONNECTED ? "CONNECTED" : "DISCONNECTED", e->index,
          gamepad_id(r, e->index));
}

UL_API void ulFireGamepadAxisEvent(ULRenderer r, ULGamepadAxisEvent e) {
  if (!r || !e) return;
  ulx_log(UL_LOG_INFO, "GamepadAxisEvent index=%u axis_index=%u value=%g", e->index,
          e->axis_index, e->value);
}

UL_API void ulFireGamepadButtonEvent(ULRenderer r, ULGamepadButtonEvent e) {
  if (!r || !e) return;
  ulx_log(UL_LOG_INFO, "GamepadButtonEvent index=%u button_index=%u value=%g", e->index,
          e->button_index, e->value);
}

/* ---- key, mouse and scroll events ------------------------------------------------------------- */

UL_API ULKeyEvent ulCreateKeyEvent(int type, unsigned modifiers, int virtual_key_code,
                                   int native_key_code, ULString text, ULString unmodified_text,
                                   bool is_keypad, bool is_auto_repeat, bool is_system_key) {
  ULKeyEvent e = ulx_alloc(sizeof *e);
  e->type = type;
  e->modifiers = modifiers;
  e->virtual_key_code = virtual_key_code;
  e->native_key_code = native_key_code;
  e->text = ulx_string(ulx_cstr(text));
  e->unmodified_text = ulx_string(ulx_cstr(unmodified_text));
  e->is_keypad = is_keypad;
  e->is_auto_repeat = is_auto_repeat;
  e->is_system_key = is_system_key;
  return e;
}

UL_API void ulDestroyKeyEvent(ULKeyEvent e) {
  if (!e) return;
  ulDestroyString(e->text);
  ulDestroyString(e->unmodified_text);
  free(e);
}

UL_API ULMouseEvent ulCreateMouseEvent(int type, int x, int y, int button) {
  ULMouseEvent e = ulx_alloc(sizeof *e);
  e->type = type;
  e->x = x;
  e->y = y;
  e->button = button;
  return e;
}
UL_API void ulDestroyMouseEvent(ULMouseEvent e) { free(e); }

UL_API ULScrollEvent ulCreateScrollEvent(int type, int delta_x, int delta_y) {
  ULScrollEvent e = ulx_alloc(sizeof *e);
  e->type = type;
  e->delta_x = delta_x;
  e->delta_y = delta_y;
  return e;
}
UL_API void ulDestroyScrollEvent(ULScrollEvent e) { free(e); }

/* ---- surfaces --------------------------------------------------------------------------------- */

static ULBitmap surface_bitmap(uint32_t w, uint32_t h, uint32_t alignment) {
  uint32_t row = w * 4;
  if (alignment && alignment % 4 == 0) row = (row + alignment - 1) / alignment * alignment;
  return ulx_bitmap_new(w, h, UL_BITMAP_BGRA8, row);
}

ULX_API ULSurface ulx_surface_create(uint32_t w, uint32_t h, uint32_t alignment) {
  ULSurface s = ulx_alloc(sizeof *s);
  s->alignment = alignment;
  if (ulx_get_surface_definition(&s->def)) {
    s->user_data = s->def.create(w, h);
    if (s->user_data) {
      s->is_user = true;
      return s;
    }
    ulx_log(UL_LOG_WARNING, "Surface factory made no %ux%u surface; using a bitmap surface", w, h);
  }
  s->bitmap = surface_bitmap(w, h, alignment);
  return s;
}

ULX_API void ulx_surface_destroy(ULSurface s) {
  if (!s) return;
  if (s->is_user) s->def.destroy(s->user_data);
  else ulDestroyBitmap(s->bitmap);
  free(s);
}

UL_API uint32_t ulSurfaceGetWidth(ULSurface s) {
  return !s ? 0 : s->is_user ? s->def.get_width(s->user_data) : ulBitmapGetWidth(s->bitmap);
}
UL_API uint32_t ulSurfaceGetHeight(ULSurface s) {
  return !s ? 0 : s->is_user ? s->def.get_height(s->user_data) : ulBitmapGetHeight(s->bitmap);
}
UL_API uint32_t ulSurfaceGetRowBytes(ULSurface s) {
  return !s ? 0 : s->is_user ? s->def.get_row_bytes(s->user_data) : ulBitmapGetRowBytes(s->bitmap);
}
UL_API size_t ulSurfaceGetSize(ULSurface s) {
  return !s ? 0 : s->is_user ? s->def.get_size(s->user_data) : ulBitmapGetSize(s->bitmap);
}
UL_API void *ulSurfaceLockPixels(ULSurface s) {
  return !s ? NULL : s->is_user ? s->def.lock_pixels(s->user_data) : ulBitmapLockPixels(s->bitmap);
}
UL_API void ulSurfaceUnlockPixels(ULSurface s) {
  if (!s) return;
  if (s->is_user) s->def.unlock_pixels(s->user_data);
  else ulBitmapUnlockPixels(s->bitmap);
}

UL_API void ulSurfaceResize(ULSurface s, uint32_t w, uint32_t h) {
  if (!s) return;
  if (s->is_user) {
    s->def.resize(s->user_data, w, h);
  } else if (w != ulBitmapGetWidth(s->bitmap) || h != ulBitmapGetHeight(s->bitmap)) {
    ulDestroyBitmap(s->bitmap);
    s->bitmap = surface_bitmap(w, h, s->alignment);
  }
  s->dirty = (ULIntRect){0, 0, (int)w, (int)h};
}

UL_API void ulSurfaceSetDirtyBounds(ULSurface s, ULIntRect bounds) {
  if (s) s->dirty = bounds;
}
UL_API ULIntRect ulSurfaceGetDirtyBounds(ULSurface s) {
  return s ? s->dirty : (ULIntRect){0, 0, 0, 0};
}
UL_API void ulSurfaceClearDirtyBounds(ULSurface s) {
  if (s) s->dirty = (ULIntRect){0, 0, 0, 0};
}
UL_API void *ulSurfaceGetUserData(ULSurface s) { return s && s->is_user ? s->user_data : NULL; }
UL_API ULBitmap ulBitmapSurfaceGetBitmap(ULSurface s) { return s && !s->is_user ? s->bitmap : NULL; }

/* ---- painting --------------------------------------------------------------------------------- */

/* On a view's first paint the font loader is asked for its fallback font and to load it. */
static void first_paint_fonts(ULView v) {
  ULFontLoader fonts;
  if (!ulx_get_font_loader(&fonts)) return;
  ULString family = fonts.get_fallback_font();
  ULFontFile file = fonts.load(family, 400, false);
  ulx_log(UL_LOG_INFO, "View %llu: fallback font \"%s\" %s", (unsigned long long)v->id,
          ulx_cstr(family), file ? "loaded" : "not found");
  ulDestroyFontFile(file);
  ulDestroyString(family);
}

static void paint_cpu(ULView v) {
  ULSurface s = v->surface;
  if (!s) return;
  uint32_t w = ulSurfaceGetWidth(s), h = ulSurfaceGetHeight(s), row = ulSurfaceGetRowBytes(s);
  size_t size = ulSurfaceGetSize(s);
  uint8_t *pixels = ulSurfaceLockPixels(s);
  if (!pixels) {
    ulx_log(UL_LOG_ERROR, "View %llu: surface gave no pixels", (unsigned long long)v->id);
    return;
  }
  uint8_t value = v->config.is_transparent ? 0x00 : 0xFF; /* premultiplied white or transparent */
  uint32_t row_pixels = row / 4 < w ? row / 4 : w;
  for (uint32_t y = 0; y < h && (size_t)y * row + (size_t)row_pixels * 4 <= size; y++)
    memset(pixels + (size_t)y * row, value, (size_t)row_pixels * 4);
  ulSurfaceUnlockPixels(s);
  ulSurfaceSetDirtyBounds(s, (ULIntRect){0, 0, (int)w, (int)h});
}

static const ULMatrix4x4 identity = {{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1}};

static void paint_gpu(ULView v) {
  ULGPUDriver gpu;
  if (!ulx_get_gpu_driver(&gpu)) {
    if (!v->gpu_warned)
      ulx_log(UL_LOG_WARNING, "View %llu is accelerated but no GPU driver is set",
              (unsigned long long)v->id);
    v->gpu_warned = true;
    return;
  }
  uint32_t w = v->width, h = v->height;
  if (v->gpu_render_buffer && (v->gpu_width != w || v->gpu_height != h))
    ulx_view_release_paint_resources(v);
  gpu.begin_synchronize();
  if (!v->gpu_render_buffer) {
    uint32_t texture = gpu.next_texture_id();
    ULBitmap target = ulx_bitmap_new_sized_empty(w, h, UL_BITMAP_BGRA8); /* empty, sized */
    gpu.create_texture(texture, target);
    ulDestroyBitmap(target);
    uint32_t render_buffer = gpu.next_render_buffer_id();
    gpu.create_render_buffer(render_buffer, (ULRenderBuffer){texture, w, h, false, false});
    v->gpu_texture = texture;
    v->gpu_render_buffer = render_buffer;
    v->gpu_width = w;
    v->gpu_height = h;
  }
  ULVertex140 quad[4];
  memset(quad, 0, sizeof quad);
  uint8_t alpha = v->config.is_transparent ? 0 : 255, white = alpha;
  for (int i = 0; i < 4; i++) {
    float u = (float)(i & 1), t = (float)(i >> 1);
    quad[i].pos[0] = u * (float)w;
    quad[i].pos[1] = t * (float)h;
    quad[i].color[0] = quad[i].color[1] = quad[i].color[2] = white;
    quad[i].color[3] = alpha;
    quad[i].tex[0] = quad[i].obj[0] = u;
    quad[i].tex[1] = quad[i].obj[1] = t;
  }
  static const uint32_t indices[6] = {0, 1, 2, 2, 1, 3};
  ULVertexBuffer vb = {UL_VERTEX_2F_4UB_2F_2F_28F, sizeof quad, (const uint8_t *)quad};
  ULIndexBuffer ib = {sizeof indices, (const uint8_t *)indices};
  if (!v->gpu_geometry) {
    v->gpu_geometry = gpu.next_geometry_id();
    gpu.create_geometry(v->gpu_geometry, vb, ib);
  } else {
    gpu.update_geometry(v->gpu_geometry, vb, ib);
  }
  gpu.end_synchronize();

  ULCommand commands[2];
  memset(commands, 0, sizeof commands);
  commands[0].command_type = UL_COMMAND_CLEAR;
  commands[0].gpu_state.render_buffer_id = v->gpu_render_buffer;
  commands[0].gpu_state.viewport_width = w;
  commands[0].gpu_state.viewport_height = h;
  commands[0].gpu_state.transform = identity;
  ULGPUState *draw = &commands[1].gpu_state;
  commands[1].command_type = UL_COMMAND_DRAW;
  draw->viewport_width = w;
  draw->viewport_height = h;
  draw->transform = identity;
  draw->enable_texturing = false;
  draw->enable_blend = true;
  draw->shader_type = UL_SHADER_FILL;
  draw->render_buffer_id = v->gpu_render_buffer;
  draw->clip_size = 0;
  draw->enable_scissor = false;
  draw->scissor_rect = (ULIntRect){0, 0, (int)w, (int)h};
  commands[1].geometry_id = v->gpu_geometry;
  commands[1].indices_count = 6;
  commands[1].indices_offset = 0;
  gpu.update_command_list((ULCommandList){2, commands}); /* copied by the driver during the call */
}

ULX_API void ulx_view_paint(ULView v) {
  v->needs_paint = false;
  if (!v->painted_once) {
    v->painted_once = true;
    first_paint_fonts(v);
    if (v->dead) return;
  }
  if (v->config.is_accelerated) paint_gpu(v);
  else paint_cpu(v);
}

/* GPU: render buffer, texture, geometry (in that order); CPU surfaces are kept (they resize). */
ULX_API void ulx_view_release_paint_resources(ULView v) {
  ULGPUDriver gpu;
  if (!v->gpu_render_buffer && !v->gpu_texture && !v->gpu_geometry) return;
  if (ulx_get_gpu_driver(&gpu)) {
    if (v->gpu_render_buffer) gpu.destroy_render_buffer(v->gpu_render_buffer);
    if (v->gpu_texture) gpu.destroy_texture(v->gpu_texture);
    if (v->gpu_geometry) gpu.destroy_geometry(v->gpu_geometry);
  }
  v->gpu_render_buffer = v->gpu_texture = v->gpu_geometry = 0;
}

UL_API ULRenderTarget ulViewGetRenderTarget(ULView v) {
  ULRenderTarget t;
  memset(&t, 0, sizeof t);
  t.texture_format = UL_BITMAP_BGRA8;
  if (!v) { t.is_empty = true; return t; }
  t.width = v->width;
  t.height = v->height;
  if (!v->gpu_render_buffer) { t.is_empty = true; return t; }
  t.width = v->gpu_width;
  t.height = v->gpu_height;
  t.texture_id = v->gpu_texture;
  t.texture_width = v->gpu_width;
  t.texture_height = v->gpu_height;
  t.uv_coords = (ULRect){0, 0, 1, 1}; /* w / texture_w, h / texture_h: the texture is exact */
  t.render_buffer_id = v->gpu_render_buffer;
  return t;
}
