/*
 * libfilelib: the native half of com.selrovio.chizroid.FileLib, used by CacheCapacityHelper to
 * count, summarise and delete the tile cache files.
 *
 * Tile files are named "<prefix>-<x>-<y>-<zoom>" with x, y and zoom in upper-case hex
 * (ImageLoader2.makeCacheKey, TileImageLoader.buildCacheName). They lie in the directory that a
 * base path names and in its numbered siblings: ".../D" stands for ".../D00" ... ".../D99"
 * (ImageCache.cachePath). Meta files sit in "M" subdirectories and are not tiles.
 *
 * Summaries and area lists are little-endian int32 records, as TrackStore.readInt32 and
 * writeInt32Alt read and write them.
 */
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <limits.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define MAX_DEPTH 20

typedef struct {
    int32_t x, y, count;
} area_t;

typedef struct {
    area_t *areas;
    size_t n, cap;
} area_list;

typedef struct {
    const char *cancel_path;
    const char *prog_path;
    int level;
    int level_restricted;
    long done;
    int cancelled;
    area_list *summary;       /* createSummaryByName: areas counted */
    const area_list *targets; /* deleteFileInSummaryXy: areas to delete */
} scan_t;

static int cancelled(scan_t *s) {
    if (!s->cancelled && s->cancel_path && access(s->cancel_path, F_OK) == 0) {
        s->cancelled = 1;
    }
    return s->cancelled;
}

static void progress(scan_t *s) {
    if (s->prog_path && s->done % 200 == 0) {
        FILE *f = fopen(s->prog_path, "w");
        if (f) {
            fprintf(f, "%ld", s->done);
            fclose(f);
        }
    }
}

/* Reads x, y and zoom from the last three '-' fields of a tile name. */
static int parse_tile(const char *name, long *x, long *y, long *z) {
    const char *dash[3];
    int found = 0;
    for (const char *p = name + strlen(name); p > name && found < 3;) {
        p--;
        if (*p == '-') dash[found++] = p;
    }
    if (found < 3) return 0;
    char *end;
    *z = strtol(dash[0] + 1, &end, 16);
    if (end == dash[0] + 1 || (*end != '\0' && *end != '.')) return 0;
    *y = strtol(dash[1] + 1, &end, 16);
    if (end != dash[0]) return 0;
    *x = strtol(dash[2] + 1, &end, 16);
    if (end != dash[1]) return 0;
    return *z >= 0 && *z <= 30;
}

/* The tile's area at the summary level: its ancestor there, or for a coarser tile its first child. */
static void area_of(long x, long y, long z, int level, int32_t *ax, int32_t *ay) {
    if (z >= level) {
        *ax = (int32_t) (x >> (z - level));
        *ay = (int32_t) (y >> (z - level));
    } else {
        *ax = (int32_t) (x << (level - z));
        *ay = (int32_t) (y << (level - z));
    }
}

static area_t *find_area(const area_list *l, int32_t x, int32_t y) {
    for (size_t i = 0; i < l->n; i++) {
        if (l->areas[i].x == x && l->areas[i].y == y) return &l->areas[i];
    }
    return NULL;
}

static int add_area(area_list *l, int32_t x, int32_t y) {
    area_t *a = find_area(l, x, y);
    if (a) {
        a->count++;
        return 1;
    }
    if (l->n == l->cap) {
        size_t cap = l->cap ? l->cap * 2 : 64;
        area_t *na = realloc(l->areas, cap * sizeof(area_t));
        if (!na) return 0;
        l->areas = na;
        l->cap = cap;
    }
    l->areas[l->n].x = x;
    l->areas[l->n].y = y;
    l->areas[l->n].count = 1;
    l->n++;
    return 1;
}

/* Calls visit on every regular file under dir; returns -1 when stopped (cancel or error). */
static int walk(scan_t *s, const char *dir, int depth, int (*visit)(scan_t *, const char *, const char *)) {
    if (depth > MAX_DEPTH) return 0;
    DIR *d = opendir(dir);
    if (!d) return 0;
    struct dirent *e;
    char path[PATH_MAX];
    int rc = 0;
    while (rc == 0 && (e = readdir(d)) != NULL) {
        if (strcmp(e->d_name, ".") == 0 || strcmp(e->d_name, "..") == 0) continue;
        if (cancelled(s)) {
            rc = -1;
            break;
        }
        snprintf(path, sizeof path, "%s/%s", dir, e->d_name);
        struct stat st;
        if (stat(path, &st) != 0) continue;
        if (S_ISDIR(st.st_mode)) {
            if (strcmp(e->d_name, "M") != 0) rc = walk(s, path, depth + 1, visit);
        } else if (S_ISREG(st.st_mode)) {
            rc = visit(s, path, e->d_name);
        }
    }
    closedir(d);
    return rc;
}

