/*
 * uart_port: the native half of ManagerUART. open() opens a serial device read/write, puts the
 * line in raw mode at the given baud rate and hands back a java.io.FileDescriptor; close()
 * closes it.
 */
#include <jni.h>
#include <fcntl.h>
#include <termios.h>
#include <unistd.h>

static speed_t to_speed(jint baudrate)
{
    switch (baudrate) {
    case 1200: return B1200;
    case 2400: return B2400;
    case 4800: return B4800;
    case 9600: return B9600;
    case 19200: return B19200;
    case 38400: return B38400;
    case 57600: return B57600;
    case 115200: return B115200;
    case 230400: return B230400;
    case 460800: return B460800;
    case 921600: return B921600;
    default: return B0;
    }
}

JNIEXPORT jobject JNICALL Java_com_jalrator_rfidlib_port_uart_ManagerUART_open(JNIEnv *env, jclass cls, jstring path, jint baudrate, jint flags)
{
    speed_t speed = to_speed(baudrate);
    const char *name;
    struct termios cfg;
    int fd;
    jclass fd_class;
    jobject fd_object;

    if (path == NULL || speed == B0)
        return NULL;
    name = (*env)->GetStringUTFChars(env, path, NULL);
    fd = open(name, O_RDWR | O_NOCTTY | flags);
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (fd < 0)
        return NULL;

    if (tcgetattr(fd, &cfg) != 0) {
        close(fd);
        return NULL;
    }
    cfmakeraw(&cfg);
    cfsetispeed(&cfg, speed);
    cfsetospeed(&cfg, speed);
    if (tcsetattr(fd, TCSANOW, &cfg) != 0) {
        close(fd);
        return NULL;
    }

    fd_class = (*env)->FindClass(env, "java/io/FileDescriptor");
    fd_object = (*env)->NewObject(env, fd_class, (*env)->GetMethodID(env, fd_class, "<init>", "()V"));
    (*env)->SetIntField(env, fd_object, (*env)->GetFieldID(env, fd_class, "fd", "I"), fd);
    return fd_object;
}

JNIEXPORT void JNICALL Java_com_jalrator_rfidlib_port_uart_ManagerUART_close(JNIEnv *env, jclass cls, jobject fd_object)
{
    jclass fd_class = (*env)->FindClass(env, "java/io/FileDescriptor");
    jfieldID field = (*env)->GetFieldID(env, fd_class, "fd", "I");
    int fd = (*env)->GetIntField(env, fd_object, field);

    if (fd >= 0) {
        close(fd);
        (*env)->SetIntField(env, fd_object, field, -1);
    }
}
