/*
 * Working replacement for BashoAndroidKit, basho's native core, whose source is not in this
 * repository: the JNI functions that BashoKit.kt binds, written on Debian's libssh (SSH sessions and
 * one-shot commands), libvterm (the terminal screen) and cJSON (OSC 52 clipboard sets and
 * notification escapes from the host). Mosh (kind 2) hands on to Debian's mosh: mosh-server is
 * started over SSH and mosh-client runs on a local PTY. Eternal Terminal (kind 1) has no served
 * package, and a client and server for it would outgrow the switch and two fields that ask for it:
 * here an ET session is carried over SSH as kind 0 is, and its server port and etterminal path are
 * taken and not used. Built by the Maven build into target/native/libBashoAndroidKit.so.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <cjson/cJSON.h>
#include <libssh/libssh.h>
#include <vterm.h>
#include <errno.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <pty.h>
#include <signal.h>
#include <sys/ioctl.h>
#include <sys/wait.h>
#include <unistd.h>
#include <stdarg.h>
#include <stddef.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

enum { STATE_IDLE, STATE_CONNECTING, STATE_CONNECTED, STATE_CLOSED };
enum { ATTR_WIDE = 1, ATTR_BOLD = 2, ATTR_ITALIC = 4, ATTR_UNDERLINE = 8, ATTR_REVERSE = 16 };

typedef struct {
    char *host, *user, *password, *key_pem, *home_dir;
    int port;
} Conn;

typedef struct Session {
    pthread_mutex_t mu;
    VTerm *vt;
    VTermScreen *screen;
    int state, version, cursor_visible;
    char *last_error, *title;
    /* Bytes that libvterm produced for the remote (keys, mouse, replies), sent by flush(). */
    char *out;
    size_t out_len, out_cap;
    /* OSC scanner: 0 text, 1 after ESC, 2 in an OSC, 3 ESC inside an OSC. */
    int osc_state;
    char *osc;
    size_t osc_len, osc_cap;
    char *clipboard;
    cJSON *notifications;
    Conn conn;
    char *startup;
    ssh_channel chan;
    /* Mosh: the PTY that mosh-client runs on, -1 otherwise. */
    int pty_fd;
    pthread_t thread;
    int thread_started;
    volatile int stop;
    struct Session *next;
} Session;

/* ── strings ───────────────────────────────────────────────────────── */

static char *dup_or_null(const char *s) { return s ? strdup(s) : NULL; }

static char *fmt(const char *f, ...) {
    va_list ap;
    va_start(ap, f);
    char *s = NULL;
    if (vasprintf(&s, f, ap) < 0) s = NULL;
    va_end(ap);
    return s;
}

/* Appends bytes to a growing buffer. */
static void out_cb_to(char **buf, size_t *len, size_t *cap, const char *bytes, size_t n) {
    if (*len + n > *cap) { *cap = (*len + n) * 2; *buf = realloc(*buf, *cap); }
    memcpy(*buf + *len, bytes, n);
    *len += n;
}

/* Writes one code point as UTF-8 and returns the end. */
static char *put_utf8(char *p, uint32_t cp) {
    if (cp < 0x80) *p++ = (char)cp;
    else if (cp < 0x800) { *p++ = (char)(0xC0 | cp >> 6); *p++ = (char)(0x80 | (cp & 0x3F)); }
    else if (cp < 0x10000) {
        *p++ = (char)(0xE0 | cp >> 12); *p++ = (char)(0x80 | ((cp >> 6) & 0x3F));
        *p++ = (char)(0x80 | (cp & 0x3F));
    } else {
        *p++ = (char)(0xF0 | cp >> 18); *p++ = (char)(0x80 | ((cp >> 12) & 0x3F));
        *p++ = (char)(0x80 | ((cp >> 6) & 0x3F)); *p++ = (char)(0x80 | (cp & 0x3F));
    }
    return p;
}

/* Java String (UTF-16) to real UTF-8, so characters outside the BMP survive. */
static char *j2c(JNIEnv *env, jstring js) {
    if (!js) return NULL;
    jsize n = (*env)->GetStringLength(env, js);
    const jchar *u = (*env)->GetStringChars(env, js, NULL);
    char *out = malloc((size_t)n * 3 + 1), *p = out;
    for (jsize i = 0; i < n; i++) {
        uint32_t cp = u[i];
        if (cp >= 0xD800 && cp < 0xDC00 && i + 1 < n && u[i + 1] >= 0xDC00 && u[i + 1] < 0xE000)
            cp = 0x10000 + ((cp - 0xD800) << 10) + (u[++i] - 0xDC00);
        p = put_utf8(p, cp);
    }
    *p = 0;
    (*env)->ReleaseStringChars(env, js, u);
    return out;
}

/* Decodes one UTF-8 sequence at s[*i], or returns -1 when it is malformed. */
static long utf8_next(const unsigned char *s, size_t len, size_t *i) {
    unsigned c = s[*i];
    int n = c < 0x80 ? 0 : (c & 0xE0) == 0xC0 ? 1 : (c & 0xF0) == 0xE0 ? 2 : (c & 0xF8) == 0xF0 ? 3 : -1;
    if (n < 0 || *i + n >= len) return -1;
    unsigned long cp = n == 0 ? c : c & (0x3F >> n);
    for (int k = 1; k <= n; k++) {
        if ((s[*i + k] & 0xC0) != 0x80) return -1;
        cp = cp << 6 | (s[*i + k] & 0x3F);
    }
    *i += n + 1;
    return cp > 0x10FFFF ? -1 : (long)cp;
}

/* Real UTF-8 (len bytes) to a Java String; a malformed byte becomes U+FFFD. */
static jstring c2j_len(JNIEnv *env, const char *s, size_t len) {
    jchar *u = malloc((len + 1) * sizeof(jchar));
    jsize n = 0;
    for (size_t i = 0; i < len;) {
        long cp = utf8_next((const unsigned char *)s, len, &i);
        if (cp < 0) { cp = 0xFFFD; i++; }
        if (cp >= 0x10000) {
            u[n++] = (jchar)(0xD800 + ((cp - 0x10000) >> 10));
            u[n++] = (jchar)(0xDC00 + ((cp - 0x10000) & 0x3FF));
        } else u[n++] = (jchar)cp;
    }
    jstring r = (*env)->NewString(env, u, n);
    free(u);
    return r;
}

