/*
 * webcore.c - libWebCore.so of a PLAIN STAND-IN for the native SDK (not the real SDK;
 * there is no DOM, layout or drawing here). The JS* functions are not rewritten: this library
 * links Debian's libjavascriptcoregtk-4.1, so dlsym(handle, "JS...") on it resolves through that
 * dependency. What it adds: ulWebKitVersionString (the version of the linked JavaScriptCore), one
 * JavaScriptCore global context per view whose global has `window` (the global itself), a
 * `console` whose log/info/warn/error/debug report to the view, and `open` (window.open) which
 * asks the view for a child view; script evaluation with result or exception text; and the two
 * plain text scans the loader needs (inline <script> bodies, the <title>).
 */
#include "ul_stub.h"

#include <ctype.h>
#include <jsc/jsc.h>
#include <stdio.h>
#include <string.h>

/* ---- version ---------------------------------------------------------------------------------- */

static char webkit_version[48];
static pthread_once_t webkit_version_once = PTHREAD_ONCE_INIT;

static void make_webkit_version(void) {
  snprintf(webkit_version, sizeof webkit_version, "%u.%u.%u", jsc_get_major_version(),
           jsc_get_minor_version(), jsc_get_micro_version());
}

UL_API const char *ulWebKitVersionString(void) {
  pthread_once(&webkit_version_once, make_webkit_version);
  return webkit_version;
}

/* ---- contexts and their hosts ------------------------------------------------------------------ */

typedef struct host_entry {
  JSGlobalContextRef ctx;
  ULXJSHost host;
  void *owner;
  struct host_entry *next;
} host_entry;

static host_entry *hosts;
static pthread_mutex_t hosts_lock = PTHREAD_MUTEX_INITIALIZER;

static bool find_host(JSContextRef ctx, ULXJSHost *host, void **owner) {
  JSGlobalContextRef global = JSContextGetGlobalContext(ctx);
  bool found = false;
  pthread_mutex_lock(&hosts_lock);
  for (host_entry *e = hosts; e; e = e->next)
    if (e->ctx == global) {
      *host = e->host;
      *owner = e->owner;
      found = true;
      break;
    }
  pthread_mutex_unlock(&hosts_lock);
  return found;
}

static char *js_string_utf8(JSStringRef s) {
  size_t max = JSStringGetMaximumUTF8CStringSize(s);
  char *out = ulx_alloc(max);
  JSStringGetUTF8CString(s, out, max);
  return out;
}

/* The value as text (like String(value)); NULL with *exception set when that throws. */
static char *value_text(JSContextRef ctx, JSValueRef value, JSValueRef *exception) {
  JSStringRef s = JSValueToStringCopy(ctx, value, exception);
  if (!s) return NULL;
  char *out = js_string_utf8(s);
  JSStringRelease(s);
  return out;
}

static void set_property(JSContextRef ctx, JSObjectRef object, const char *name, JSValueRef value) {
  JSStringRef n = JSStringCreateWithUTF8CString(name);
  JSObjectSetProperty(ctx, object, n, value, kJSPropertyAttributeDontEnum, NULL);
  JSStringRelease(n);
}

static JSValueRef console_call(JSContextRef ctx, int level, size_t argc, const JSValueRef argv[]) {
  ULXJSHost host;
  void *owner;
  if (!find_host(ctx, &host, &owner) || !host.console) return JSValueMakeUndefined(ctx);
  size_t len = 0, cap = 64;
  char *text = ulx_alloc(cap);
  for (size_t i = 0; i < argc; i++) {
    JSValueRef ignored = NULL;
    char *part = value_text(ctx, argv[i], &ignored);
    const char *p = part ? part : "<unprintable>";
    size_t n = strlen(p) + (i ? 1 : 0);
    if (len + n + 1 > cap) {
      while (len + n + 1 > cap) cap *= 2;
      char *grown = ulx_alloc(cap);
      memcpy(grown, text, len);
      free(text);
      text = grown;
    }
    if (i) text[len++] = ' ';
    memcpy(text + len, p, strlen(p));
    len += strlen(p);
    free(part);
  }
  text[len] = 0;
  host.console(owner, level, text);
  free(text);
  return JSValueMakeUndefined(ctx);
}

#define CONSOLE_METHOD(fn, level)                                                             \
  static JSValueRef fn(JSContextRef ctx, JSObjectRef f, JSObjectRef self, size_t argc,        \
                       const JSValueRef argv[], JSValueRef *exception) {                      \
    (void)f; (void)self; (void)exception;                                                     \
    return console_call(ctx, level, argc, argv);                                              \
  }
CONSOLE_METHOD(console_log, UL_MSG_LOG)
CONSOLE_METHOD(console_warn, UL_MSG_WARNING)
CONSOLE_METHOD(console_error, UL_MSG_ERROR)
CONSOLE_METHOD(console_debug, UL_MSG_DEBUG)
CONSOLE_METHOD(console_info, UL_MSG_INFO)

