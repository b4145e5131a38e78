// Stand-in for the download core behind the manager binding: the JNI entry points of the natives
// that the app calls (manager.Manager, NewDownloadInfo, Metadata) and of the go.Seq stand-in.
package main

/*
#include <jni.h>
#include <stdlib.h>

static const char *str_get(JNIEnv *e, jstring s) { return (*e)->GetStringUTFChars(e, s, 0); }
static void str_release(JNIEnv *e, jstring s, const char *c) { (*e)->ReleaseStringUTFChars(e, s, c); }
static jstring str_new(JNIEnv *e, const char *c) { return (*e)->NewStringUTF(e, c); }
static jsize arr_len(JNIEnv *e, jbyteArray a) { return (*e)->GetArrayLength(e, a); }
static void arr_get(JNIEnv *e, jbyteArray a, jsize n, void *b) { (*e)->GetByteArrayRegion(e, a, 0, n, b); }
static jbyteArray arr_new(JNIEnv *e, jsize n, const void *b) {
	jbyteArray a = (*e)->NewByteArray(e, n);
	if (n > 0) (*e)->SetByteArrayRegion(e, a, 0, n, b);
	return a;
}
static void throw_msg(JNIEnv *e, const char *m) { (*e)->ThrowNew(e, (*e)->FindClass(e, "java/lang/Exception"), m); }
static jint refnum_of(JNIEnv *e, jobject o) {
	return (*e)->GetIntField(e, o, (*e)->GetFieldID(e, (*e)->GetObjectClass(e, o), "refnum", "I"));
}
static jobject new_metadata(JNIEnv *e, jint ref) {
	jclass c = (*e)->FindClass(e, "manager/Metadata");
	return (*e)->NewObject(e, c, (*e)->GetMethodID(e, c, "<init>", "(I)V"), ref);
}
*/
import "C"

import "unsafe"

func main() {}

// Values that the Java proxies hold by refnum, each with the count of proxies that hold it.
type ref struct {
	count int
	val   interface{}
}

var (
	refs    = map[int32]*ref{}
	lastRef int32
)

func newRef(v interface{}) C.jint {
	mu.Lock()
	defer mu.Unlock()
	lastRef++
	refs[lastRef] = &ref{1, v}
	return C.jint(lastRef)
}

func refValue(env *C.JNIEnv, o C.jobject) interface{} {
	n := int32(C.refnum_of(env, o))
	mu.Lock()
	defer mu.Unlock()
	if r := refs[n]; r != nil {
		return r.val
	}
	return nil
}

func throw(env *C.JNIEnv, err error) {
	m := C.CString(err.Error())
	defer C.free(unsafe.Pointer(m))
	C.throw_msg(env, m)
}

func goString(env *C.JNIEnv, s C.jstring) string {
	if s == 0 {
		return ""
	}
	c := C.str_get(env, s)
	defer C.str_release(env, s, c)
	return C.GoString(c)
}

func javaString(env *C.JNIEnv, s string) C.jstring {
	c := C.CString(s)
	defer C.free(unsafe.Pointer(c))
	return C.str_new(env, c)
}

func goBytes(env *C.JNIEnv, a C.jbyteArray) []byte {
	if a == 0 {
		return nil
	}
	b := make([]byte, C.arr_len(env, a))
	if len(b) > 0 {
		C.arr_get(env, a, C.jsize(len(b)), unsafe.Pointer(&b[0]))
	}
	return b
}

func javaBytes(env *C.JNIEnv, b []byte) C.jbyteArray {
	var p unsafe.Pointer
	if len(b) > 0 {
		p = unsafe.Pointer(&b[0])
	}
	return C.arr_new(env, C.jsize(len(b)), p)
}

//export Java_go_Seq_incRef
func Java_go_Seq_incRef(env *C.JNIEnv, _ C.jclass, n C.jint) {
	mu.Lock()
	defer mu.Unlock()
	if r := refs[int32(n)]; r != nil {
		r.count++
	}
}

//export Java_go_Seq_destroyRef
func Java_go_Seq_destroyRef(env *C.JNIEnv, _ C.jclass, n C.jint) {
	mu.Lock()
	defer mu.Unlock()
	if r := refs[int32(n)]; r != nil {
		if r.count--; r.count <= 0 {
			delete(refs, int32(n))
		}
	}
}

//export Java_manager_NewDownloadInfo__1_1New
func Java_manager_NewDownloadInfo__1_1New(env *C.JNIEnv, _ C.jclass) C.jint {
	return newRef(&newDownloadInfo{})
}

//export Java_manager_NewDownloadInfo_setURL
func Java_manager_NewDownloadInfo_setURL(env *C.JNIEnv, this C.jobject, v C.jstring) {
	if info, ok := refValue(env, this).(*newDownloadInfo); ok {
		url := goString(env, v)
		mu.Lock()
		info.url = url
		mu.Unlock()
	}
}

//export Java_manager_NewDownloadInfo_setPostData
func Java_manager_NewDownloadInfo_setPostData(env *C.JNIEnv, this C.jobject, v C.jbyteArray) {
	if info, ok := refValue(env, this).(*newDownloadInfo); ok {
		post := goBytes(env, v)
		mu.Lock()
		info.post = post
		mu.Unlock()
	}
}

//export Java_manager_Metadata_getName
func Java_manager_Metadata_getName(env *C.JNIEnv, this C.jobject) C.jstring {
	if md, ok := refValue(env, this).(*metadata); ok {
		return javaString(env, md.name)
	}
	return 0
}

