/* Stand-in for libgojni, the Go package cola built by gomobile: a UDP tunnel client.
   Objects live as long as the process. */
#include <jni.h>
#include <arpa/inet.h>
#include <malloc.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <unistd.h>

typedef struct {
  jobject protector, closer;
  struct sockaddr_in server;
  uint32_t ip;
  int len, sock, tun, run;
  long long num[3], gc[2]; /* mtu, mode, smart; memoryGC's */
  pthread_t thread;
} Cola;

static JavaVM *vm;
static Cola *objects[4096];
static int count;

#define J(r, name) JNIEXPORT r JNICALL Java_cola_##name(JNIEnv *e, jobject o
#define GET Cola *c = objects[refnum(e, o)]
#define CALL(o, name, sig, ...) (*e)->CallVoidMethod(e, o, (*e)->GetMethodID(e, (*e)->GetObjectClass(e, o), name, sig), ##__VA_ARGS__)

static int refnum(JNIEnv *e, jobject o) {
  return (*e)->GetIntField(e, o, (*e)->GetFieldID(e, (*e)->GetObjectClass(e, o), "refnum", "I"));
}

static uint32_t netmask(int len) { return ~0ull << (32 - len); }

static int parse(const char *s, uint32_t *ip, int *len) {
  char a[16];
  int k = 0;
  if (sscanf(s, "%15[0-9.]/%d%n", a, len, &k) < 2 || (unsigned)*len > 32 || !inet_pton(AF_INET, a, ip)) return 0;
  *ip = ntohl(*ip);
  return k;
}

static char *put(char *p, uint32_t a, int len) {
  p += sprintf(p, "%u.%u.%u.%u", a >> 24, a >> 16 & 255, a >> 8 & 255, a & 255);
  return len < 0 ? p : p + sprintf(p, "/%d", len);
}

/* s: HOST:PORT ADDRESS/LEN [MTU [MODE [SMART]]]; gives a refnum, or 0. */
static int make(JNIEnv *e, jobject p, jstring s) {
  const char *t = (*e)->GetStringUTFChars(e, s, 0);
  char host[16];
  int port, k, r = 0;
  Cola c = {.server.sin_family = AF_INET, .sock = -1, .tun = -1};
  if (sscanf(t, "%15[^:]:%d %n", host, &port, &k) == 2 && inet_pton(AF_INET, host, &c.server.sin_addr)
      && (r = parse(t + k, &c.ip, &c.len))) {
    sscanf(t + k + r, "%lld %lld %lld", c.num, c.num + 1, c.num + 2);
    c.server.sin_port = htons(port);
    c.protector = (*e)->NewGlobalRef(e, p);
    *(objects[r = __sync_add_and_fetch(&count, 1)] = malloc(sizeof c)) = c;
  }
  (*e)->ReleaseStringUTFChars(e, s, t);
  return r;
}

static int open_socket(JNIEnv *e, Cola *c) {
  int s = socket(AF_INET, SOCK_DGRAM, 0);
  CALL(c->protector, "control", "(J)V", (jlong)s);
  connect(s, (struct sockaddr *)&c->server, sizeof c->server);
  return s;
}

static void *relay(void *v) {
  Cola *c = v;
  char b[65536];
  ssize_t n;
  JNIEnv *e;
  while (c->run) {
    struct pollfd f[2] = {{c->tun, POLLIN}, {c->sock, POLLIN}};
    poll(f, 2, 100);
    if (f[0].revents && (n = read(f[0].fd, b, sizeof b)) > 0) send(c->sock, b, n, 0);
    if (f[1].revents && (n = recv(c->sock, b, sizeof b, MSG_DONTWAIT)) > 0) write(c->tun, b, n);
  }
  close(c->sock);
  (*vm)->AttachCurrentThread(vm, (void **)&e, 0);
  CALL(c->closer, "onClose", "()V");
  (*vm)->DetachCurrentThread(vm);
  return 0;
}

static void *collect(void *v) {
  for (long long *a = v;;) {
    sleep(a[0]);
    if (mallinfo2().uordblks > (size_t)a[1]) malloc_trim(0);
  }
}

J(void, Cola__1init)) { (*e)->GetJavaVM(e, &vm); }
J(jobject, Cola_newCola), jobject p, jstring s) {
  int r = make(e, p, s);
  jclass k = (*e)->FindClass(e, "cola/Cola_");
  return r ? (*e)->NewObject(e, k, (*e)->GetMethodID(e, k, "<init>", "(I)V"), r) : NULL;
}

J(jint, Cola_1__1_1NewCola), jobject p, jstring s) {
  int r = make(e, p, s);
  if (!r) (*e)->ThrowNew(e, (*e)->FindClass(e, "java/lang/IllegalArgumentException"), "bad config");
  return r;
}

#define ADDRESS(name, a, len) J(jstring, Cola_1_##name)) { GET; char b[20]; put(b, a, len); return (*e)->NewStringUTF(e, b); }
ADDRESS(cidr, c->ip & netmask(c->len), c->len)
ADDRESS(clientIP, c->ip, -1)
ADDRESS(gatewayIP, (c->ip & netmask(c->len)) + 1, -1)
ADDRESS(maskString, netmask(c->len), -1)
#define GETTER(name, v) J(jlong, Cola_1_##name)) { GET; return v; }
GETTER(maskLength, c->len)
GETTER(mtu, c->num[0])
GETTER(mode, c->num[1])
GETTER(smart, c->num[2])

/* Inverse: at each length i, the network differing from mask in bit i. */
J(jstring, Cola_1_generateCIDRs), jstring mask, jboolean inverse) {
  const char *s = (*e)->GetStringUTFChars(e, mask, 0);
  char b[700] = "", *p = b;
  uint32_t a;
  int len, k = parse(s, &a, &len);
  for (int i = inverse ? 1 : len; k && !s[k] && i <= len; i++)
    p = put(p + sprintf(p, i > 1 && inverse ? "," : ""), (inverse ? a ^ 1u << (32 - i) : a) & netmask(i), i);
  (*e)->ReleaseStringUTFChars(e, mask, s);
  return (*e)->NewStringUTF(e, b);
}

J(void, Cola_1_createTun), jlong fd, jstring opts) { GET; c->tun = fd; }
J(void, Cola_1_start), jobject closer) {
  GET;
  c->closer = (*e)->NewGlobalRef(e, closer);
  c->sock = open_socket(e, c);
  c->run = 1;
  pthread_create(&c->thread, 0, relay, c);
}

/* The new socket takes the old descriptor, and the relay goes on. */
J(void, Cola_1_reset)) {
  GET;
  int s = open_socket(e, c);
  dup2(s, c->sock);
  close(s);
}

J(void, Cola_1_stop)) { GET; if (c->run) c->run = 0, pthread_join(c->thread, 0); }

J(void, Cola_1_memoryGC), jlong interval, jlong threshold) {
  GET;
  pthread_t t;
  c->gc[0] = interval, c->gc[1] = threshold;
  pthread_create(&t, 0, collect, c->gc);
}

J(jint, AndroidNetwork__1_1New)) { return __sync_add_and_fetch(&count, 1); }

/* Stands in for binding the socket to the phone's network. */
J(void, AndroidNetwork_control), jlong fd) {
  int mark = refnum(e, o);
  setsockopt(fd, SOL_SOCKET, SO_MARK, &mark, sizeof mark);
}