/* The base path's own directory and its siblings that extend its name (".../D" -> ".../D07"). */
static int walk_base(scan_t *s, const char *base, int (*visit)(scan_t *, const char *, const char *)) {
    char parent[PATH_MAX], path[PATH_MAX];
    size_t len = strlen(base);
    while (len > 1 && base[len - 1] == '/') len--;
    if (len >= sizeof parent) return -1;
    memcpy(parent, base, len);
    parent[len] = '\0';
    char *slash = strrchr(parent, '/');
    const char *prefix;
    if (slash) {
        *slash = '\0';
        prefix = slash + 1;
        if (parent[0] == '\0') strcpy(parent, "/");
    } else {
        prefix = parent;
    }
    char prefix_copy[PATH_MAX];
    strcpy(prefix_copy, prefix);
    DIR *d = opendir(slash ? parent : ".");
    if (!d) return 0;
    struct dirent *e;
    int rc = 0;
    size_t plen = strlen(prefix_copy);
    while (rc == 0 && (e = readdir(d)) != NULL) {
        if (strncmp(e->d_name, prefix_copy, plen) != 0) continue;
        snprintf(path, sizeof path, "%s/%s", slash ? parent : ".", e->d_name);
        struct stat st;
        if (stat(path, &st) == 0 && S_ISDIR(st.st_mode)) rc = walk(s, path, 1, visit);
    }
    closedir(d);
    return rc;
}

static int visit_summary(scan_t *s, const char *path, const char *name) {
    long x, y, z;
    (void) path;
    if (!parse_tile(name, &x, &y, &z)) return 0;
    int32_t ax, ay;
    area_of(x, y, z, s->level, &ax, &ay);
    if (!add_area(s->summary, ax, ay)) return -1;
    s->done++;
    progress(s);
    return 0;
}

static int visit_delete(scan_t *s, const char *path, const char *name) {
    long x, y, z;
    if (!parse_tile(name, &x, &y, &z)) return 0;
    if (s->level_restricted && z < s->level) return 0;
    int32_t ax, ay;
    area_of(x, y, z, s->level, &ax, &ay);
    if (!find_area(s->targets, ax, ay)) return 0;
    if (unlink(path) == 0) {
        char meta[PATH_MAX];
        const char *slash = strrchr(path, '/');
        snprintf(meta, sizeof meta, "%.*s/M/%s", (int) (slash - path), path, name);
        unlink(meta);
        s->done++;
        progress(s);
    }
    return 0;
}

static void put_le32(unsigned char *b, int32_t v) {
    uint32_t u = (uint32_t) v;
    b[0] = u & 0xff;
    b[1] = (u >> 8) & 0xff;
    b[2] = (u >> 16) & 0xff;
    b[3] = (u >> 24) & 0xff;
}

static int32_t get_le32(const unsigned char *b) {
    return (int32_t) ((uint32_t) b[0] | ((uint32_t) b[1] << 8) | ((uint32_t) b[2] << 16) | ((uint32_t) b[3] << 24));
}

/* A copy of a Java string, or NULL for a null reference. */
static char *dup_string(JNIEnv *env, jstring js) {
    if (js == NULL) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, js, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, js, c);
    return r;
}

static long count_files(const char *dir, int depth, int max_depth, const char *suffix, int *stopped) {
    DIR *d = opendir(dir);
    if (!d) return 0;
    struct dirent *e;
    char path[PATH_MAX];
    long n = 0;
    size_t slen = strlen(suffix);
    while ((e = readdir(d)) != NULL) {
        if (strcmp(e->d_name, ".") == 0 || strcmp(e->d_name, "..") == 0) continue;
        snprintf(path, sizeof path, "%s/%s", dir, e->d_name);
        struct stat st;
        if (stat(path, &st) != 0) continue;
        if (S_ISDIR(st.st_mode)) {
            if (depth >= max_depth) {
                *stopped = 1;
            } else {
                n += count_files(path, depth + 1, max_depth, suffix, stopped);
            }
        } else if (S_ISREG(st.st_mode)) {
            size_t nlen = strlen(e->d_name);
            if (nlen >= slen && strcmp(e->d_name + nlen - slen, suffix) == 0) n++;
        }
    }
    closedir(d);
    return n;
}

