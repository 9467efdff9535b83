/*
 * view.c - part of libUltralight.so of a PLAIN STAND-IN for the native SDK (not the
 * real SDK; it neither parses nor draws HTML). It holds the ViewConfig (values copied) and the
 * views: each has a real JavaScriptCore global context (libWebCore), its URL, title, size,
 * scale, display id and focus, a history, and the callbacks Kotlin sets. Loading happens on the
 * next ulUpdate: begin loading -> change URL -> window object ready -> each inline <script> in
 * order (an uncaught exception becomes an ERROR console message) -> change title (if the HTML has
 * a <title>) -> DOM ready -> finish loading -> update history. file:// URLs and relative paths
 * are read through the platform file system (the host's, else AppCore's); anything else fails
 * (there is no network). Input events are written to the log; CHAR text is kept as the view's
 * typed text, which Ctrl+C/X/V exchange with the platform clipboard.
 */
#include "ul_stub.h"

#include <ctype.h>
#include <stdatomic.h>
#include <stdio.h>
#include <string.h>
#include <strings.h>

/* ---- ViewConfig ------------------------------------------------------------------------------- */

ULX_API void ulx_view_config_defaults(struct ul_view_config *c) {
  memset(c, 0, sizeof *c);
  c->initial_focus = true;
  c->enable_images = true;
  c->enable_javascript = true;
  c->initial_device_scale = 1.0;
  c->font_family_standard = ulx_string("Times New Roman");
  c->font_family_fixed = ulx_string("Courier New");
  c->font_family_serif = ulx_string("Times New Roman");
  c->font_family_sans_serif = ulx_string("Arial");
  c->user_agent = ulx_string("Mozilla/5.0 (X11; Linux x86_64) HtmlUi/1.4.0 (plain stand-in)");
}

ULX_API void ulx_view_config_copy(struct ul_view_config *dst, const struct ul_view_config *src) {
  *dst = *src;
  dst->font_family_standard = ulx_string(ulx_cstr(src->font_family_standard));
  dst->font_family_fixed = ulx_string(ulx_cstr(src->font_family_fixed));
  dst->font_family_serif = ulx_string(ulx_cstr(src->font_family_serif));
  dst->font_family_sans_serif = ulx_string(ulx_cstr(src->font_family_sans_serif));
  dst->user_agent = ulx_string(ulx_cstr(src->user_agent));
}

ULX_API void ulx_view_config_free(struct ul_view_config *c) {
  ulDestroyString(c->font_family_standard);
  ulDestroyString(c->font_family_fixed);
  ulDestroyString(c->font_family_serif);
  ulDestroyString(c->font_family_sans_serif);
  ulDestroyString(c->user_agent);
}

UL_API ULViewConfig ulCreateViewConfig(void) {
  ULViewConfig c = ulx_alloc(sizeof *c);
  ulx_view_config_defaults(c);
  return c;
}

UL_API void ulDestroyViewConfig(ULViewConfig c) {
  if (!c) return;
  ulx_view_config_free(c);
  free(c);
}

#define VIEW_CONFIG_VALUE(name, type, field) \
  UL_API void name(ULViewConfig c, type v) { if (c) c->field = v; }
#define VIEW_CONFIG_STRING(name, field) \
  UL_API void name(ULViewConfig c, ULString s) { if (c) ulx_string_set(&c->field, ulx_cstr(s)); }
VIEW_CONFIG_VALUE(ulViewConfigSetDisplayId, uint32_t, display_id)
VIEW_CONFIG_VALUE(ulViewConfigSetIsAccelerated, bool, is_accelerated)
VIEW_CONFIG_VALUE(ulViewConfigSetIsTransparent, bool, is_transparent)
VIEW_CONFIG_VALUE(ulViewConfigSetInitialDeviceScale, double, initial_device_scale)
VIEW_CONFIG_VALUE(ulViewConfigSetInitialFocus, bool, initial_focus)
VIEW_CONFIG_VALUE(ulViewConfigSetEnableImages, bool, enable_images)
VIEW_CONFIG_VALUE(ulViewConfigSetEnableJavaScript, bool, enable_javascript)
VIEW_CONFIG_STRING(ulViewConfigSetFontFamilyStandard, font_family_standard)
VIEW_CONFIG_STRING(ulViewConfigSetFontFamilyFixed, font_family_fixed)
VIEW_CONFIG_STRING(ulViewConfigSetFontFamilySerif, font_family_serif)
VIEW_CONFIG_STRING(ulViewConfigSetFontFamilySansSerif, font_family_sans_serif)
VIEW_CONFIG_STRING(ulViewConfigSetUserAgent, user_agent)

