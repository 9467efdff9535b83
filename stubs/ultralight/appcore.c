/*
 * appcore.c - libAppCore.so of a PLAIN STAND-IN for the native SDK (not the real SDK).
 * Its three platform helpers are native implementations of the platform roles (no upcalls),
 * used while the host has not installed its own tables:
 *   ulEnablePlatformFileSystem(dir)  files under `dir` (file:// URLs and relative paths); an
 *                                    absolute path missing under `dir` is tried as it is
 *   ulEnablePlatformFontLoader()     font files found under the usual font directories
 *   ulEnableDefaultLogger(path)      appends log lines to that file
 * The windowing layer is headless:
 *   Settings  values copied; ulCreateApp logs them (INFO)
 *   App       a renderer made from the Config, one main monitor; ulAppRun loops until ulAppQuit,
 *             each pass: update callback, ulUpdate, ulRender, then about one frame (16 ms) of sleep
 *   Monitor   a virtual display of 1920 x 1080 pixels at scale 2
 *   Window    virtual, no OS window (native handle NULL); created in screen units (a fullscreen
 *             one covers the monitor), pixels = screen units x the monitor's scale, placed at 0,0;
 *             HIDDEN starts it hidden; close hides it and fires the close callback. Nothing
 *             changes a window's size after creation, so the resize callback is kept, never fired
 *   Overlay   a new CPU view of its size in the app's renderer (destroyed with the overlay), or
 *             the given view (kept alive, not destroyed); resize resizes the view, focus focuses it
 */
#include "ul_stub.h"

#include <ctype.h>
#include <ftw.h>
#include <stdatomic.h>
#include <stdio.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <time.h>

static pthread_mutex_t appcore_lock = PTHREAD_MUTEX_INITIALIZER;

/* ---- file system ------------------------------------------------------------------------------ */

static char *fs_base; /* guarded by appcore_lock */

static char *join(const char *dir, const char *path) {
  while (*path == '/') path++;
  size_t n = strlen(dir);
  char *out = ulx_alloc(n + strlen(path) + 2);
  strcpy(out, dir);
  if (n && dir[n - 1] != '/') strcat(out, "/");
  strcat(out, path);
  return out;
}

static bool is_file(const char *path) {
  struct stat st;
  return stat(path, &st) == 0 && S_ISREG(st.st_mode);
}

/* The file a path names: under the base directory, else (absolute paths) the path itself. */
static char *resolve(ULString path) {
  const char *p = ulx_cstr(path);
  pthread_mutex_lock(&appcore_lock);
  char *full = join(fs_base ? fs_base : ".", p);
  pthread_mutex_unlock(&appcore_lock);
  if (p[0] == '/' && !is_file(full) && is_file(p)) {
    free(full);
    full = ulx_strndup(p, strlen(p));
  }
  return full;
}

static bool fs_file_exists(ULString path) {
  char *full = resolve(path);
  bool exists = is_file(full);
  free(full);
  return exists;
}

static ULString fs_mime_type(ULString path) {
  static const struct { const char *ext, *mime; } types[] = {
      {"html", "text/html"}, {"htm", "text/html"}, {"css", "text/css"},
      {"js", "application/javascript"}, {"mjs", "application/javascript"},
      {"json", "application/json"}, {"txt", "text/plain"}, {"xml", "application/xml"},
      {"svg", "image/svg+xml"}, {"png", "image/png"}, {"jpg", "image/jpeg"},
      {"jpeg", "image/jpeg"}, {"gif", "image/gif"}, {"webp", "image/webp"},
      {"ttf", "font/ttf"}, {"otf", "font/otf"}, {"woff", "font/woff"}, {"woff2", "font/woff2"}};
  const char *dot = strrchr(ulx_cstr(path), '.');
  for (size_t i = 0; dot && i < sizeof types / sizeof *types; i++)
    if (!strcasecmp(dot + 1, types[i].ext)) return ulx_string(types[i].mime);
  return ulx_string("application/octet-stream");
}

static ULString fs_charset(ULString path) {
  (void)path;
  return ulx_string("utf-8");
}

static void free_file_data(void *user_data, void *data) {
  (void)user_data;
  free(data);
}