//export Java_manager_Metadata_getSize
func Java_manager_Metadata_getSize(env *C.JNIEnv, this C.jobject) C.jlong {
	if md, ok := refValue(env, this).(*metadata); ok {
		return C.jlong(md.size)
	}
	return -1
}

//export Java_manager_Manager__1init
func Java_manager_Manager__1init(env *C.JNIEnv, _ C.jclass) {}

//export Java_manager_Manager_initialize
func Java_manager_Manager_initialize(env *C.JNIEnv, _ C.jclass, n C.jlong) {
	if n < 1 {
		n = 1
	}
	mu.Lock()
	slots = make(chan struct{}, int(n))
	mu.Unlock()
}

//export Java_manager_Manager_setDownloadDir
func Java_manager_Manager_setDownloadDir(env *C.JNIEnv, _ C.jclass, dir C.jstring) {
	v := goString(env, dir)
	mu.Lock()
	downloadDir = v
	mu.Unlock()
}

//export Java_manager_Manager_setUserAgentExtra
func Java_manager_Manager_setUserAgentExtra(env *C.JNIEnv, _ C.jclass, extra C.jstring) {
	v := goString(env, extra)
	mu.Lock()
	userAgent = "GoPhast/" + version + " " + v
	mu.Unlock()
}

//export Java_manager_Manager_setForce
func Java_manager_Manager_setForce(env *C.JNIEnv, _ C.jclass, v C.jboolean) {
	mu.Lock()
	force = v != 0
	mu.Unlock()
}

//export Java_manager_Manager_setMinSplitSize
func Java_manager_Manager_setMinSplitSize(env *C.JNIEnv, _ C.jclass, v C.jlong) {
	mu.Lock()
	minSplit = int64(v)
	mu.Unlock()
}

//export Java_manager_Manager_setMaxConnections
func Java_manager_Manager_setMaxConnections(env *C.JNIEnv, _ C.jclass, v C.jlong) {
	mu.Lock()
	maxConns = int64(v)
	mu.Unlock()
}

//export Java_manager_Manager_getGoPhastVersion
func Java_manager_Manager_getGoPhastVersion(env *C.JNIEnv, _ C.jclass) C.jstring {
	return javaString(env, version)
}

func downloadInfo(env *C.JNIEnv, nd C.jobject) newDownloadInfo {
	info, _ := refValue(env, nd).(*newDownloadInfo)
	mu.Lock()
	defer mu.Unlock()
	if info == nil {
		return newDownloadInfo{}
	}
	return *info
}

//export Java_manager_Manager_fetchMetadata
func Java_manager_Manager_fetchMetadata(env *C.JNIEnv, _ C.jclass, nd C.jobject) C.jobject {
	md, err := fetchMeta(downloadInfo(env, nd))
	if err != nil {
		throw(env, err)
		return 0
	}
	return C.new_metadata(env, newRef(md))
}

//export Java_manager_Manager_addDownload
func Java_manager_Manager_addDownload(env *C.JNIEnv, _ C.jclass, nd C.jobject) C.jlong {
	id, err := addDownload(downloadInfo(env, nd))
	if err != nil {
		throw(env, err)
	}
	return C.jlong(id)
}

// withDownload runs f on the download, or throws for an unknown id.
func withDownload(env *C.JNIEnv, id C.jlong, f func(d *download)) {
	d, err := lookup(int64(id))
	if err != nil {
		throw(env, err)
		return
	}
	f(d)
}

//export Java_manager_Manager_getName
func Java_manager_Manager_getName(env *C.JNIEnv, _ C.jclass, id C.jlong) (s C.jstring) {
	withDownload(env, id, func(d *download) { s = javaString(env, d.name) })
	return
}

//export Java_manager_Manager_getSize
func Java_manager_Manager_getSize(env *C.JNIEnv, _ C.jclass, id C.jlong) (size C.jlong) {
	withDownload(env, id, func(d *download) { size = C.jlong(d.size) })
	return
}

//export Java_manager_Manager_getVerboseDownloaded
func Java_manager_Manager_getVerboseDownloaded(env *C.JNIEnv, _ C.jclass, id C.jlong) (b C.jbyteArray) {
	withDownload(env, id, func(d *download) {
		mu.Lock()
		p := d.progress()
		mu.Unlock()
		b = javaBytes(env, []byte(p))
	})
	return
}

//export Java_manager_Manager_pauseDownload
func Java_manager_Manager_pauseDownload(env *C.JNIEnv, _ C.jclass, id C.jlong) {
	withDownload(env, id, pause)
}

//export Java_manager_Manager_resumeDownload
func Java_manager_Manager_resumeDownload(env *C.JNIEnv, _ C.jclass, id C.jlong) {
	withDownload(env, id, resume)
}

//export Java_manager_Manager_removeDownload
func Java_manager_Manager_removeDownload(env *C.JNIEnv, _ C.jclass, id C.jlong) {
	withDownload(env, id, remove)
}

//export Java_manager_Manager_waitDownload
func Java_manager_Manager_waitDownload(env *C.JNIEnv, _ C.jclass, id C.jlong) (result C.jlong) {
	withDownload(env, id, func(d *download) {
		<-d.ended
		mu.Lock()
		result = C.jlong(d.result)
		mu.Unlock()
	})
	return
}