/* ---- pages (history entries and pending loads) ------------------------------------------------ */

static ULXPage *page_new(const char *url, const char *html, size_t html_len, bool has_html) {
  ULXPage *p = ulx_alloc(sizeof *p);
  p->url = ulx_strndup(url, strlen(url));
  p->has_html = has_html;
  p->html = has_html ? ulx_strndup(html, html_len) : NULL;
  p->html_len = has_html ? html_len : 0;
  return p;
}

static void page_clear(ULXPage *p) {
  free(p->url);
  free(p->html);
}

static void page_free(ULXPage *p) {
  if (!p) return;
  page_clear(p);
  free(p);
}

static void set_pending(ULView v, ULXPage *page, int history_index) {
  page_free(v->pending);
  v->pending = page;
  v->pending_history_index = history_index;
}

/* ---- JavaScript hooks ---------------------------------------------------------------------- */

static void console_message(ULView v, int source, int level, const char *text, unsigned line,
                            unsigned column) {
  if (v->dead || !v->on_console.fn) return;
  ULString message = ulx_string(text), source_id = ulx_string(ulx_cstr(v->url));
  v->on_console.fn(v->on_console.ud, v, source, level, message, line, column, source_id);
  ulDestroyString(message);
  ulDestroyString(source_id);
}

static void host_console(void *owner, int level, const char *text) {
  console_message(owner, UL_SOURCE_CONSOLE_API, level, text, 0, 0);
}

/* window.open(url): ask for a child view; when one comes back, load the URL in it. */
static bool host_open(void *owner, const char *url, bool is_popup, ULIntRect rect) {
  ULView v = owner;
  if (v->dead || !v->on_child.fn) return false;
  ULString opener = ulx_string(ulx_cstr(v->url)), target = ulx_string(url);
  ULView child = v->on_child.fn(v->on_child.ud, v, opener, target, is_popup, rect);
  if (child) ulViewLoadURL(child, target);
  ulDestroyString(opener);
  ulDestroyString(target);
  return child != NULL;
}

static const ULXJSHost js_host = {host_console, host_open};

static void lock_js(ULView v) {
  pthread_mutex_lock(&v->js_lock);
  v->js_depth++;
}

static void unlock_js(ULView v) {
  if (v->js_depth <= 0) return;
  v->js_depth--;
  pthread_mutex_unlock(&v->js_lock);
}

static bool evaluate(ULView v, const char *src, size_t len, int line, char **text,
                     unsigned *error_line, unsigned *error_column) {
  lock_js(v);
  bool ok = ulx_js_evaluate(v->js, src, len, ulx_cstr(v->url), line, text, error_line, error_column);
  unlock_js(v);
  return ok;
}

/* ---- views ------------------------------------------------------------------------------------- */

static atomic_uint_fast64_t next_view_id = 1;

static ULView view_new(ULRenderer r, uint32_t w, uint32_t h, const struct ul_view_config *config,
                       ULSession session) {
  if (!r) return NULL;
  ULView v = ulx_alloc(sizeof *v);
  v->refs = 1;
  v->renderer = r;
  v->id = atomic_fetch_add(&next_view_id, 1);
  ulx_view_config_copy(&v->config, config);
  v->session_id = (session ? session : r->default_session)->id;
  v->width = w;
  v->height = h;
  v->display_id = config->display_id;
  v->device_scale = config->initial_device_scale;
  v->has_focus = config->initial_focus;
  v->needs_paint = true;
  v->url = ulx_string("");
  v->title = ulx_string("");
  v->history_index = -1;
  v->pending_history_index = -1;
  pthread_mutexattr_t attr;
  pthread_mutexattr_init(&attr);
  pthread_mutexattr_settype(&attr, PTHREAD_MUTEX_RECURSIVE);
  pthread_mutex_init(&v->js_lock, &attr);
  pthread_mutexattr_destroy(&attr);
  v->js = ulx_js_context_create(r->js_group, &js_host, v);
  if (!config->is_accelerated) v->surface = ulx_surface_create(w, h, r->config.bitmap_alignment);
  if (r->view_count == r->view_cap) {
    size_t cap = r->view_cap ? r->view_cap * 2 : 8;
    ULView *grown = ulx_alloc(cap * sizeof(ULView));
    if (r->view_count) memcpy(grown, r->views, r->view_count * sizeof(ULView));
    free(r->views);
    r->views = grown;
    r->view_cap = cap;
  }
  r->views[r->view_count++] = v;
  return v;
}