/*
 * Counts the files under dirPath that end with suffix ("" for all), maxDepth directories deep.
 * A count cut short by the depth limit comes back negative.
 */
JNIEXPORT jlong JNICALL Java_com_selrovio_chizroid_FileLib_countFileRecursive(JNIEnv *env, jobject self,
        jstring dirPath, jint maxDepth, jstring suffix) {
    (void) self;
    char *dir = dup_string(env, dirPath);
    char *suf = suffix ? dup_string(env, suffix) : strdup("");
    int stopped = 0;
    long n = dir ? count_files(dir, 0, maxDepth, suf, &stopped) : 0;
    free(dir);
    free(suf);
    return stopped ? -n : n;
}

/*
 * Counts the tiles under basePath per area of the given level and writes the areas to outPath as
 * (x, y, count) records. forceSummary, filter1 and filter2 are the caller's options: every tile
 * name is summarised whatever they are. Returns the number of tiles, or -1 when cancelled
 * (cancelPath exists) or the output cannot be written.
 */
JNIEXPORT jlong JNICALL Java_com_selrovio_chizroid_FileLib_createSummaryByName(JNIEnv *env, jobject self,
        jstring basePath, jint forceSummary, jint filter1, jint filter2, jint level,
        jstring outPath, jstring progPath, jstring cancelPath) {
    (void) self;
    (void) forceSummary;
    (void) filter1;
    (void) filter2;
    char *base = dup_string(env, basePath), *out = dup_string(env, outPath);
    char *prog = dup_string(env, progPath), *cancel = dup_string(env, cancelPath);
    area_list summary = {0};
    scan_t s = {0};
    s.cancel_path = cancel;
    s.prog_path = prog;
    s.level = level;
    s.summary = &summary;
    long result = base ? walk_base(&s, base, visit_summary) : -1;
    if (result == 0) {
        FILE *f = out ? fopen(out, "wb") : NULL;
        if (!f) {
            result = -1;
        } else {
            unsigned char rec[12];
            for (size_t i = 0; i < summary.n; i++) {
                put_le32(rec, summary.areas[i].x);
                put_le32(rec + 4, summary.areas[i].y);
                put_le32(rec + 8, summary.areas[i].count);
                fwrite(rec, 1, sizeof rec, f);
            }
            if (fclose(f) != 0) result = -1;
            if (result == 0) result = s.done;
        }
    }
    free(summary.areas);
    free(base);
    free(out);
    free(prog);
    free(cancel);
    return result;
}

/*
 * Deletes the tiles under basePath whose area at the given level is listed in xyPath (an int32
 * count, then x, y pairs), with their meta files. With levelRestricted only tiles at or below that
 * level are deleted. Returns the number deleted, or -1 when the list cannot be read or the run is
 * cancelled.
 */
JNIEXPORT jlong JNICALL Java_com_selrovio_chizroid_FileLib_deleteFileInSummaryXy(JNIEnv *env, jobject self,
        jstring xyPath, jstring basePath, jint forceSummary, jint summaryOnly, jint levelRestricted, jint level,
        jstring progPath, jstring cancelPath) {
    (void) self;
    (void) forceSummary;
    (void) summaryOnly;
    char *xy = dup_string(env, xyPath), *base = dup_string(env, basePath);
    char *prog = dup_string(env, progPath), *cancel = dup_string(env, cancelPath);
    long result = -1;
    area_list targets = {0};
    FILE *f = xy ? fopen(xy, "rb") : NULL;
    if (f && base) {
        unsigned char b[8];
        if (fread(b, 1, 4, f) == 4) {
            int32_t n = get_le32(b);
            int ok = n >= 0;
            for (int32_t i = 0; ok && i < n; i++) {
                ok = fread(b, 1, 8, f) == 8 && add_area(&targets, get_le32(b), get_le32(b + 4));
            }
            if (ok) {
                scan_t s = {0};
                s.cancel_path = cancel;
                s.prog_path = prog;
                s.level = level;
                s.level_restricted = levelRestricted;
                s.targets = &targets;
                result = walk_base(&s, base, visit_delete) == 0 ? s.done : -1;
            }
        }
    }
    if (f) fclose(f);
    free(targets.areas);
    free(xy);
    free(base);
    free(prog);
    free(cancel);
    return result;
}