static ULBuffer fs_open_file(ULString path) {
  char *full = resolve(path);
  FILE *f = fopen(full, "rb");
  free(full);
  if (!f) return NULL;
  size_t cap = 65536, len = 0, n;
  char *data = ulx_alloc(cap);
  while ((n = fread(data + len, 1, cap - len, f)) > 0) {
    len += n;
    if (len == cap) {
      char *grown = ulx_alloc(cap * 2);
      memcpy(grown, data, len);
      free(data);
      data = grown;
      cap *= 2;
    }
  }
  bool failed = ferror(f);
  fclose(f);
  if (failed) {
    free(data);
    return NULL;
  }
  return ulCreateBuffer(data, len, NULL, free_file_data);
}

UL_API void ulEnablePlatformFileSystem(ULString base_dir) {
  pthread_mutex_lock(&appcore_lock);
  free(fs_base);
  fs_base = ulx_strndup(ulx_cstr(base_dir), ulStringGetLength(base_dir));
  pthread_mutex_unlock(&appcore_lock);
  static const ULFileSystem fs = {fs_file_exists, fs_mime_type, fs_charset, fs_open_file};
  ulx_set_builtin_file_system(&fs);
}

/* ---- logger ------------------------------------------------------------------------------------ */

static FILE *log_file; /* guarded by appcore_lock */

static void log_message(int level, ULString message) {
  static const char *levels[] = {"ERROR", "WARNING", "INFO"};
  char stamp[32];
  time_t now = time(NULL);
  struct tm tm;
  strftime(stamp, sizeof stamp, "%Y-%m-%d %H:%M:%S", localtime_r(&now, &tm));
  pthread_mutex_lock(&appcore_lock);
  if (log_file) {
    fprintf(log_file, "[%s] [%s] %s\n", stamp, level >= 0 && level < 3 ? levels[level] : "INFO",
            ulx_cstr(message));
    fflush(log_file);
  }
  pthread_mutex_unlock(&appcore_lock);
}

UL_API void ulEnableDefaultLogger(ULString log_path) {
  FILE *f = fopen(ulx_cstr(log_path), "a");
  if (!f) {
    fprintf(stderr, "ulEnableDefaultLogger: cannot open %s\n", ulx_cstr(log_path));
    return;
  }
  pthread_mutex_lock(&appcore_lock);
  if (log_file) fclose(log_file);
  log_file = f;
  pthread_mutex_unlock(&appcore_lock);
  static const ULLogger logger = {log_message};
  ulx_set_builtin_logger(&logger);
}

/* ---- font loader ------------------------------------------------------------------------------ */

/* The font file whose name fits family/weight/italic best; NULL when there are no font files. */
static struct { char want[128]; int weight; bool italic; int best_score; char *best; } search;

static void squeeze(const char *in, char *out, size_t cap) { /* lower-case letters and digits */
  size_t k = 0;
  for (; *in && k + 1 < cap; in++)
    if (isalnum((unsigned char)*in)) out[k++] = (char)tolower((unsigned char)*in);
  out[k] = 0;
}

static int visit(const char *path, const struct stat *st, int type, struct FTW *ftw) {
  (void)st;
  if (type != FTW_F) return 0;
  const char *base = path + ftw->base, *dot = strrchr(base, '.');
  if (!dot || (strcasecmp(dot, ".ttf") && strcasecmp(dot, ".otf") && strcasecmp(dot, ".ttc")))
    return 0;
  char name[256];
  squeeze(base, name, sizeof name);
  bool bold = strstr(name, "bold") != NULL, italic = strstr(name, "italic") || strstr(name, "oblique");
  int score = (search.want[0] && strstr(name, search.want) ? 100 : 0) +
              ((search.weight >= 600) == bold ? 10 : 0) + (search.italic == italic ? 10 : 0);
  if (score > search.best_score || (score == search.best_score && strcmp(path, search.best) < 0)) {
    free(search.best);
    search.best = ulx_strndup(path, strlen(path));
    search.best_score = score;
  }
  return 0;
}

static ULString fonts_fallback(void) { return ulx_string("Arial"); }

static ULString fonts_fallback_for_characters(ULString characters, int weight, bool italic) {
  (void)characters; (void)weight; (void)italic;
  return fonts_fallback();
}