UL_API ULView ulCreateView(ULRenderer r, uint32_t width, uint32_t height, ULViewConfig config,
                           ULSession session) {
  struct ul_view_config defaults;
  ulx_view_config_defaults(&defaults);
  ULView v = view_new(r, width, height, config ? config : &defaults, session);
  ulx_view_config_free(&defaults);
  return v;
}

ULX_API ULView ulx_view_create(ULRenderer r, uint32_t width, uint32_t height, bool accelerated,
                               bool transparent) {
  struct ul_view_config config;
  ulx_view_config_defaults(&config);
  config.is_accelerated = accelerated;
  config.is_transparent = transparent;
  ULView v = view_new(r, width, height, &config, NULL);
  ulx_view_config_free(&config);
  return v;
}

ULX_API void ulx_view_retain(ULView v) {
  if (v) v->refs++;
}

ULX_API void ulx_view_release(ULView v) {
  if (!v || --v->refs > 0) return;
  ulx_js_context_destroy(v->js);
  pthread_mutex_destroy(&v->js_lock);
  ulx_surface_destroy(v->surface);
  page_free(v->pending);
  for (int i = 0; i < v->history_count; i++) page_clear(&v->history[i]);
  free(v->history);
  free(v->typed);
  ulDestroyString(v->url);
  ulDestroyString(v->title);
  ulDestroyString(v->eval_result);
  ulDestroyString(v->eval_exception);
  ulx_view_config_free(&v->config);
  free(v);
}

/* The view leaves its renderer, gives back its GPU resources and surface, and fires nothing
 * more; its memory goes once no callback on the stack still uses it. */
UL_API void ulDestroyView(ULView v) {
  if (!v || v->dead) return;
  v->dead = true;
  ulx_renderer_remove_view(v->renderer, v);
  ulx_view_release_paint_resources(v);
  ulx_surface_destroy(v->surface);
  v->surface = NULL;
  ulx_view_release(v);
}

UL_API ULString ulViewGetURL(ULView v) { return v ? v->url : NULL; }
UL_API ULString ulViewGetTitle(ULView v) { return v ? v->title : NULL; }
UL_API uint32_t ulViewGetWidth(ULView v) { return v ? v->width : 0; }
UL_API uint32_t ulViewGetHeight(ULView v) { return v ? v->height : 0; }
UL_API uint32_t ulViewGetDisplayId(ULView v) { return v ? v->display_id : 0; }
UL_API double ulViewGetDeviceScale(ULView v) { return v ? v->device_scale : 1.0; }
UL_API bool ulViewIsAccelerated(ULView v) { return v && v->config.is_accelerated; }
UL_API bool ulViewIsTransparent(ULView v) { return v && v->config.is_transparent; }
UL_API bool ulViewIsLoading(ULView v) { return v && (v->pending || v->loading_now); }
UL_API bool ulViewHasFocus(ULView v) { return v && v->has_focus; }
UL_API bool ulViewHasInputFocus(ULView v) { return v && v->has_focus; }
UL_API bool ulViewGetNeedsPaint(ULView v) { return v && v->needs_paint; }
UL_API ULSurface ulViewGetSurface(ULView v) { return v ? v->surface : NULL; }

UL_API void ulViewSetNeedsPaint(ULView v, bool needs_paint) {
  if (v) v->needs_paint = needs_paint;
}

UL_API void ulViewSetDisplayId(ULView v, uint32_t display_id) {
  if (!v) return;
  v->display_id = display_id;
  v->needs_paint = true;
}

UL_API void ulViewSetDeviceScale(ULView v, double scale) {
  if (!v) return;
  v->device_scale = scale;
  v->needs_paint = true;
}

UL_API void ulViewFocus(ULView v) {
  if (!v) return;
  v->has_focus = true;
  v->needs_paint = true;
}