/* window.open features such as "left=10,top=20,width=300,height=200" give the popup rect. */
static ULIntRect features_rect(const char *features) {
  int left = 0, top = 0, width = 0, height = 0;
  for (const char *p = features; p && *p;) {
    while (*p == ',' || isspace((unsigned char)*p)) p++;
    char key[16] = {0};
    int value = 0, used = 0;
    if (sscanf(p, " %15[a-zA-Z] = %d%n", key, &value, &used) >= 2) {
      if (!strcasecmp(key, "left")) left = value;
      else if (!strcasecmp(key, "top")) top = value;
      else if (!strcasecmp(key, "width")) width = value;
      else if (!strcasecmp(key, "height")) height = value;
    }
    const char *comma = strchr(p, ',');
    if (!comma) break;
    p = comma + 1;
  }
  return (ULIntRect){left, top, left + width, top + height};
}

static JSValueRef window_open(JSContextRef ctx, JSObjectRef f, JSObjectRef self, size_t argc,
                              const JSValueRef argv[], JSValueRef *exception) {
  (void)f; (void)self;
  ULXJSHost host;
  void *owner;
  if (!find_host(ctx, &host, &owner) || !host.open) return JSValueMakeNull(ctx);
  char *url = argc > 0 && !JSValueIsUndefined(ctx, argv[0]) ? value_text(ctx, argv[0], exception)
                                                            : ulx_strndup("about:blank", 11);
  char *features = argc > 2 ? value_text(ctx, argv[2], exception) : NULL;
  if (!url) { free(features); return NULL; }
  bool popup = features && *features;
  bool opened = host.open(owner, url, popup, popup ? features_rect(features) : (ULIntRect){0, 0, 0, 0});
  free(url);
  free(features);
  return opened ? JSValueMakeUndefined(ctx) : JSValueMakeNull(ctx);
}

static void add_function(JSContextRef ctx, JSObjectRef object, const char *name,
                         JSObjectCallAsFunctionCallback fn) {
  JSStringRef n = JSStringCreateWithUTF8CString(name);
  JSObjectRef function = JSObjectMakeFunctionWithCallback(ctx, n, fn);
  JSStringRelease(n);
  set_property(ctx, object, name, function);
}

ULX_API JSContextGroupRef ulx_js_group_create(void) { return JSContextGroupCreate(); }
ULX_API void ulx_js_group_release(JSContextGroupRef group) {
  if (group) JSContextGroupRelease(group);
}

ULX_API JSGlobalContextRef ulx_js_context_create(JSContextGroupRef group, const ULXJSHost *host,
                                                 void *owner) {
  JSGlobalContextRef ctx = JSGlobalContextCreateInGroup(group, NULL);
  host_entry *e = ulx_alloc(sizeof *e);
  e->ctx = ctx;
  e->host = *host;
  e->owner = owner;
  pthread_mutex_lock(&hosts_lock);
  e->next = hosts;
  hosts = e;
  pthread_mutex_unlock(&hosts_lock);

  JSObjectRef global = JSContextGetGlobalObject(ctx);
  set_property(ctx, global, "window", global);
  JSObjectRef console = JSObjectMake(ctx, NULL, NULL);
  add_function(ctx, console, "log", console_log);
  add_function(ctx, console, "info", console_info);
  add_function(ctx, console, "warn", console_warn);
  add_function(ctx, console, "error", console_error);
  add_function(ctx, console, "debug", console_debug);
  set_property(ctx, global, "console", console);
  add_function(ctx, global, "open", window_open);
  return ctx;
}

ULX_API void ulx_js_context_destroy(JSGlobalContextRef ctx) {
  if (!ctx) return;
  pthread_mutex_lock(&hosts_lock);
  for (host_entry **p = &hosts; *p; p = &(*p)->next)
    if ((*p)->ctx == ctx) {
      host_entry *e = *p;
      *p = e->next;
      free(e);
      break;
    }
  pthread_mutex_unlock(&hosts_lock);
  JSGlobalContextRelease(ctx);
}

static unsigned number_property(JSContextRef ctx, JSValueRef value, const char *name) {
  if (!JSValueIsObject(ctx, value)) return 0;
  JSStringRef n = JSStringCreateWithUTF8CString(name);
  JSValueRef v = JSObjectGetProperty(ctx, (JSObjectRef)value, n, NULL);
  JSStringRelease(n);
  if (!v || !JSValueIsNumber(ctx, v)) return 0;
  double d = JSValueToNumber(ctx, v, NULL);
  return d > 0 ? (unsigned)d : 0;
}

ULX_API bool ulx_js_evaluate(JSGlobalContextRef ctx, const char *src, size_t len,
                             const char *source_url, int first_line, char **text,
                             unsigned *line, unsigned *column) {
  char *code = ulx_strndup(src, len);
  JSStringRef script = JSStringCreateWithUTF8CString(code);
  free(code);
  JSStringRef url = source_url && *source_url ? JSStringCreateWithUTF8CString(source_url) : NULL;
  JSValueRef exception = NULL;
  JSValueRef result = JSEvaluateScript(ctx, script, NULL, url, first_line > 0 ? first_line : 1,
                                       &exception);
  JSStringRelease(script);
  if (url) JSStringRelease(url);
  if (!exception) {
    *text = value_text(ctx, result, &exception);
    if (!exception) return true;
  }
  char *message = value_text(ctx, exception, NULL);
  *text = message ? message : ulx_strndup("Error", 5);
  if (line) *line = number_property(ctx, exception, "line");
  if (column) *column = number_property(ctx, exception, "column");
  return false;
}

