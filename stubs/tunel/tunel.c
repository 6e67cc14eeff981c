/*
 * Stand-in for libtunel, the app's native tunnel (a VPN device), which can't be had here. It has
 * TunelNatiu's four functions: generaClau gives a random key pair in Base64; arrenca starts a
 * local HTTP proxy on a free loopback port, which forwards each plain-HTTP request to its host,
 * and gives that port; atura stops it; darrerError tells why arrenca failed. Built by the Maven
 * build into target/native/libtunel.so.
 */
#include <jni.h>

#include <arpa/inet.h>
#include <netdb.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <unistd.h>

#define MAX_CAP 16384

static int escolta = -1;
static pthread_t fil_escolta;
static char darrer_error[256] = "";

static void base64(const unsigned char *dades, int n, char *sortida) {
    static const char lletres[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    int j = 0;
    for (int i = 0; i < n; i += 3) {
        unsigned v = dades[i] << 16 | (i + 1 < n ? dades[i + 1] << 8 : 0) | (i + 2 < n ? dades[i + 2] : 0);
        sortida[j++] = lletres[v >> 18 & 63];
        sortida[j++] = lletres[v >> 12 & 63];
        sortida[j++] = i + 1 < n ? lletres[v >> 6 & 63] : '=';
        sortida[j++] = i + 2 < n ? lletres[v & 63] : '=';
    }
    sortida[j] = 0;
}

JNIEXPORT jstring JNICALL Java_media_larapita_iptv_TunelNatiu_generaClau(JNIEnv *env, jclass classe) {
    unsigned char claus[64];
    FILE *atzar = fopen("/dev/urandom", "rb");
    if (atzar == NULL || fread(claus, 1, sizeof claus, atzar) != sizeof claus) {
        if (atzar != NULL) fclose(atzar);
        return NULL;
    }
    fclose(atzar);
    char privada[48], publica[48], parell[100];
    base64(claus, 32, privada);
    base64(claus + 32, 32, publica);
    snprintf(parell, sizeof parell, "%s %s", privada, publica);
    return (*env)->NewStringUTF(env, parell);
}

/* Connecta amb amfitrio:port; -1 si no es pot. */
static int connecta(const char *amfitrio, const char *port) {
    struct addrinfo pistes = {0}, *llista;
    pistes.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(amfitrio, port, &pistes, &llista) != 0) return -1;
    int s = -1;
    for (struct addrinfo *a = llista; a != NULL && s < 0; a = a->ai_next) {
        s = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
        if (s >= 0 && connect(s, a->ai_addr, a->ai_addrlen) != 0) {
            close(s);
            s = -1;
        }
    }
    freeaddrinfo(llista);
    return s;
}

static void escriu_tot(int s, const char *dades, size_t n) {
    while (n > 0) {
        ssize_t fet = send(s, dades, n, MSG_NOSIGNAL);
        if (fet <= 0) return;
        dades += fet;
        n -= (size_t) fet;
    }
}

static void respon_error(int client, const char *estat) {
    char resposta[128];
    snprintf(resposta, sizeof resposta, "HTTP/1.1 %s\r\nContent-Length: 0\r\nConnection: close\r\n\r\n", estat);
    escriu_tot(client, resposta, strlen(resposta));
}

/*
 * Una connexió del client: llegeix la capçalera "MÈTODE http://amfitrio:port/camí VERSIÓ", la
 * reenvia al seu amfitrió amb el camí sol i Connection: close, i passa els bytes en tots dos
 * sentits fins que l'amfitrió tanca.
 */