UL_API void ulViewUnfocus(ULView v) {
  if (!v) return;
  v->has_focus = false;
  v->needs_paint = true;
}

UL_API void ulViewResize(ULView v, uint32_t width, uint32_t height) {
  if (!v || v->dead) return;
  v->width = width;
  v->height = height;
  v->needs_paint = true;
  if (v->surface) ulSurfaceResize(v->surface, width, height);
  ulx_view_release_paint_resources(v); /* an accelerated view gets a new target on its next paint */
}

#define VIEW_CALLBACK(name, field, type) \
  UL_API void name(ULView v, type fn, void *ud) { if (v) { v->field.fn = fn; v->field.ud = ud; } }
VIEW_CALLBACK(ulViewSetChangeTitleCallback, on_title, ULChangeTitleCallback)
VIEW_CALLBACK(ulViewSetChangeURLCallback, on_url, ULChangeURLCallback)
VIEW_CALLBACK(ulViewSetChangeTooltipCallback, on_tooltip, ULChangeTooltipCallback)
VIEW_CALLBACK(ulViewSetChangeCursorCallback, on_cursor, ULChangeCursorCallback)
VIEW_CALLBACK(ulViewSetAddConsoleMessageCallback, on_console, ULAddConsoleMessageCallback)
VIEW_CALLBACK(ulViewSetCreateChildViewCallback, on_child, ULCreateChildViewCallback)
VIEW_CALLBACK(ulViewSetCreateInspectorViewCallback, on_inspector, ULCreateInspectorViewCallback)
VIEW_CALLBACK(ulViewSetBeginLoadingCallback, on_begin, ULFrameCallback)
VIEW_CALLBACK(ulViewSetFinishLoadingCallback, on_finish, ULFrameCallback)
VIEW_CALLBACK(ulViewSetFailLoadingCallback, on_fail, ULFailLoadingCallback)
VIEW_CALLBACK(ulViewSetWindowObjectReadyCallback, on_window_ready, ULFrameCallback)
VIEW_CALLBACK(ulViewSetDOMReadyCallback, on_dom_ready, ULFrameCallback)
VIEW_CALLBACK(ulViewSetUpdateHistoryCallback, on_history, ULUpdateHistoryCallback)

/* ---- JavaScript --------------------------------------------------------------------------- */

UL_API JSContextRef ulViewLockJSContext(ULView v) {
  if (!v) return NULL;
  lock_js(v);
  return v->js;
}

UL_API void ulViewUnlockJSContext(ULView v) {
  if (v) unlock_js(v);
}

UL_API ULString ulViewEvaluateScript(ULView v, ULString js, ULString *exception) {
  if (exception) *exception = NULL;
  if (!v) return NULL;
  char *text = NULL;
  bool ok = evaluate(v, ulx_cstr(js), ulStringGetLength(js), 1, &text, NULL, NULL);
  ulx_string_set(&v->eval_result, ok ? text : "");
  if (!ok) {
    ulx_string_set(&v->eval_exception, text);
    if (exception) *exception = v->eval_exception;
  }
  free(text);
  return v->eval_result;
}

/* ---- loading ------------------------------------------------------------------------------- */

UL_API void ulViewLoadHTML(ULView v, ULString html) {
  if (v && !v->dead)
    set_pending(v, page_new("about:blank", ulx_cstr(html), ulStringGetLength(html), true), -1);
}

UL_API void ulViewLoadURL(ULView v, ULString url) {
  if (v && !v->dead) set_pending(v, page_new(ulx_cstr(url), NULL, 0, false), -1);
}

static char *percent_decode(const char *s, size_t n) {
  char *out = ulx_alloc(n + 1);
  size_t k = 0;
  for (size_t i = 0; i < n; i++) {
    if (s[i] == '%' && i + 2 < n && isxdigit((unsigned char)s[i + 1]) &&
        isxdigit((unsigned char)s[i + 2])) {
      char hex[3] = {s[i + 1], s[i + 2], 0};
      out[k++] = (char)strtol(hex, NULL, 16);
      i += 2;
    } else {
      out[k++] = s[i];
    }
  }
  out[k] = 0;
  return out;
}

static bool has_scheme(const char *url) {
  const char *p = url;
  while ((*p >= 'a' && *p <= 'z') || (*p >= 'A' && *p <= 'Z') || (*p >= '0' && *p <= '9') ||
         *p == '+' || *p == '-' || *p == '.')
    p++;
  return p > url && *p == ':';
}