static jstring c2j(JNIEnv *env, const char *s) { return s ? c2j_len(env, s, strlen(s)) : NULL; }

static void throw_java(JNIEnv *env, const char *msg) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/RuntimeException"), msg);
}

/* ── SSH connection ────────────────────────────────────────────────── */

static void conn_free(Conn *c) {
    free(c->host); free(c->user); free(c->password); free(c->key_pem); free(c->home_dir);
    memset(c, 0, sizeof *c);
}

static void conn_read(JNIEnv *env, Conn *c, jstring host, jint port, jstring user, jstring password,
                      jstring key_pem, jstring home_dir) {
    c->host = j2c(env, host); c->user = j2c(env, user); c->password = j2c(env, password);
    c->key_pem = j2c(env, key_pem); c->home_dir = j2c(env, home_dir); c->port = port;
}

/*
 * Connects and authenticates: host keys are kept in HOME_DIR/known_hosts and trusted on first use
 * (an unknown host is added, a changed key fails); the key's PEM text is used when given, else the
 * password. Returns the session, or NULL with *err set to a readable reason.
 */
static ssh_session ssh_open(const Conn *c, char **err) {
    ssh_session s = ssh_new();
    long timeout = 15;
    char known[4096];
    snprintf(known, sizeof known, "%s/known_hosts", c->home_dir ? c->home_dir : ".");
    ssh_options_set(s, SSH_OPTIONS_HOST, c->host);
    ssh_options_set(s, SSH_OPTIONS_PORT, &c->port);
    ssh_options_set(s, SSH_OPTIONS_USER, c->user);
    ssh_options_set(s, SSH_OPTIONS_TIMEOUT, &timeout);
    ssh_options_set(s, SSH_OPTIONS_KNOWNHOSTS, known);
    ssh_options_set(s, SSH_OPTIONS_GLOBAL_KNOWNHOSTS, "/dev/null");
    ssh_options_set(s, SSH_OPTIONS_SSH_DIR, c->home_dir ? c->home_dir : ".");
    if (ssh_connect(s) != SSH_OK) {
        *err = fmt("%s:%d に接続できません: %s", c->host, c->port, ssh_get_error(s));
        goto fail;
    }
    switch (ssh_session_is_known_server(s)) {
    case SSH_KNOWN_HOSTS_OK:
        break;
    case SSH_KNOWN_HOSTS_UNKNOWN:
    case SSH_KNOWN_HOSTS_NOT_FOUND:
        if (ssh_session_update_known_hosts(s) != SSH_OK) {
            *err = fmt("known_hosts に書けません: %s", ssh_get_error(s));
            goto fail;
        }
        break;
    case SSH_KNOWN_HOSTS_CHANGED:
    case SSH_KNOWN_HOSTS_OTHER:
        *err = fmt("%s のホスト鍵が変わっています (%s)", c->host, known);
        goto fail;
    default:
        *err = fmt("ホスト鍵を確認できません: %s", ssh_get_error(s));
        goto fail;
    }
    int rc;
    if (c->key_pem && *c->key_pem) {
        ssh_key key = NULL;
        if (ssh_pki_import_privkey_base64(c->key_pem, NULL, NULL, NULL, &key) != SSH_OK) {
            *err = strdup("秘密鍵を読み込めません");
            goto fail;
        }
        rc = ssh_userauth_publickey(s, NULL, key);
        ssh_key_free(key);
    } else {
        rc = ssh_userauth_password(s, NULL, c->password ? c->password : "");
    }
    if (rc != SSH_AUTH_SUCCESS) {
        *err = fmt("認証に失敗しました (%s@%s)", c->user, c->host);
        goto fail;
    }
    return s;
fail:
    ssh_disconnect(s);
    ssh_free(s);
    return NULL;
}

/* Runs one command without a PTY and returns its standard output, or NULL with *err. */
static char *run_command(const Conn *c, const char *command, size_t *out_len, char **err) {
    ssh_session s = ssh_open(c, err);
    if (!s) return NULL;
    ssh_channel ch = ssh_channel_new(s);
    char *out = NULL;
    size_t len = 0, cap = 0;
    if (ssh_channel_open_session(ch) != SSH_OK || ssh_channel_request_exec(ch, command) != SSH_OK) {
        *err = fmt("コマンドを実行できません: %s", ssh_get_error(s));
    } else {
        char buf[16384];
        int n;
        while ((n = ssh_channel_read(ch, buf, sizeof buf, 0)) > 0) {
            if (len + n + 1 > cap) { cap = (len + n + 1) * 2; out = realloc(out, cap); }
            memcpy(out + len, buf, n);
            len += n;
        }
        if (n < 0) { *err = fmt("読み込みに失敗しました: %s", ssh_get_error(s)); free(out); out = NULL; }
        else { if (!out) out = malloc(1); out[len] = 0; }
        ssh_channel_send_eof(ch);
    }
    ssh_channel_close(ch);
    ssh_channel_free(ch);
    ssh_disconnect(s);
    ssh_free(s);
    if (out_len) *out_len = len;
    return out;
}

/* ── base64 ───────────────────────────────────────────────────────── */

static int b64_value(int c) {
    if (c >= 'A' && c <= 'Z') return c - 'A';
    if (c >= 'a' && c <= 'z') return c - 'a' + 26;
    if (c >= '0' && c <= '9') return c - '0' + 52;
    return c == '+' ? 62 : c == '/' ? 63 : -1;
}

/* Decodes base64, skipping whitespace; returns NULL on a bad character. */
static char *b64_decode(const char *in, size_t len, size_t *out_len) {
    char *out = malloc(len / 4 * 3 + 4);
    size_t n = 0;
    unsigned acc = 0;
    int bits = 0;
    for (size_t i = 0; i < len; i++) {
        int c = (unsigned char)in[i];
        if (c == '=' || c == '\n' || c == '\r' || c == ' ') continue;
        int v = b64_value(c);
        if (v < 0) { free(out); return NULL; }
        acc = acc << 6 | (unsigned)v;
        bits += 6;
        if (bits >= 8) { bits -= 8; out[n++] = (char)(acc >> bits & 0xFF); }
    }
    out[n] = 0;
    *out_len = n;
    return out;
}