static ULFontFile fonts_load(ULString family, int weight, bool italic) {
  pthread_mutex_lock(&appcore_lock);
  squeeze(ulx_cstr(family), search.want, sizeof search.want);
  search.weight = weight;
  search.italic = italic;
  search.best_score = -1;
  search.best = NULL;
  const char *home = getenv("HOME");
  char dirs[4][512] = {"/usr/share/fonts", "/usr/local/share/fonts", "", ""};
  if (home) {
    snprintf(dirs[2], sizeof dirs[2], "%s/.local/share/fonts", home);
    snprintf(dirs[3], sizeof dirs[3], "%s/.fonts", home);
  }
  for (int i = 0; i < 4; i++)
    if (dirs[i][0]) nftw(dirs[i], visit, 16, FTW_PHYS);
  char *best = search.best;
  search.best = NULL;
  pthread_mutex_unlock(&appcore_lock);
  if (!best) return NULL;
  ULString path = ulx_string(best);
  ULFontFile file = ulFontFileCreateFromFilePath(path);
  ulDestroyString(path);
  free(best);
  return file;
}

UL_API void ulEnablePlatformFontLoader(void) {
  static const ULFontLoader loader = {fonts_fallback, fonts_fallback_for_characters, fonts_load};
  ulx_set_builtin_font_loader(&loader);
}

/* ---- settings ---------------------------------------------------------------------------------- */

typedef struct ul_settings {
  ULString developer_name, app_name, file_system_path;
  bool load_shaders_from_file_system, force_cpu_renderer;
} *ULSettings;

UL_API ULSettings ulCreateSettings(void) {
  ULSettings s = ulx_alloc(sizeof *s);
  s->developer_name = ulx_string("");
  s->app_name = ulx_string("");
  s->file_system_path = ulx_string("");
  return s;
}

UL_API void ulDestroySettings(ULSettings s) {
  if (!s) return;
  ulDestroyString(s->developer_name);
  ulDestroyString(s->app_name);
  ulDestroyString(s->file_system_path);
  free(s);
}

UL_API void ulSettingsSetDeveloperName(ULSettings s, ULString name) {
  if (s) ulx_string_set(&s->developer_name, ulx_cstr(name));
}
UL_API void ulSettingsSetAppName(ULSettings s, ULString name) {
  if (s) ulx_string_set(&s->app_name, ulx_cstr(name));
}
UL_API void ulSettingsSetFileSystemPath(ULSettings s, ULString path) {
  if (s) ulx_string_set(&s->file_system_path, ulx_cstr(path));
}
UL_API void ulSettingsSetLoadShadersFromFileSystem(ULSettings s, bool enabled) {
  if (s) s->load_shaders_from_file_system = enabled;
}
UL_API void ulSettingsSetForceCPURenderer(ULSettings s, bool force_cpu) {
  if (s) s->force_cpu_renderer = force_cpu;
}

/* ---- app and monitor --------------------------------------------------------------------------- */

typedef struct ul_app *ULApp;
typedef struct ul_monitor { ULApp app; double scale; uint32_t width, height; } *ULMonitor;

struct ul_app {
  ULSettings settings;
  ULRenderer renderer;
  struct ul_monitor monitor;
  void (*update)(void *user_data);
  void *update_ud;
  atomic_bool running, quit;
};

UL_API ULApp ulCreateApp(ULSettings settings, ULConfig config) {
  ULApp app = ulx_alloc(sizeof *app);
  app->settings = ulCreateSettings();
  if (settings) {
    ulSettingsSetDeveloperName(app->settings, settings->developer_name);
    ulSettingsSetAppName(app->settings, settings->app_name);
    ulSettingsSetFileSystemPath(app->settings, settings->file_system_path);
    app->settings->load_shaders_from_file_system = settings->load_shaders_from_file_system;
    app->settings->force_cpu_renderer = settings->force_cpu_renderer;
  }
  app->renderer = ulCreateRenderer(config);
  app->monitor = (struct ul_monitor){app, 2.0, 1920, 1080};
  ULSettings s = app->settings;
  ulx_log(UL_LOG_INFO,
          "App created: developer \"%s\", app \"%s\", file system path \"%s\", "
          "shaders from file system %s, CPU renderer forced %s",
          ulx_cstr(s->developer_name), ulx_cstr(s->app_name), ulx_cstr(s->file_system_path),
          s->load_shaders_from_file_system ? "yes" : "no", s->force_cpu_renderer ? "yes" : "no");
  return app;
}

UL_API void ulDestroyApp(ULApp app) {
  if (!app) return;
  ulDestroyRenderer(app->renderer);
  ulDestroySettings(app->settings);
  free(app);
}