static void *serveix(void *argument) {
    int client = (int) (long) argument;
    char cap[MAX_CAP + 1];
    size_t llegits = 0;
    char *fi = NULL;
    while (fi == NULL && llegits < MAX_CAP) {
        ssize_t n = recv(client, cap + llegits, MAX_CAP - llegits, 0);
        if (n <= 0) break;
        llegits += (size_t) n;
        cap[llegits] = 0;
        fi = strstr(cap, "\r\n\r\n");
    }
    char metode[16], objectiu[2048], versio[16];
    if (fi == NULL || sscanf(cap, "%15s %2047s %15s", metode, objectiu, versio) != 3
            || strncmp(objectiu, "http://", 7) != 0) {
        respon_error(client, "400 Bad Request");
        close(client);
        return NULL;
    }
    char *amfitrio = objectiu + 7;
    char *cami = strchr(amfitrio, '/');
    char cami_copia[2048] = "/";
    if (cami != NULL) {
        snprintf(cami_copia, sizeof cami_copia, "%s", cami);
        *cami = 0;
    }
    const char *port = "80";
    char *dos_punts = strrchr(amfitrio, ':');
    if (dos_punts != NULL) {
        *dos_punts = 0;
        port = dos_punts + 1;
    }
    int servidor = connecta(amfitrio, port);
    if (servidor < 0) {
        respon_error(client, "502 Bad Gateway");
        close(client);
        return NULL;
    }

    /* La capçalera nova: la línia de petició amb el camí i les altres línies menys les de connexió. */
    char nova[MAX_CAP + 4096];
    int mida = snprintf(nova, sizeof nova, "%s %s %s\r\n", metode, cami_copia, versio);
    char *linia = strstr(cap, "\r\n") + 2;
    while (linia < fi + 2) {
        char *seguent = strstr(linia, "\r\n");
        if (strncasecmp(linia, "Connection:", 11) != 0 && strncasecmp(linia, "Proxy-Connection:", 17) != 0) {
            mida += snprintf(nova + mida, sizeof nova - mida, "%.*s\r\n", (int) (seguent - linia), linia);
        }
        linia = seguent + 2;
    }
    mida += snprintf(nova + mida, sizeof nova - mida, "Connection: close\r\n\r\n");
    escriu_tot(servidor, nova, (size_t) mida);
    escriu_tot(servidor, fi + 4, llegits - (size_t) (fi + 4 - cap));

    struct pollfd fds[2] = {{client, POLLIN, 0}, {servidor, POLLIN, 0}};
    char tros[MAX_CAP];
    for (;;) {
        if (poll(fds, 2, 60000) <= 0) break;
        if (fds[1].revents) {
            ssize_t n = recv(servidor, tros, sizeof tros, 0);
            if (n <= 0) break;
            escriu_tot(client, tros, (size_t) n);
        }
        if (fds[0].revents) {
            ssize_t n = recv(client, tros, sizeof tros, 0);
            if (n <= 0) {
                fds[0].fd = -1;
                shutdown(servidor, SHUT_WR);
            } else {
                escriu_tot(servidor, tros, (size_t) n);
            }
        }
    }
    close(servidor);
    close(client);
    return NULL;
}

static void *accepta(void *argument) {
    int s = (int) (long) argument;
    for (;;) {
        int client = accept(s, NULL, NULL);
        if (client < 0) return NULL;
        pthread_t fil;
        if (pthread_create(&fil, NULL, serveix, (void *) (long) client) == 0) pthread_detach(fil);
        else close(client);
    }
}

JNIEXPORT void JNICALL Java_media_larapita_iptv_TunelNatiu_atura(JNIEnv *env, jclass classe) {
    if (escolta < 0) return;
    shutdown(escolta, SHUT_RDWR);
    close(escolta);
    pthread_join(fil_escolta, NULL);
    escolta = -1;
}

JNIEXPORT jint JNICALL Java_media_larapita_iptv_TunelNatiu_arrenca(JNIEnv *env, jclass classe,
        jstring clau, jstring entrades) {
    Java_media_larapita_iptv_TunelNatiu_atura(env, classe);
    if (clau == NULL || entrades == NULL || (*env)->GetStringUTFLength(env, clau) == 0) {
        snprintf(darrer_error, sizeof darrer_error, "sense clau o sense entrades");
        return -1;
    }
    int s = socket(AF_INET, SOCK_STREAM, 0);
    struct sockaddr_in adreca = {0};
    adreca.sin_family = AF_INET;
    adreca.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    socklen_t mida = sizeof adreca;
    if (s < 0 || bind(s, (struct sockaddr *) &adreca, sizeof adreca) != 0 || listen(s, 64) != 0
            || getsockname(s, (struct sockaddr *) &adreca, &mida) != 0) {
        snprintf(darrer_error, sizeof darrer_error, "no s'obre el port local");
        if (s >= 0) close(s);
        return -1;
    }
    if (pthread_create(&fil_escolta, NULL, accepta, (void *) (long) s) != 0) {
        snprintf(darrer_error, sizeof darrer_error, "no s'engega el fil");
        close(s);
        return -1;
    }
    escolta = s;
    darrer_error[0] = 0;
    return ntohs(adreca.sin_port);
}

JNIEXPORT jstring JNICALL Java_media_larapita_iptv_TunelNatiu_darrerError(JNIEnv *env, jclass classe) {
    return (*env)->NewStringUTF(env, darrer_error);
}