/* ── host escapes: OSC 52 clipboard, OSC 777 and OSC 9 notifications ── */

static void add_notification(Session *s, const char *message, const char *ws, const char *tab, const char *pane) {
    cJSON *o = cJSON_CreateObject();
    cJSON_AddStringToObject(o, "message", message);
    cJSON_AddStringToObject(o, "workspaceId", ws ? ws : "");
    cJSON_AddStringToObject(o, "tabId", tab ? tab : "");
    cJSON_AddStringToObject(o, "paneId", pane ? pane : "");
    if (!s->notifications) s->notifications = cJSON_CreateArray();
    cJSON_AddItemToArray(s->notifications, o);
}

/* Handles one complete OSC string (without ESC ] and its terminator). Called with the lock held. */
static void osc_dispatch(Session *s, char *osc) {
    if (strncmp(osc, "52;", 3) == 0) {
        char *data = strchr(osc + 3, ';');
        if (!data || strcmp(++data, "?") == 0) return;
        size_t n;
        char *text = b64_decode(data, strlen(data), &n);
        if (text) { free(s->clipboard); s->clipboard = text; }
    } else if (strncmp(osc, "777;notify;", 11) == 0) {
        char *f[5] = { 0 }, *p = osc + 11;
        for (int i = 0; i < 5 && p; i++) {
            f[i] = p;
            if ((p = strchr(p, ';'))) *p++ = 0;
        }
        char *msg = f[1] && *f[1] ? fmt("%s: %s", f[0], f[1]) : strdup(f[0]);
        add_notification(s, msg, f[2], f[3], f[4]);
        free(msg);
    } else if (strncmp(osc, "9;", 2) == 0) {
        add_notification(s, osc + 2, NULL, NULL, NULL);
    }
}

static void osc_end(Session *s) {
    out_cb_to(&s->osc, &s->osc_len, &s->osc_cap, "", 1);
    osc_dispatch(s, s->osc);
    s->osc_state = 0;
}

/* Watches the output for OSC strings, ended by BEL or ST (ESC \\), across reads. */
static void osc_scan(Session *s, const char *buf, size_t n) {
    for (size_t i = 0; i < n; i++) {
        char c = buf[i];
        switch (s->osc_state) {
        case 0: if (c == 0x1b) s->osc_state = 1; break;
        case 1: s->osc_state = c == ']' ? 2 : c == 0x1b ? 1 : 0; s->osc_len = 0; break;
        case 2:
            if (c == 0x07) osc_end(s);
            else if (c == 0x1b) s->osc_state = 3;
            else if (s->osc_len < (16u << 20)) out_cb_to(&s->osc, &s->osc_len, &s->osc_cap, &c, 1);
            break;
        case 3:
            if (c == '\\') osc_end(s);
            else { s->osc_state = c == ']' ? 2 : 0; s->osc_len = 0; }
            break;
        }
    }
}

/* ── terminal ──────────────────────────────────────────────────────── */

static void out_cb(const char *bytes, size_t len, void *user) {
    Session *s = user;
    out_cb_to(&s->out, &s->out_len, &s->out_cap, bytes, len);
}

/* Sends what libvterm produced to the remote. Called with the lock held. */
static void flush(Session *s) {
    if (s->out_len && s->pty_fd >= 0) {
        for (size_t done = 0; done < s->out_len;) {
            ssize_t n = write(s->pty_fd, s->out + done, s->out_len - done);
            if (n <= 0 && errno != EINTR) break;
            if (n > 0) done += (size_t)n;
        }
    } else if (s->out_len && s->chan) ssh_channel_write(s->chan, s->out, (uint32_t)s->out_len);
    s->out_len = 0;
}

static int damage_cb(VTermRect r, void *user) { (void)r; ((Session *)user)->version++; return 1; }
static int moverect_cb(VTermRect d, VTermRect src, void *user) { (void)d; (void)src; ((Session *)user)->version++; return 1; }
static int movecursor_cb(VTermPos p, VTermPos o, int visible, void *user) {
    (void)p; (void)o; (void)visible;
    ((Session *)user)->version++;
    return 1;
}
static int settermprop_cb(VTermProp prop, VTermValue *val, void *user) {
    Session *s = user;
    if (prop == VTERM_PROP_TITLE) { free(s->title); s->title = dup_or_null(val->string); }
    else if (prop == VTERM_PROP_CURSORVISIBLE) s->cursor_visible = val->boolean;
    s->version++;
    return 1;
}
static int resize_cb(int rows, int cols, void *user) { (void)rows; (void)cols; ((Session *)user)->version++; return 1; }

static const VTermScreenCallbacks screen_cbs = {
    .damage = damage_cb, .moverect = moverect_cb, .movecursor = movecursor_cb,
    .settermprop = settermprop_cb, .resize = resize_cb,
};

static void set_closed(Session *s, char *reason) {
    pthread_mutex_lock(&s->mu);
    if (reason) { free(s->last_error); s->last_error = reason; }
    s->state = STATE_CLOSED;
    s->version++;
    pthread_mutex_unlock(&s->mu);
}

static void feed(Session *s, const char *buf, size_t n) {
    pthread_mutex_lock(&s->mu);
    osc_scan(s, buf, n);
    vterm_input_write(s->vt, buf, n);
    vterm_screen_flush_damage(s->screen);
    flush(s);
    pthread_mutex_unlock(&s->mu);
}