UL_API void ulAppSetUpdateCallback(ULApp app, void (*callback)(void *), void *user_data) {
  if (!app) return;
  app->update = callback;
  app->update_ud = user_data;
}

UL_API bool ulAppIsRunning(ULApp app) { return app && app->running; }
UL_API ULMonitor ulAppGetMainMonitor(ULApp app) { return app ? &app->monitor : NULL; }
UL_API ULRenderer ulAppGetRenderer(ULApp app) { return app ? app->renderer : NULL; }

UL_API void ulAppRun(ULApp app) {
  if (!app || app->running) return;
  app->running = true;
  while (!app->quit) {
    if (app->update) app->update(app->update_ud);
    ulUpdate(app->renderer);
    ulRender(app->renderer);
    if (!app->quit) nanosleep(&(struct timespec){0, 16000000}, NULL);
  }
  app->quit = false;
  app->running = false;
}

UL_API void ulAppQuit(ULApp app) {
  if (app) app->quit = true;
}

UL_API double ulMonitorGetScale(ULMonitor m) { return m ? m->scale : 1.0; }
UL_API uint32_t ulMonitorGetWidth(ULMonitor m) { return m ? m->width : 0; }
UL_API uint32_t ulMonitorGetHeight(ULMonitor m) { return m ? m->height : 0; }

/* ---- windows ----------------------------------------------------------------------------------- */

enum { WINDOW_HIDDEN = 16 };

typedef struct ul_window *ULWindow;
struct ul_window {
  ULMonitor monitor;
  uint32_t screen_width, screen_height;
  int x, y, cursor;
  bool fullscreen, visible;
  char *title;
  void (*on_close)(void *user_data, ULWindow window);
  void *close_ud;
  void (*on_resize)(void *user_data, ULWindow window, uint32_t width, uint32_t height);
  void *resize_ud;
};

static int rounded(double d) { return (int)(d < 0 ? d - 0.5 : d + 0.5); }

UL_API int ulWindowScreenToPixels(ULWindow w, int value) {
  return w ? rounded(value * w->monitor->scale) : value;
}
UL_API int ulWindowPixelsToScreen(ULWindow w, int value) {
  return w ? rounded(value / w->monitor->scale) : value;
}

UL_API ULWindow ulCreateWindow(ULMonitor monitor, uint32_t width, uint32_t height, bool fullscreen,
                               uint32_t flags) {
  if (!monitor) return NULL;
  ULWindow w = ulx_alloc(sizeof *w);
  w->monitor = monitor;
  w->fullscreen = fullscreen;
  w->screen_width = fullscreen ? (uint32_t)rounded(monitor->width / monitor->scale) : width;
  w->screen_height = fullscreen ? (uint32_t)rounded(monitor->height / monitor->scale) : height;
  w->visible = !(flags & WINDOW_HIDDEN);
  w->title = ulx_strndup("", 0);
  return w;
}

UL_API void ulDestroyWindow(ULWindow w) {
  if (!w) return;
  free(w->title);
  free(w);
}

UL_API void ulWindowSetCloseCallback(ULWindow w, void (*callback)(void *, ULWindow),
                                     void *user_data) {
  if (!w) return;
  w->on_close = callback;
  w->close_ud = user_data;
}

UL_API void ulWindowSetResizeCallback(ULWindow w,
                                      void (*callback)(void *, ULWindow, uint32_t, uint32_t),
                                      void *user_data) {
  if (!w) return;
  w->on_resize = callback;
  w->resize_ud = user_data;
}

UL_API uint32_t ulWindowGetScreenWidth(ULWindow w) { return w ? w->screen_width : 0; }
UL_API uint32_t ulWindowGetScreenHeight(ULWindow w) { return w ? w->screen_height : 0; }
UL_API uint32_t ulWindowGetWidth(ULWindow w) {
  return w ? (uint32_t)ulWindowScreenToPixels(w, (int)w->screen_width) : 0;
}
UL_API uint32_t ulWindowGetHeight(ULWindow w) {
  return w ? (uint32_t)ulWindowScreenToPixels(w, (int)w->screen_height) : 0;
}

UL_API void ulWindowMoveTo(ULWindow w, int x, int y) {
  if (!w) return;
  w->x = x;
  w->y = y;
}