ULX_API void ulx_js_collect(JSGlobalContextRef ctx) {
  if (ctx) JSGarbageCollect(ctx);
}

/* ---- plain HTML text scans -------------------------------------------------------------------- */

#define NOT_FOUND ((size_t)-1)

static size_t find_ci(const char *s, size_t len, size_t from, const char *needle) {
  size_t n = strlen(needle);
  for (size_t i = from; i + n <= len; i++)
    if (strncasecmp(s + i, needle, n) == 0) return i;
  return NOT_FOUND;
}

static size_t find_char(const char *s, size_t len, size_t from, char c) {
  for (size_t i = from; i < len; i++)
    if (s[i] == c) return i;
  return NOT_FOUND;
}

/* Looks up attribute `name` in the text of a start tag; copies its value (may be empty). */
static bool attribute(const char *attrs, size_t len, const char *name, char *value, size_t cap) {
  size_t n = strlen(name);
  for (size_t i = 0; i + n <= len; i++) {
    if (strncasecmp(attrs + i, name, n) != 0) continue;
    if (i > 0 && !isspace((unsigned char)attrs[i - 1])) continue;
    size_t j = i + n;
    if (j < len && !isspace((unsigned char)attrs[j]) && attrs[j] != '=' && attrs[j] != '/' &&
        attrs[j] != '>')
      continue;
    while (j < len && isspace((unsigned char)attrs[j])) j++;
    size_t k = 0;
    if (j < len && attrs[j] == '=') {
      j++;
      while (j < len && isspace((unsigned char)attrs[j])) j++;
      char quote = j < len && (attrs[j] == '"' || attrs[j] == '\'') ? attrs[j++] : 0;
      while (j < len && (quote ? attrs[j] != quote : !isspace((unsigned char)attrs[j]))) {
        if (k + 1 < cap) value[k++] = attrs[j];
        j++;
      }
    }
    value[k] = 0;
    return true;
  }
  return false;
}

static bool is_script_type(const char *type) {
  return !*type || strcasestr(type, "javascript") || strcasestr(type, "ecmascript") ||
         !strcasecmp(type, "module");
}

ULX_API bool ulx_html_next_script(const char *html, size_t len, size_t *pos, size_t *start,
                                  size_t *end, int *line) {
  size_t p = *pos;
  for (;;) {
    size_t open = find_ci(html, len, p, "<script");
    if (open == NOT_FOUND) return false;
    size_t after = open + 7;
    if (after < len && !isspace((unsigned char)html[after]) && html[after] != '>' &&
        html[after] != '/') {
      p = after;
      continue;
    }
    size_t gt = find_char(html, len, after, '>');
    if (gt == NOT_FOUND) return false;
    size_t close = find_ci(html, len, gt + 1, "</script");
    if (close == NOT_FOUND) close = len;
    size_t close_gt = find_char(html, len, close, '>');
    p = close_gt == NOT_FOUND ? len : close_gt + 1;
    char type[64];
    char src[8];
    bool has_type = attribute(html + after, gt - after, "type", type, sizeof type);
    if (attribute(html + after, gt - after, "src", src, sizeof src)) continue;
    if (has_type && !is_script_type(type)) continue;
    int lines = 1;
    for (size_t i = 0; i <= gt; i++) lines += html[i] == '\n';
    *start = gt + 1;
    *end = close;
    *line = lines;
    *pos = p;
    return true;
  }
}

ULX_API char *ulx_html_title(const char *html, size_t len) {
  size_t open = find_ci(html, len, 0, "<title");
  if (open == NOT_FOUND) return NULL;
  size_t gt = find_char(html, len, open, '>');
  if (gt == NOT_FOUND) return NULL;
  size_t close = find_ci(html, len, gt + 1, "</title");
  if (close == NOT_FOUND) close = len;
  char *out = ulx_alloc(close - gt);
  size_t k = 0;
  static const struct { const char *entity; char c; } entities[] = {
      {"&amp;", '&'}, {"&lt;", '<'}, {"&gt;", '>'}, {"&quot;", '"'}, {"&#39;", '\''}};
  for (size_t i = gt + 1; i < close; i++) {
    char c = html[i];
    if (isspace((unsigned char)c)) {
      if (k && out[k - 1] != ' ') out[k++] = ' '; /* collapse runs of white space */
      continue;
    }
    if (c == '&')
      for (size_t e = 0; e < sizeof entities / sizeof *entities; e++) {
        size_t n = strlen(entities[e].entity);
        if (i + n <= close && strncmp(html + i, entities[e].entity, n) == 0) {
          c = entities[e].c;
          i += n - 1;
          break;
        }
      }
    out[k++] = c;
  }
  while (k && out[k - 1] == ' ') k--;
  out[k] = 0;
  return out;
}