/* Opens the PTY channel and reads from it until the remote side ends or the session stops. */
static void *session_thread(void *arg) {
    Session *s = arg;
    char *err = NULL;
    ssh_session ssh = ssh_open(&s->conn, &err);
    if (!ssh) { set_closed(s, err); return NULL; }
    ssh_channel ch = ssh_channel_new(ssh);
    int rows, cols;
    pthread_mutex_lock(&s->mu);
    vterm_get_size(s->vt, &rows, &cols);
    pthread_mutex_unlock(&s->mu);
    if (ssh_channel_open_session(ch) != SSH_OK ||
        ssh_channel_request_pty_size(ch, "xterm-256color", cols, rows) != SSH_OK ||
        (s->startup && *s->startup ? ssh_channel_request_exec(ch, s->startup)
                                   : ssh_channel_request_shell(ch)) != SSH_OK) {
        err = fmt("セッションを開けません: %s", ssh_get_error(ssh));
        ssh_channel_free(ch);
        ssh_disconnect(ssh);
        ssh_free(ssh);
        set_closed(s, err);
        return NULL;
    }
    pthread_mutex_lock(&s->mu);
    s->chan = ch;
    s->state = STATE_CONNECTED;
    s->version++;
    pthread_mutex_unlock(&s->mu);

    char buf[16384];
    while (!s->stop) {
        pthread_mutex_lock(&s->mu);
        int n = ssh_channel_read_nonblocking(ch, buf, sizeof buf, 0);
        int eof = n == 0 && (ssh_channel_is_eof(ch) || ssh_channel_is_closed(ch));
        pthread_mutex_unlock(&s->mu);
        if (n > 0) { feed(s, buf, (size_t)n); continue; }
        if (n < 0 && n != SSH_EOF) { err = fmt("接続が切れました: %s", ssh_get_error(ssh)); break; }
        if (eof || n == SSH_EOF) {
            int status = ssh_channel_get_exit_status(ch);
            err = status >= 0 ? fmt("リモートのセッションが終了しました (exit %d)", status)
                              : strdup("リモートのセッションが終了しました");
            break;
        }
        struct pollfd p = { .fd = ssh_get_fd(ssh), .events = POLLIN };
        poll(&p, 1, 30);
    }
    pthread_mutex_lock(&s->mu);
    s->chan = NULL;
    pthread_mutex_unlock(&s->mu);
    ssh_channel_close(ch);
    ssh_channel_free(ch);
    ssh_disconnect(ssh);
    ssh_free(ssh);
    if (!s->stop) set_closed(s, err); else free(err);
    return NULL;
}

/* Mosh: starts mosh-server over SSH, then mosh-client on a PTY of the session's size. */
static void *mosh_thread(void *arg) {
    Session *s = arg;
    char *err = NULL, key[64];
    unsigned port;
    char *out = run_command(&s->conn, "mosh-server new -s -l LANG=C.UTF-8 2>&1", NULL, &err);
    if (!out) { set_closed(s, err); return NULL; }
    char *line = strstr(out, "MOSH CONNECT ");
    if (!line || sscanf(line, "MOSH CONNECT %u %63s", &port, key) != 2) {
        err = fmt("mosh-server を起動できません: %s", out);
        free(out);
        set_closed(s, err);
        return NULL;
    }
    free(out);
    struct addrinfo hints = { .ai_socktype = SOCK_DGRAM }, *ai;
    char ip[NI_MAXHOST], port_s[16];
    int rc = getaddrinfo(s->conn.host, NULL, &hints, &ai);
    if (rc != 0) { set_closed(s, fmt("%s を解決できません: %s", s->conn.host, gai_strerror(rc))); return NULL; }
    getnameinfo(ai->ai_addr, ai->ai_addrlen, ip, sizeof ip, NULL, 0, NI_NUMERICHOST);
    freeaddrinfo(ai);
    snprintf(port_s, sizeof port_s, "%u", port);
    struct winsize ws = { 0 };
    int rows, cols, fd;
    pthread_mutex_lock(&s->mu);
    vterm_get_size(s->vt, &rows, &cols);
    pthread_mutex_unlock(&s->mu);
    ws.ws_row = (unsigned short)rows;
    ws.ws_col = (unsigned short)cols;
    pid_t pid = forkpty(&fd, NULL, NULL, &ws);
    if (pid < 0) { set_closed(s, fmt("forkpty: %s", strerror(errno))); return NULL; }
    if (pid == 0) {
        setenv("MOSH_KEY", key, 1);
        setenv("TERM", "xterm-256color", 1);
        setenv("LANG", "C.UTF-8", 1);
        unsetenv("LC_ALL");
        execlp("mosh-client", "mosh-client", ip, port_s, (char *)NULL);
        _exit(127);
    }
    pthread_mutex_lock(&s->mu);
    s->pty_fd = fd;
    s->state = STATE_CONNECTED;
    s->version++;
    pthread_mutex_unlock(&s->mu);
    char buf[16384];
    while (!s->stop) {
        struct pollfd p = { .fd = fd, .events = POLLIN };
        if (poll(&p, 1, 30) <= 0) continue;
        ssize_t n = read(fd, buf, sizeof buf);
        if (n > 0) feed(s, buf, (size_t)n);
        else if (n < 0 && (errno == EINTR || errno == EAGAIN)) continue;
        else break;
    }
    pthread_mutex_lock(&s->mu);
    s->pty_fd = -1;
    pthread_mutex_unlock(&s->mu);
    close(fd);
    if (s->stop) kill(pid, SIGHUP);
    int status = 0;
    waitpid(pid, &status, 0);
    if (!s->stop)
        set_closed(s, WIFEXITED(status) ? fmt("mosh-client が終了しました (exit %d)", WEXITSTATUS(status))
                                        : strdup("mosh-client が終了しました"));
    return NULL;
}

/* ── markdown preview ──────────────────────────────────────────────── */

#define MARKDOWN_MAX (10 << 20)

/* A remote path as one shell word: a leading ~/ expands on the host, the rest is quoted. */
static char *shell_path(const char *path) {
    const char *rest = strncmp(path, "~/", 2) == 0 ? path + 2 : path;
    char *q = malloc(strlen(rest) * 4 + 16), *p = q;
    if (rest != path) p += sprintf(p, "\"$HOME\"/");
    *p++ = '\'';
    for (const char *c = rest; *c; c++) {
        if (*c == '\'') { memcpy(p, "'\\''", 4); p += 4; } else *p++ = *c;
    }
    *p++ = '\'';
    *p = 0;
    return q;
}