UL_API void ulWindowMoveToCenter(ULWindow w) {
  if (!w) return;
  ulWindowMoveTo(w, (ulWindowPixelsToScreen(w, (int)w->monitor->width) - (int)w->screen_width) / 2,
                 (ulWindowPixelsToScreen(w, (int)w->monitor->height) - (int)w->screen_height) / 2);
}

UL_API int ulWindowGetPositionX(ULWindow w) { return w ? w->x : 0; }
UL_API int ulWindowGetPositionY(ULWindow w) { return w ? w->y : 0; }
UL_API bool ulWindowIsFullscreen(ULWindow w) { return w && w->fullscreen; }
UL_API double ulWindowGetScale(ULWindow w) { return w ? w->monitor->scale : 1.0; }

UL_API void ulWindowSetTitle(ULWindow w, const char *title) {
  if (!w) return;
  free(w->title);
  w->title = ulx_strndup(title ? title : "", title ? strlen(title) : 0);
}

UL_API void ulWindowSetCursor(ULWindow w, int cursor) {
  if (w) w->cursor = cursor;
}

UL_API void ulWindowShow(ULWindow w) {
  if (w) w->visible = true;
}
UL_API void ulWindowHide(ULWindow w) {
  if (w) w->visible = false;
}
UL_API bool ulWindowIsVisible(ULWindow w) { return w && w->visible; }

/* The callback may destroy the window, so nothing touches it afterwards. */
UL_API void ulWindowClose(ULWindow w) {
  if (!w) return;
  w->visible = false;
  if (w->on_close) w->on_close(w->close_ud, w);
}

UL_API void *ulWindowGetNativeHandle(ULWindow w) {
  (void)w;
  return NULL;
}

/* ---- overlays ---------------------------------------------------------------------------------- */

typedef struct ul_overlay {
  ULView view;
  bool owns_view, hidden;
  int x, y;
} *ULOverlay;

static ULOverlay overlay_new(ULView view, bool owns_view, int x, int y) {
  if (!view) return NULL;
  ULOverlay o = ulx_alloc(sizeof *o);
  *o = (struct ul_overlay){view, owns_view, false, x, y};
  return o;
}

UL_API ULOverlay ulCreateOverlay(ULWindow w, uint32_t width, uint32_t height, int x, int y) {
  if (!w) return NULL;
  return overlay_new(ulx_view_create(w->monitor->app->renderer, width, height, false, false), true,
                     x, y);
}

UL_API ULOverlay ulCreateOverlayWithView(ULWindow w, ULView view, int x, int y) {
  if (!w || !view) return NULL;
  ulx_view_retain(view); /* the caller still owns it; it stays valid while the overlay lives */
  return overlay_new(view, false, x, y);
}

UL_API void ulDestroyOverlay(ULOverlay o) {
  if (!o) return;
  if (o->owns_view) ulDestroyView(o->view);
  else ulx_view_release(o->view);
  free(o);
}

UL_API ULView ulOverlayGetView(ULOverlay o) { return o ? o->view : NULL; }
UL_API uint32_t ulOverlayGetWidth(ULOverlay o) { return o ? ulViewGetWidth(o->view) : 0; }
UL_API uint32_t ulOverlayGetHeight(ULOverlay o) { return o ? ulViewGetHeight(o->view) : 0; }
UL_API int ulOverlayGetX(ULOverlay o) { return o ? o->x : 0; }
UL_API int ulOverlayGetY(ULOverlay o) { return o ? o->y : 0; }

UL_API void ulOverlayMoveTo(ULOverlay o, int x, int y) {
  if (!o) return;
  o->x = x;
  o->y = y;
}

UL_API void ulOverlayResize(ULOverlay o, uint32_t width, uint32_t height) {
  if (o) ulViewResize(o->view, width, height);
}

UL_API bool ulOverlayIsHidden(ULOverlay o) { return o && o->hidden; }
UL_API void ulOverlayHide(ULOverlay o) {
  if (o) o->hidden = true;
}
UL_API void ulOverlayShow(ULOverlay o) {
  if (o) o->hidden = false;
}

UL_API bool ulOverlayHasFocus(ULOverlay o) { return o && ulViewHasFocus(o->view); }
UL_API void ulOverlayFocus(ULOverlay o) {
  if (o) ulViewFocus(o->view);
}
UL_API void ulOverlayUnfocus(ULOverlay o) {
  if (o) ulViewUnfocus(o->view);
}
