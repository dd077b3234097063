/*
 * Substituto de afc_pbx_CC.pbx, a biblioteca nativa (só para Windows) do leitor do Cartão de
 * Cidadão que fenlevex.n_pbni_airc_cc carrega do class path. Estas máquinas não têm leitor nem
 * cartão: cada nativo chamado pelo RalriNix e pelo AIRCtray passa à classe Java
 * pt.airc.stubs.cartao.LeitorCartao (com o objeto da ligação como primeiro argumento), que lê o
 * leitor, o cartão, a morada, a foto e os PINs do ficheiro de dados do substituto.
 * Só estão aqui os nativos que esses programas chamam.
 */
#include <jni.h>

#define CLASSE "pt/airc/stubs/cartao/LeitorCartao"

static jmethodID metodo(JNIEnv *env, jclass *c, const char *nome, const char *sig) {
    *c = (*env)->FindClass(env, CLASSE);
    return *c == NULL ? NULL : (*env)->GetStaticMethodID(env, *c, nome, sig);
}

/* Chama LeitorCartao.<nome>(ligacao, ...); uma exceção Java (n_ccexception) segue para quem chamou. */
#define CHAMA(Tipo, tipo, nome, sig, ...) { jclass c; \
    jmethodID m = metodo(env, &c, nome, "(Ljava/lang/Object;" sig); \
    return m == NULL ? (tipo) 0 : (*env)->CallStatic##Tipo##Method(env, c, m, self, ##__VA_ARGS__); }

#define NATIVO(tipo, nome) JNIEXPORT tipo JNICALL Java_fenlevex_n_1pbni_1airc_1cc_##nome

NATIVO(jlong, of_1init)(JNIEnv *env, jobject self, jstring lingua)
    CHAMA(Long, jlong, "init", "Ljava/lang/String;)J", lingua)

NATIVO(jlong, of_1exit)(JNIEnv *env, jobject self, jlong l)
    CHAMA(Long, jlong, "exit", "J)J", l)

NATIVO(jlong, of_1setAutoInit)(JNIEnv *env, jobject self, jboolean init)
    CHAMA(Long, jlong, "setAutoInit", "Z)J", init)

NATIVO(jlong, of_1setCardReaderName)(JNIEnv *env, jobject self, jstring nome)
    CHAMA(Long, jlong, "setCardReaderName", "Ljava/lang/String;)J", nome)

NATIVO(jstring, of_1getCardReaderName)(JNIEnv *env, jobject self)
    CHAMA(Object, jstring, "getCardReaderName", ")Ljava/lang/String;")

NATIVO(jlong, of_1getSCardReaderNameList)(JNIEnv *env, jobject self, jobjectArray lista)
    CHAMA(Long, jlong, "getSCardReaderNameList", "[[Ljava/lang/String;)J", lista)

NATIVO(jlong, of_1getSCardNameList)(JNIEnv *env, jobject self, jobjectArray lista)
    CHAMA(Long, jlong, "getSCardNameList", "[[Ljava/lang/String;)J", lista)

NATIVO(jlong, of_1waitForSCard)(JNIEnv *env, jobject self, jobjectArray leitores, jlong espera, jobjectArray leitor)
    CHAMA(Long, jlong, "waitForSCard", "[Ljava/lang/String;J[Ljava/lang/String;)J", leitores, espera, leitor)

NATIVO(jboolean, of_1loadCC)(JNIEnv *env, jobject self)
    CHAMA(Boolean, jboolean, "loadCC", ")Z")

NATIVO(jobject, of_1getPTEID_1AddrObj)(JNIEnv *env, jobject self)
    CHAMA(Object, jobject, "getPTEID_AddrObj", ")Lfenlevex/n_pteid_addr;")

NATIVO(jobject, of_1getPTEID_1IdObj)(JNIEnv *env, jobject self)
    CHAMA(Object, jobject, "getPTEID_IdObj", ")Lfenlevex/n_pteid_id;")

NATIVO(jobjectArray, of_1getPTEID_1PinsObj)(JNIEnv *env, jobject self)
    CHAMA(Object, jobjectArray, "getPTEID_PinsObj", ")[Lfenlevex/n_pteid_pin;")

NATIVO(jobject, of_1getPTEID_1PicObj)(JNIEnv *env, jobject self)
    CHAMA(Object, jobject, "getPTEID_PicObj", ")Lfenlevex/n_pteid_pic;")