static int valid_utf8(const char *s, size_t len) {
    for (size_t i = 0; i < len;)
        if (utf8_next((const unsigned char *)s, len, &i) < 0) return 0;
    return 1;
}

static char *markdown_result(const char *md, const char *error) {
    cJSON *o = cJSON_CreateObject();
    cJSON_AddBoolToObject(o, "ok", md != NULL);
    if (md) cJSON_AddStringToObject(o, "md", md); else cJSON_AddStringToObject(o, "error", error);
    char *r = cJSON_PrintUnformatted(o);
    cJSON_Delete(o);
    return r;
}

/* Reads a remote file: "OK BASE64" or "ERR the host's message". */
static char *fetch_markdown(const Conn *c, const char *path) {
    char *word = shell_path(path), *err = NULL;
    char *cmd = fmt("f=%s; if out=$(base64 -w0 -- \"$f\" 2>&1); then printf 'OK %%s' \"$out\"; "
                    "else printf 'ERR %%s' \"$out\"; fi", word);
    char *out = run_command(c, cmd, NULL, &err), *r;
    free(word); free(cmd);
    if (!out) { r = markdown_result(NULL, err); free(err); return r; }
    if (strncmp(out, "OK ", 3) != 0) {
        r = markdown_result(NULL, strncmp(out, "ERR ", 4) == 0 ? out + 4 : out);
    } else {
        size_t n;
        char *md = b64_decode(out + 3, strlen(out + 3), &n);
        if (!md) r = markdown_result(NULL, "ファイルを読めません");
        else if (n > MARKDOWN_MAX) r = markdown_result(NULL, "ファイルが大きすぎます (上限 10 MB)");
        else if (!valid_utf8(md, n) || memchr(md, 0, n)) r = markdown_result(NULL, "UTF-8 のテキストではありません");
        else r = markdown_result(md, NULL);
        free(md);
    }
    free(out);
    return r;
}

/* Resolves an image src against the markdown file's directory, folding . and .. */
static char *resolve_image(const char *md_path, const char *src) {
    if (src[0] == '/' || strncmp(src, "~/", 2) == 0) return strdup(src);
    const char *slash = strrchr(md_path, '/');
    char *joined = slash ? fmt("%.*s/%s", (int)(slash - md_path), md_path, src) : strdup(src);
    const char *prefix = joined[0] == '/' ? "/" : strncmp(joined, "~/", 2) == 0 ? "~/" : "";
    char **parts = calloc(strlen(joined) + 1, sizeof *parts);
    int n = 0;
    for (char *save = NULL, *t = strtok_r(joined + strlen(prefix), "/", &save); t; t = strtok_r(NULL, "/", &save)) {
        if (strcmp(t, ".") == 0) continue;
        if (strcmp(t, "..") == 0 && n > 0 && strcmp(parts[n - 1], "..") != 0) { n--; continue; }
        if (strcmp(t, "..") == 0 && *prefix) continue;
        parts[n++] = t;
    }
    size_t len = strlen(prefix) + 1;
    for (int i = 0; i < n; i++) len += strlen(parts[i]) + 1;
    char *r = malloc(len), *p = r + sprintf(r, "%s", prefix);
    for (int i = 0; i < n; i++) p += sprintf(p, "%s%s", i ? "/" : "", parts[i]);
    free(parts); free(joined);
    return r;
}

static int has_scheme(const char *src) {
    const char *p = src;
    if (!((*p >= 'a' && *p <= 'z') || (*p >= 'A' && *p <= 'Z'))) return 0;
    while (*p && (strchr("+.-", *p) || (*p >= '0' && *p <= '9') || (*p >= 'a' && *p <= 'z') || (*p >= 'A' && *p <= 'Z'))) p++;
    return *p == ':';
}

static const char *image_mime(const char *path) {
    static const char *types[][2] = {
        { "png", "image/png" }, { "jpg", "image/jpeg" }, { "jpeg", "image/jpeg" },
        { "gif", "image/gif" }, { "webp", "image/webp" }, { "svg", "image/svg+xml" },
    };
    const char *dot = strrchr(path, '.');
    if (!dot || strchr(dot, '/')) return NULL;
    for (size_t i = 0; i < sizeof types / sizeof *types; i++)
        if (strcasecmp(dot + 1, types[i][0]) == 0) return types[i][1];
    return NULL;
}

/* ── JNI ───────────────────────────────────────────────────────────── */

#define FN(name) Java_dev_ixnolin_basho_BashoKit_##name
/*
 * The sessions that nativeCreate made and nativeDestroy has not ended. A call with a handle that
 * was destroyed finds none and does nothing, as the UI may still poll a handle once after it.
 */
static pthread_rwlock_t live_lock = PTHREAD_RWLOCK_INITIALIZER;
static Session *live;

static Session *lock_session(jlong ptr) {
    pthread_rwlock_rdlock(&live_lock);
    for (Session *s = live; s; s = s->next)
        if ((jlong)(intptr_t)s == ptr) { pthread_mutex_lock(&s->mu); return s; }
    pthread_rwlock_unlock(&live_lock);
    return NULL;
}

static void unlock_session(Session *s) {
    pthread_mutex_unlock(&s->mu);
    pthread_rwlock_unlock(&live_lock);
}

JNIEXPORT jlong JNICALL FN(nativeCreate)(JNIEnv *env, jobject self, jint cols, jint rows) {
    (void)env; (void)self;
    Session *s = calloc(1, sizeof *s);
    pthread_mutex_init(&s->mu, NULL);
    s->vt = vterm_new(rows, cols);
    vterm_set_utf8(s->vt, 1);
    vterm_output_set_callback(s->vt, out_cb, s);
    s->screen = vterm_obtain_screen(s->vt);
    vterm_screen_set_callbacks(s->screen, &screen_cbs, s);
    vterm_screen_enable_altscreen(s->screen, 1);
    vterm_screen_reset(s->screen, 1);
    s->cursor_visible = 1;
    s->pty_fd = -1;
    pthread_rwlock_wrlock(&live_lock);
    s->next = live;
    live = s;
    pthread_rwlock_unlock(&live_lock);
    return (jlong)(intptr_t)s;
}