typedef struct { char *description; const char *domain; int code; } load_error;

/* Reads the page's document; on failure fills *error. */
static bool fetch(const ULXPage *page, char **doc, size_t *len, load_error *error) {
  char text[512];
  if (page->has_html) {
    *doc = ulx_strndup(page->html, page->html_len);
    *len = page->html_len;
    return true;
  }
  const char *url = page->url;
  if (!strcasecmp(url, "about:blank")) {
    *doc = ulx_strndup("", 0);
    *len = 0;
    return true;
  }
  char *path;
  if (!strncasecmp(url, "file://", 7)) {
    size_t n = strcspn(url + 7, "?#");
    path = percent_decode(url + 7, n);
  } else if (has_scheme(url)) {
    snprintf(text, sizeof text, "Cannot load %s: there is no network in this stand-in", url);
    *error = (load_error){ulx_strndup(text, strlen(text)), "network", -1};
    return false;
  } else {
    path = ulx_strndup(url, strlen(url)); /* a relative path */
  }
  ULFileSystem fs;
  if (!ulx_get_file_system(&fs)) {
    snprintf(text, sizeof text, "Cannot load %s: no file system is installed", url);
    *error = (load_error){ulx_strndup(text, strlen(text)), "file", -1};
    free(path);
    return false;
  }
  ULString p = ulx_string(path);
  ULBuffer buffer = NULL;
  if (fs.file_exists(p)) {
    ULString mime = fs.get_file_mime_type(p), charset = fs.get_file_charset(p);
    ulx_log(UL_LOG_INFO, "Loading %s (%s; charset=%s)", url, ulx_cstr(mime), ulx_cstr(charset));
    ulDestroyString(mime);
    ulDestroyString(charset);
    buffer = fs.open_file(p);
    if (!buffer) {
      snprintf(text, sizeof text, "Cannot open file %s", path);
      *error = (load_error){ulx_strndup(text, strlen(text)), "file", 5};
    }
  } else {
    snprintf(text, sizeof text, "File not found: %s", path);
    *error = (load_error){ulx_strndup(text, strlen(text)), "file", 2};
  }
  ulDestroyString(p);
  free(path);
  if (!buffer) return false;
  *len = ulBufferGetSize(buffer);
  *doc = ulx_strndup(ulBufferGetData(buffer), *len);
  ulDestroyBuffer(buffer); /* native owns what open_file returns */
  return true;
}

static void fire_frame(ULView v, ULFrameCallback fn, void *ud, const char *url) {
  if (v->dead || !fn) return;
  ULString s = ulx_string(url);
  fn(ud, v, v->id, true, s);
  ulDestroyString(s);
}

static void fire_string(ULView v, void (*fn)(void *, ULView, ULString), void *ud, const char *text) {
  if (v->dead || !fn) return;
  ULString s = ulx_string(text);
  fn(ud, v, s);
  ulDestroyString(s);
}

static void commit_history(ULView v, const ULXPage *page, int history_index) {
  if (history_index >= 0 && history_index < v->history_count) {
    v->history_index = history_index;
    return;
  }
  for (int i = v->history_index + 1; i < v->history_count; i++) page_clear(&v->history[i]);
  v->history_count = v->history_index + 1;
  ULXPage *grown = ulx_alloc((size_t)(v->history_count + 1) * sizeof *grown);
  if (v->history_count) memcpy(grown, v->history, (size_t)v->history_count * sizeof *grown);
  free(v->history);
  v->history = grown;
  ULXPage *copy = page_new(page->url, page->html, page->html_len, page->has_html);
  v->history[v->history_count] = *copy;
  free(copy);
  v->history_index = v->history_count++;
}

#define STOP_IF_DEAD() do { if (v->dead) goto done; } while (0)

