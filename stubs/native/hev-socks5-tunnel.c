/*
 * Stand-in for the hev-socks5-tunnel native library behind
 * com.belvetec.ang.service.TProxyService (an outside program): it moves no
 * packets. Start and stop append their calls to "<config path>.calls", so a
 * test or the start can see what the app asked of the tunnel; the stats are
 * zeros.
 */
#include <jni.h>
#include <stdio.h>

static char calls_path[4096];

static void record(const char *line)
{
    FILE *f = calls_path[0] ? fopen(calls_path, "a") : NULL;
    if (!f)
        return;
    fprintf(f, "%s\n", line);
    fclose(f);
}

JNIEXPORT void JNICALL
Java_com_belvetec_ang_service_TProxyService_TProxyStartService(JNIEnv *env, jclass cls, jstring config, jint fd)
{
    const char *path = (*env)->GetStringUTFChars(env, config, NULL);
    char line[4200];
    snprintf(calls_path, sizeof calls_path, "%s.calls", path);
    snprintf(line, sizeof line, "start %s fd=%d", path, (int)fd);
    (*env)->ReleaseStringUTFChars(env, config, path);
    record(line);
}

JNIEXPORT void JNICALL
Java_com_belvetec_ang_service_TProxyService_TProxyStopService(JNIEnv *env, jclass cls)
{
    record("stop");
}

JNIEXPORT jlongArray JNICALL
Java_com_belvetec_ang_service_TProxyService_TProxyGetStats(JNIEnv *env, jclass cls)
{
    return (*env)->NewLongArray(env, 4);
}