JNIEXPORT void JNICALL FN(nativeDestroy)(JNIEnv *env, jobject self, jlong ptr) {
    (void)env; (void)self;
    Session *s = NULL;
    pthread_rwlock_wrlock(&live_lock);
    for (Session **p = &live; *p; p = &(*p)->next)
        if ((jlong)(intptr_t)*p == ptr) { s = *p; *p = s->next; break; }
    pthread_rwlock_unlock(&live_lock);
    if (!s) return;
    s->stop = 1;
    if (s->thread_started) pthread_join(s->thread, NULL);
    vterm_free(s->vt);
    conn_free(&s->conn);
    free(s->startup); free(s->last_error); free(s->title); free(s->out); free(s->osc); free(s->clipboard);
    cJSON_Delete(s->notifications);
    pthread_mutex_destroy(&s->mu);
    free(s);
}

JNIEXPORT void JNICALL FN(nativeConnect)(JNIEnv *env, jobject self, jlong ptr, jstring host, jint port,
                                         jstring user, jstring password, jstring key_pem, jstring home_dir,
                                         jint kind, jint et_port, jstring et_path, jstring startup) {
    (void)self; (void)et_port; (void)et_path;
    Session *s = lock_session(ptr);
    if (!s) return;
    if (!s->thread_started) {
        conn_read(env, &s->conn, host, port, user, password, key_pem, home_dir);
        s->startup = j2c(env, startup);
        s->state = STATE_CONNECTING;
        s->thread_started = pthread_create(&s->thread, NULL, kind == 2 ? mosh_thread : session_thread, s) == 0;
    }
    unlock_session(s);
}

JNIEXPORT jint JNICALL FN(nativeState)(JNIEnv *env, jobject self, jlong ptr) {
    (void)env; (void)self;
    Session *s = lock_session(ptr);
    if (!s) return STATE_CLOSED;
    int st = s->state;
    unlock_session(s);
    return st;
}

JNIEXPORT jint JNICALL FN(nativeVersion)(JNIEnv *env, jobject self, jlong ptr) {
    (void)env; (void)self;
    Session *s = lock_session(ptr);
    if (!s) return 0;
    int v = s->version;
    unlock_session(s);
    return v;
}

/* A string field of the session (last_error or title), null when there is none. */
static jstring session_string(JNIEnv *env, jlong ptr, size_t offset) {
    Session *s = lock_session(ptr);
    if (!s) return NULL;
    jstring r = c2j(env, *(char **)((char *)s + offset));
    unlock_session(s);
    return r;
}

JNIEXPORT jstring JNICALL FN(nativeLastError)(JNIEnv *env, jobject self, jlong ptr) {
    (void)self;
    return session_string(env, ptr, offsetof(Session, last_error));
}

JNIEXPORT jstring JNICALL FN(nativeTitle)(JNIEnv *env, jobject self, jlong ptr) {
    (void)self;
    return session_string(env, ptr, offsetof(Session, title));
}

static jint rgb(VTermScreen *screen, VTermColor c, int is_default) {
    if (is_default) return (jint)0xFFFFFFFF;
    vterm_screen_convert_color_to_rgb(screen, &c);
    return (jint)(0xFF000000u | (unsigned)c.rgb.red << 16 | (unsigned)c.rgb.green << 8 | c.rgb.blue);
}

JNIEXPORT jintArray JNICALL FN(nativeSnapshot)(JNIEnv *env, jobject self, jlong ptr) {
    (void)self;
    Session *s = lock_session(ptr);
    if (!s) return NULL;
    int rows, cols;
    vterm_get_size(s->vt, &rows, &cols);
    size_t n = 2 + (size_t)rows * cols * 4;
    jint *d = malloc(n * sizeof(jint));
    d[0] = rows; d[1] = cols;
    jint *p = d + 2;
    for (int r = 0; r < rows; r++) {
        for (int c = 0; c < cols; c++, p += 4) {
            VTermScreenCell cell;
            vterm_screen_get_cell(s->screen, (VTermPos){ .row = r, .col = c }, &cell);
            uint32_t ch = cell.chars[0];
            p[0] = ch == (uint32_t)-1 ? 0 : (jint)ch;
            p[1] = (cell.width == 2 ? ATTR_WIDE : 0) | (cell.attrs.bold ? ATTR_BOLD : 0) |
                   (cell.attrs.italic ? ATTR_ITALIC : 0) | (cell.attrs.underline ? ATTR_UNDERLINE : 0) |
                   (cell.attrs.reverse ? ATTR_REVERSE : 0);
            p[2] = rgb(s->screen, cell.fg, VTERM_COLOR_IS_DEFAULT_FG(&cell.fg));
            p[3] = rgb(s->screen, cell.bg, VTERM_COLOR_IS_DEFAULT_BG(&cell.bg));
        }
    }
    unlock_session(s);
    jintArray arr = (*env)->NewIntArray(env, (jsize)n);
    (*env)->SetIntArrayRegion(env, arr, 0, (jsize)n, d);
    free(d);
    return arr;
}

JNIEXPORT jlong JNICALL FN(nativeCursor)(JNIEnv *env, jobject self, jlong ptr) {
    (void)env; (void)self;
    Session *s = lock_session(ptr);
    if (!s) return 0;
    VTermPos pos;
    vterm_state_get_cursorpos(vterm_obtain_state(s->vt), &pos);
    jlong v = (s->cursor_visible ? (jlong)1 << 63 : 0) | (jlong)pos.row << 32 | (jlong)(uint32_t)pos.col;
    unlock_session(s);
    return v;
}

JNIEXPORT void JNICALL FN(nativeResize)(JNIEnv *env, jobject self, jlong ptr, jint cols, jint rows) {
    (void)env; (void)self;
    if (cols <= 0 || rows <= 0) return;
    Session *s = lock_session(ptr);
    if (!s) return;
    vterm_set_size(s->vt, rows, cols);
    vterm_screen_flush_damage(s->screen);
    if (s->chan) ssh_channel_change_pty_size(s->chan, cols, rows);
    if (s->pty_fd >= 0) ioctl(s->pty_fd, TIOCSWINSZ, &(struct winsize){ .ws_row = (unsigned short)rows, .ws_col = (unsigned short)cols });
    s->version++;
    unlock_session(s);
}

