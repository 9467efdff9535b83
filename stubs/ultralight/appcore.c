/*
 * appcore.c - libAppCore.so of a PLAIN STAND-IN for the native Ultralight SDK (not the real SDK).
 * For now it holds AppCore's three platform helpers, native implementations of the platform
 * roles (no upcalls), used while the host has not installed its own tables:
 *   ulEnablePlatformFileSystem(dir)  files under `dir` (file:// URLs and relative paths); an
 *                                    absolute path missing under `dir` is tried as it is
 *   ulEnablePlatformFontLoader()     font files found under the usual font directories
 *   ulEnableDefaultLogger(path)      appends log lines to that file
 * The App/Window/Overlay/Monitor/Settings part comes with its own issue; it can build on the
 * internal API of ul_stub.h (ulCreateRenderer, ulx_view_create, ulx_renderer_views, ulx_log).
 */
#include "ul_stub.h"

#include <ctype.h>
#include <ftw.h>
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