ULX_API void ulx_view_run_pending_load(ULView v) {
  if (!v || v->dead || !v->pending || v->loading_now) return;
  ULXPage *page = v->pending;
  int history_index = v->pending_history_index;
  v->pending = NULL;
  v->loading_now = true;
  ulx_view_retain(v);
  char *doc = NULL;
  size_t len = 0;
  load_error error = {0};

  fire_frame(v, v->on_begin.fn, v->on_begin.ud, page->url);
  STOP_IF_DEAD();
  if (!fetch(page, &doc, &len, &error)) {
    v->loading_now = false;
    if (v->on_fail.fn) {
      ULString url = ulx_string(page->url), description = ulx_string(error.description),
               domain = ulx_string(error.domain);
      v->on_fail.fn(v->on_fail.ud, v, v->id, true, url, description, domain, error.code);
      ulDestroyString(url);
      ulDestroyString(description);
      ulDestroyString(domain);
    }
    goto done;
  }
  ulx_string_set(&v->url, page->url);
  ulx_string_set(&v->title, "");
  fire_string(v, v->on_url.fn, v->on_url.ud, page->url);
  STOP_IF_DEAD();
  fire_frame(v, v->on_window_ready.fn, v->on_window_ready.ud, page->url);
  STOP_IF_DEAD();
  if (v->config.enable_javascript) {
    size_t pos = 0, start, end;
    int line;
    while (ulx_html_next_script(doc, len, &pos, &start, &end, &line)) {
      char *text = NULL;
      unsigned error_line = 0, error_column = 0;
      if (!evaluate(v, doc + start, end - start, line, &text, &error_line, &error_column))
        console_message(v, UL_SOURCE_JS, UL_MSG_ERROR, text, error_line ? error_line : (unsigned)line,
                        error_column);
      free(text);
      STOP_IF_DEAD();
    }
  }
  char *title = ulx_html_title(doc, len);
  if (title) {
    ulx_string_set(&v->title, title);
    fire_string(v, v->on_title.fn, v->on_title.ud, title);
    free(title);
    STOP_IF_DEAD();
  }
  fire_frame(v, v->on_dom_ready.fn, v->on_dom_ready.ud, page->url);
  STOP_IF_DEAD();
  v->loading_now = false;
  fire_frame(v, v->on_finish.fn, v->on_finish.ud, page->url);
  STOP_IF_DEAD();
  commit_history(v, page, history_index);
  v->needs_paint = true;
  if (v->on_history.fn) v->on_history.fn(v->on_history.ud, v);
done:
  v->loading_now = false;
  free(error.description);
  free(doc);
  page_free(page);
  ulx_view_release(v);
}

/* ---- history ---------------------------------------------------------------------------------- */

UL_API bool ulViewCanGoBack(ULView v) { return v && v->history_index > 0; }
UL_API bool ulViewCanGoForward(ULView v) { return v && v->history_index + 1 < v->history_count; }

UL_API void ulViewGoToHistoryOffset(ULView v, int offset) {
  if (!v || v->dead) return;
  int target = v->history_index + offset;
  if (target < 0 || target >= v->history_count) return;
  const ULXPage *p = &v->history[target];
  set_pending(v, page_new(p->url, p->html, p->html_len, p->has_html), target);
}

UL_API void ulViewGoBack(ULView v) { ulViewGoToHistoryOffset(v, -1); }
UL_API void ulViewGoForward(ULView v) { ulViewGoToHistoryOffset(v, 1); }
UL_API void ulViewReload(ULView v) { ulViewGoToHistoryOffset(v, 0); }

UL_API void ulViewStop(ULView v) {
  if (v) set_pending(v, NULL, -1); /* a load not yet started is dropped */
}

/* ---- input -------------------------------------------------------------------------------------- */

static char *escaped(ULString s) {
  const char *p = ulx_cstr(s);
  char *out = ulx_alloc(strlen(p) * 4 + 1), *o = out;
  for (; *p; p++) {
    unsigned char c = (unsigned char)*p;
    if (c == '\r') { *o++ = '\\'; *o++ = 'r'; }
    else if (c == '\n') { *o++ = '\\'; *o++ = 'n'; }
    else if (c == '\t') { *o++ = '\\'; *o++ = 't'; }
    else if (c == '"' || c == '\\') { *o++ = '\\'; *o++ = (char)c; }
    else if (c < 0x20 || c == 0x7F) o += sprintf(o, "\\x%02X", c);
    else *o++ = (char)c;
  }
  *o = 0;
  return out;
}

static void typed_append(ULView v, const char *text, size_t n) {
  char *grown = ulx_alloc(v->typed_len + n + 1);
  if (v->typed_len) memcpy(grown, v->typed, v->typed_len);
  memcpy(grown + v->typed_len, text, n);
  free(v->typed);
  v->typed = grown;
  v->typed_len += n;
}