static const VTermKey named_keys[] = {
    VTERM_KEY_ENTER, VTERM_KEY_TAB, VTERM_KEY_BACKSPACE, VTERM_KEY_ESCAPE, VTERM_KEY_UP,
    VTERM_KEY_DOWN, VTERM_KEY_LEFT, VTERM_KEY_RIGHT, VTERM_KEY_INS, VTERM_KEY_DEL,
    VTERM_KEY_HOME, VTERM_KEY_END, VTERM_KEY_PAGEUP, VTERM_KEY_PAGEDOWN,
};

/* BashoKit's MOD_* flags have libvterm's values: Shift 1, Alt 2, Ctrl 4. */
JNIEXPORT void JNICALL FN(nativePressKey)(JNIEnv *env, jobject self, jlong ptr, jint key, jint mods) {
    (void)env; (void)self;
    VTermKey k;
    if (key >= 0 && key < (jint)(sizeof named_keys / sizeof *named_keys)) k = named_keys[key];
    else if (key > 100 && key <= 100 + 12) k = VTERM_KEY_FUNCTION(key - 100);
    else return;
    Session *s = lock_session(ptr);
    if (!s) return;
    vterm_keyboard_key(s->vt, k, (VTermModifier)(mods & 7));
    flush(s);
    unlock_session(s);
}

JNIEXPORT void JNICALL FN(nativePressChar)(JNIEnv *env, jobject self, jlong ptr, jint cp, jint mods) {
    (void)env; (void)self;
    Session *s = lock_session(ptr);
    if (!s) return;
    vterm_keyboard_unichar(s->vt, (uint32_t)cp, (VTermModifier)(mods & 7));
    flush(s);
    unlock_session(s);
}

/* Sends text as UTF-8; a paste is bracketed when the remote program turned bracketed paste on
 * (libvterm tracks it). */
static void send_text(JNIEnv *env, jlong ptr, jstring text, int paste) {
    char *t = j2c(env, text);
    Session *s = t ? lock_session(ptr) : NULL;
    if (!s) { free(t); return; }
    if (paste) vterm_keyboard_start_paste(s->vt);
    out_cb(t, strlen(t), s);
    if (paste) vterm_keyboard_end_paste(s->vt);
    flush(s);
    unlock_session(s);
    free(t);
}

JNIEXPORT void JNICALL FN(nativeTypeText)(JNIEnv *env, jobject self, jlong ptr, jstring text) {
    (void)self;
    send_text(env, ptr, text, 0);
}

JNIEXPORT void JNICALL FN(nativePasteText)(JNIEnv *env, jobject self, jlong ptr, jstring text) {
    (void)self;
    send_text(env, ptr, text, 1);
}

JNIEXPORT void JNICALL FN(nativeMouseMove)(JNIEnv *env, jobject self, jlong ptr, jint row, jint col, jint mods) {
    (void)env; (void)self;
    Session *s = lock_session(ptr);
    if (!s) return;
    vterm_mouse_move(s->vt, row, col, (VTermModifier)(mods & 7));
    flush(s);
    unlock_session(s);
}

JNIEXPORT void JNICALL FN(nativeMouseButton)(JNIEnv *env, jobject self, jlong ptr, jint button,
                                             jboolean pressed, jint mods) {
    (void)env; (void)self;
    Session *s = lock_session(ptr);
    if (!s) return;
    vterm_mouse_button(s->vt, button, pressed, (VTermModifier)(mods & 7));
    flush(s);
    unlock_session(s);
}

/* The text of the last OSC 52 clipboard set since the previous call, then cleared. */
JNIEXPORT jstring JNICALL FN(nativeTakeClipboardText)(JNIEnv *env, jobject self, jlong ptr) {
    (void)self;
    Session *s = lock_session(ptr);
    if (!s) return NULL;
    jstring r = c2j(env, s->clipboard);
    free(s->clipboard);
    s->clipboard = NULL;
    unlock_session(s);
    return r;
}

/* The notifications received since the previous call as a JSON array, then cleared. */
JNIEXPORT jstring JNICALL FN(nativeTakeNotifications)(JNIEnv *env, jobject self, jlong ptr) {
    (void)self;
    Session *s = lock_session(ptr);
    if (!s) return NULL;
    char *json = s->notifications ? cJSON_PrintUnformatted(s->notifications) : NULL;
    cJSON_Delete(s->notifications);
    s->notifications = NULL;
    unlock_session(s);
    jstring r = c2j(env, json ? json : "[]");
    free(json);
    return r;
}

JNIEXPORT jstring JNICALL FN(nativeFetchMarkdown)(JNIEnv *env, jobject self, jstring host, jint port, jstring user,
                                                  jstring password, jstring key_pem, jstring home_dir, jstring path) {
    (void)self;
    Conn c = { 0 };
    conn_read(env, &c, host, port, user, password, key_pem, home_dir);
    char *p = j2c(env, path);
    char *r = fetch_markdown(&c, p ? p : "");
    conn_free(&c);
    free(p);
    jstring js = c2j(env, r);
    free(r);
    return js;
}

