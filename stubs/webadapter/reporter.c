/*
 * Stand-in for the web adapter's reporter libraries eg_reptr_site and eg_reptr_cat (built into both
 * by stubs/install): the native calls of WebSiteTest, WebSiteTransactionTest and WebServerTest on
 * the shared memory of webadapter.h.
 */
#include <jni.h>
#include <string.h>
#include <sys/shm.h>
#include "webadapter.h"

static jlong attach(jint shm_id) {
	void *p = shmat(shm_id, NULL, 0);
	return p == (void *) -1 ? -1 : (jlong) (long) p;
}

static jboolean detach(jlong ptr) {
	return shmdt((void *) (long) ptr) == 0;
}

static void copy(JNIEnv *env, jstring s, char *to) {
	const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
	strncpy(to, c ? c : "", NAME_LEN - 1);
	to[NAME_LEN - 1] = 0;
	if (c) (*env)->ReleaseStringUTFChars(env, s, c);
}

/* Writes site i's name, transactions and aliases; a slot that gets a new site counts from zero. */
static jboolean config(JNIEnv *env, jint i, jobjectArray names, jobjectArray patterns, jint n_cats, jstring site,
		jint n_sites, jobjectArray aliases, jint n_aliases, jlong ptr) {
	struct segment *seg = (struct segment *) (long) ptr;
	struct site_slot *s;
	char name[NAME_LEN];
	int k;
	if (ptr == -1 || i < 0 || i >= MAX_SITES || n_cats > MAX_CATS || n_aliases > MAX_ALIASES) return JNI_FALSE;
	s = &seg->sites[i];
	copy(env, site, name);
	if (strcmp(name, s->name) != 0) {
		memset(s, 0, sizeof(*s));
		strcpy(s->name, name);
	}
	for (k = 0; k < n_cats; k++) {
		copy(env, (jstring) (*env)->GetObjectArrayElement(env, names, k), s->cat_names[k]);
		copy(env, (jstring) (*env)->GetObjectArrayElement(env, patterns, k), s->cat_patterns[k]);
	}
	s->n_cats = n_cats;
	for (k = 0; k < n_aliases; k++)
		copy(env, (jstring) (*env)->GetObjectArrayElement(env, aliases, k), s->aliases[k]);
	s->n_aliases = n_aliases;
	seg->n_sites = n_sites;
	return JNI_TRUE;
}

/* The counts since the previous read, into out; the read is remembered. */
static void since_read(double *counts, double *read, double *out, int n) {
	int k;
	for (k = 0; k < n; k++) {
		out[k] = counts[k] - read[k];
		read[k] = counts[k];
	}
}

JNIEXPORT jlong JNICALL Java_WebSiteTest_checkShmid(JNIEnv *env, jobject o, jint shm_id) { return attach(shm_id); }
JNIEXPORT jboolean JNICALL Java_WebSiteTest_detachSharedId(JNIEnv *env, jobject o, jlong ptr) { return detach(ptr); }
JNIEXPORT jboolean JNICALL Java_WebSiteTest_sendConfigInfo(JNIEnv *env, jobject o, jint i, jobjectArray names, jobjectArray patterns,
		jint n_cats, jint shm_id, jint period, jstring site, jint n_sites, jobjectArray aliases, jint n_aliases, jlong ptr) {
	return config(env, i, names, patterns, n_cats, site, n_sites, aliases, n_aliases, ptr);
}
JNIEXPORT jboolean JNICALL Java_WebSiteTest_getResult(JNIEnv *env, jobject o, jint i, jdoubleArray results, jint n_structures,
		jint shm_id, jint last, jlong ptr) {
	double out[N_SITE];
	if (ptr == -1 || i < 0 || i >= MAX_SITES) return JNI_FALSE;
	since_read(((struct segment *) (long) ptr)->sites[i].counts, ((struct segment *) (long) ptr)->sites[i].read, out, N_SITE);
	(*env)->SetDoubleArrayRegion(env, results, 0, N_SITE, out);
	return JNI_TRUE;
}

JNIEXPORT jlong JNICALL Java_WebSiteTransactionTest_checkShmid(JNIEnv *env, jobject o, jint shm_id) { return attach(shm_id); }
JNIEXPORT jboolean JNICALL Java_WebSiteTransactionTest_detachSharedId(JNIEnv *env, jobject o, jlong ptr) { return detach(ptr); }
JNIEXPORT jboolean JNICALL Java_WebSiteTransactionTest_sendConfigInfo(JNIEnv *env, jobject o, jint i, jobjectArray names,
		jobjectArray patterns, jint n_cats, jint shm_id, jint period, jstring site, jint n_sites, jobjectArray aliases, jint n_aliases,
		jlong ptr) {
	return config(env, i, names, patterns, n_cats, site, n_sites, aliases, n_aliases, ptr);
}
/* Per transaction: requests, errors, aborts, bytes sent, average response seconds, -. */
JNIEXPORT jboolean JNICALL Java_WebSiteTransactionTest_getResult(JNIEnv *env, jobject o, jint i, jobjectArray results, jint n_cats,
		jint n_structures, jint shm_id, jint last, jlong ptr) {
	struct site_slot *s;
	double out[N_CAT];
	int c;
	if (ptr == -1 || i < 0 || i >= MAX_SITES || n_cats > MAX_CATS) return JNI_FALSE;
	s = &((struct segment *) (long) ptr)->sites[i];
	for (c = 0; c < n_cats; c++) {
		since_read(s->cat_counts[c], s->cat_read[c], out, N_CAT);
		out[4] = out[0] > 0 ? out[4] / out[0] : 0;
		(*env)->SetDoubleArrayRegion(env, (jdoubleArray) (*env)->GetObjectArrayElement(env, results, c), 0, N_CAT, out);
	}
	return JNI_TRUE;
}

JNIEXPORT jlong JNICALL Java_WebServerTest_checkShmid(JNIEnv *env, jobject o, jint shm_id) { return attach(shm_id); }
JNIEXPORT jboolean JNICALL Java_WebServerTest_detachSharedId(JNIEnv *env, jobject o, jlong ptr) { return detach(ptr); }
/* The whole server's counts since the previous read. */
JNIEXPORT jboolean JNICALL Java_WebServerTest_getResult(JNIEnv *env, jobject o, jdoubleArray results, jlong ptr) {
	double out[N_SITE];
	if (ptr == -1) return JNI_FALSE;
	since_read(((struct segment *) (long) ptr)->server, ((struct segment *) (long) ptr)->server_read, out, N_SITE);
	(*env)->SetDoubleArrayRegion(env, results, 0, N_SITE, out);
	return JNI_TRUE;
}