static void clipboard_key(ULView v, int key) {
  ULClipboard clipboard;
  if (!ulx_get_clipboard(&clipboard)) return;
  if (key == 'C' || key == 'X') {
    ULString text = ulCreateStringUTF8(v->typed ? v->typed : "", v->typed_len);
    clipboard.write_plain_text(text);
    ulDestroyString(text);
    if (key == 'X') v->typed_len = 0;
  } else {
    ULString text = ulx_string("");
    clipboard.read_plain_text(text);
    typed_append(v, ulx_cstr(text), ulStringGetLength(text));
    ulDestroyString(text);
  }
}

UL_API void ulViewFireKeyEvent(ULView v, ULKeyEvent e) {
  if (!v || !e || v->dead) return;
  static const char *types[] = {"KEY_DOWN", "KEY_UP", "RAW_KEY_DOWN", "CHAR"};
  char *text = escaped(e->text), *unmodified = escaped(e->unmodified_text);
  ulx_log(UL_LOG_INFO,
          "View %llu KeyEvent type=%s modifiers=%u virtual_key_code=%d native_key_code=%d "
          "text=\"%s\" unmodified_text=\"%s\" is_keypad=%d is_auto_repeat=%d is_system_key=%d",
          (unsigned long long)v->id, e->type >= 0 && e->type < 4 ? types[e->type] : "UNKNOWN",
          e->modifiers, e->virtual_key_code, e->native_key_code, text, unmodified, e->is_keypad,
          e->is_auto_repeat, e->is_system_key);
  free(text);
  free(unmodified);
  if (e->type == UL_KEY_CHAR) {
    typed_append(v, ulx_cstr(e->text), ulStringGetLength(e->text));
  } else if ((e->type == UL_KEY_RAW_DOWN || e->type == UL_KEY_DOWN) &&
             (e->modifiers & UL_MOD_CTRL) &&
             (e->virtual_key_code == 'C' || e->virtual_key_code == 'X' ||
              e->virtual_key_code == 'V')) {
    clipboard_key(v, e->virtual_key_code);
  }
}

UL_API void ulViewFireMouseEvent(ULView v, ULMouseEvent e) {
  if (!v || !e || v->dead) return;
  static const char *types[] = {"MOVED", "DOWN", "UP"};
  static const char *buttons[] = {"NONE", "LEFT", "MIDDLE", "RIGHT"};
  ulx_log(UL_LOG_INFO, "View %llu MouseEvent type=%s x=%d y=%d button=%s",
          (unsigned long long)v->id, e->type >= 0 && e->type < 3 ? types[e->type] : "UNKNOWN",
          e->x, e->y, e->button >= 0 && e->button < 4 ? buttons[e->button] : "UNKNOWN");
  if (e->type != UL_MOUSE_MOVED) return;
  if (e->x == -1 && e->y == -1) {
    v->hovering = false; /* the pointer left the view */
  } else if (!v->hovering) {
    v->hovering = true;
    if (v->on_cursor.fn) v->on_cursor.fn(v->on_cursor.ud, v, UL_CURSOR_POINTER);
  }
}

UL_API void ulViewFireScrollEvent(ULView v, ULScrollEvent e) {
  if (!v || !e || v->dead) return;
  ulx_log(UL_LOG_INFO, "View %llu ScrollEvent type=%s delta_x=%d delta_y=%d",
          (unsigned long long)v->id,
          e->type == UL_SCROLL_BY_PIXEL ? "BY_PIXEL" : e->type == UL_SCROLL_BY_PAGE ? "BY_PAGE"
                                                                                      : "UNKNOWN",
          e->delta_x, e->delta_y);
}

/* ---- inspector -------------------------------------------------------------------------------- */

UL_API void ulViewCreateLocalInspectorView(ULView v) {
  if (!v || v->dead || !v->on_inspector.fn) return;
  ULString url = ulx_string(ulx_cstr(v->url));
  ULView inspector = v->on_inspector.fn(v->on_inspector.ud, v, true, url);
  ulx_log(UL_LOG_INFO, "View %llu: local inspector view %s", (unsigned long long)v->id,
          inspector ? "created (no inspector UI in this stand-in)" : "not created");
  ulDestroyString(url);
}