/* {"paths":[{"src","path"}...],"rejected":[src...]}, or null for malformed input. */
JNIEXPORT jstring JNICALL FN(nativeMarkdownImagePlan)(JNIEnv *env, jobject self, jstring md_path, jstring sources) {
    (void)self;
    char *mp = j2c(env, md_path), *src_json = j2c(env, sources);
    cJSON *srcs = src_json ? cJSON_Parse(src_json) : NULL, *plan = NULL;
    free(src_json);
    if (mp && cJSON_IsArray(srcs)) {
        plan = cJSON_CreateObject();
        cJSON *paths = cJSON_AddArrayToObject(plan, "paths"), *rejected = cJSON_AddArrayToObject(plan, "rejected");
        cJSON *it;
        cJSON_ArrayForEach(it, srcs) {
            if (!cJSON_IsString(it)) { cJSON_Delete(plan); plan = NULL; break; }
            const char *src = it->valuestring;
            if (has_scheme(src) || !*src) { cJSON_AddItemToArray(rejected, cJSON_CreateString(src)); continue; }
            char *resolved = resolve_image(mp, src);
            cJSON *e = cJSON_CreateObject();
            cJSON_AddStringToObject(e, "src", src);
            cJSON_AddStringToObject(e, "path", resolved);
            cJSON_AddItemToArray(paths, e);
            free(resolved);
        }
    }
    cJSON_Delete(srcs);
    free(mp);
    char *out = plan ? cJSON_PrintUnformatted(plan) : NULL;
    cJSON_Delete(plan);
    jstring r = c2j(env, out);
    free(out);
    return r;
}

/* Reads plan paths [offset, offset + count) over one connection as data URLs. */
JNIEXPORT jstring JNICALL FN(nativeFetchMarkdownImages)(JNIEnv *env, jobject self, jstring host, jint port, jstring user,
                                                        jstring password, jstring key_pem, jstring home_dir,
                                                        jstring plan_json, jint offset, jint count) {
    (void)self;
    char *pj = j2c(env, plan_json);
    cJSON *plan = pj ? cJSON_Parse(pj) : NULL, *result = cJSON_CreateArray();
    free(pj);
    cJSON *paths = cJSON_GetObjectItem(plan, "paths");
    int total = cJSON_GetArraySize(paths), end = offset + count < total ? offset + count : total;
    char *cmd = strdup(":"), *out = NULL, *err = NULL;
    for (int i = offset; i < end; i++) {
        cJSON *e = cJSON_GetArrayItem(paths, i);
        const char *path = cJSON_GetStringValue(cJSON_GetObjectItem(e, "path"));
        char *word = shell_path(path ? path : ""), *next;
        next = image_mime(path ? path : "")
            ? fmt("%s; if d=$(base64 -w0 -- %s 2>/dev/null); then echo \"OK $d\"; else echo ERR; fi", cmd, word)
            : fmt("%s; echo SKIP", cmd);
        free(cmd); free(word);
        cmd = next;
    }
    if (end > offset) {
        Conn c = { 0 };
        conn_read(env, &c, host, port, user, password, key_pem, home_dir);
        out = run_command(&c, cmd, NULL, &err);
        conn_free(&c);
        free(err);
    }
    char *save = NULL, *l = out ? strtok_r(out, "\n", &save) : NULL;
    for (int i = offset; i < end; i++) {
        cJSON *e = cJSON_GetArrayItem(paths, i), *o = cJSON_CreateObject();
        const char *src = cJSON_GetStringValue(cJSON_GetObjectItem(e, "src"));
        const char *path = cJSON_GetStringValue(cJSON_GetObjectItem(e, "path"));
        cJSON_AddStringToObject(o, "src", src ? src : "");
        if (l && strncmp(l, "OK ", 3) == 0) {
            char *url = fmt("data:%s;base64,%s", image_mime(path), l + 3);
            cJSON_AddStringToObject(o, "dataURL", url);
            free(url);
        }
        cJSON_AddItemToArray(result, o);
        l = l ? strtok_r(NULL, "\n", &save) : NULL;
    }
    free(cmd); free(out);
    char *json = cJSON_PrintUnformatted(result);
    cJSON_Delete(result); cJSON_Delete(plan);
    jstring r = c2j(env, json);
    free(json);
    return r;
}

/* The whitespace-delimited word at a cell, quotes, brackets and trailing punctuation trimmed,
 * when it names a .md file; else null. */
JNIEXPORT jstring JNICALL FN(nativeMarkdownPathAt)(JNIEnv *env, jobject self, jlong ptr, jint row, jint col) {
    (void)self;
    Session *s = lock_session(ptr);
    if (!s) return NULL;
    int rows, cols;
    vterm_get_size(s->vt, &rows, &cols);
    if (row < 0 || row >= rows || col < 0 || col >= cols) { unlock_session(s); return NULL; }
    uint32_t *cp = calloc((size_t)cols, sizeof *cp);
    for (int c = 0; c < cols; c++) {
        VTermScreenCell cell;
        vterm_screen_get_cell(s->screen, (VTermPos){ .row = row, .col = c }, &cell);
        cp[c] = cell.chars[0];
    }
    unlock_session(s);
#define WORD(c) (cp[c] != 0 && cp[c] != ' ' && cp[c] != '\t')
    int a = col, b = col;
    while (a > 0 && WORD(a - 1)) a--;
    while (b < cols - 1 && WORD(b + 1)) b++;
    char *w = malloc((size_t)cols * 4 + 1), *p = w;
    if (WORD(col)) {
        for (int c = a; c <= b; c++) {
            if (cp[c] != (uint32_t)-1) p = put_utf8(p, cp[c]);
        }
    }
#undef WORD
    *p = 0;
    free(cp);
    char *start = w;
    while (*start && strchr("\"'`([{<", *start)) start++;
    size_t n = strlen(start);
    while (n && strchr("\"'`)]}>.,;:!?", start[n - 1])) n--;
    start[n] = 0;
    jstring r = n > 3 && strcmp(start + n - 3, ".md") == 0 ? c2j(env, start) : NULL;
    free(w);
    return r;
}

JNIEXPORT jstring JNICALL FN(nativeRunCommand)(JNIEnv *env, jobject self, jstring host, jint port, jstring user,
                                               jstring password, jstring key_pem, jstring home_dir,
                                               jstring command) {
    (void)self;
    Conn c = { 0 };
    conn_read(env, &c, host, port, user, password, key_pem, home_dir);
    char *cmd = j2c(env, command), *err = NULL;
    size_t len = 0;
    char *out = run_command(&c, cmd, &len, &err);
    conn_free(&c);
    free(cmd);
    if (!out) { throw_java(env, err ? err : "failed"); free(err); return NULL; }
    jstring r = c2j_len(env, out, len);
    free(out);
    return r;
}
