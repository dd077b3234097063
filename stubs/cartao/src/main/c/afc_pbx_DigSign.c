/*
 * Substituto de afc_pbx_DigSign.pbx, a biblioteca nativa (só para Windows) de assinatura de PDF
 * que ralrinix.n_assinapdf carrega do class path. Cada nativo chamado pelo RalriNix e pelo
 * AIRCtray passa à classe Java pt.airc.stubs.cartao.AssinaturaDigital (com o objeto da ligação
 * como primeiro argumento), que faz o trabalho com o PDFBox e o BouncyCastle: certificados com
 * chaves em software, campos de assinatura, assinaturas reais. Não acrescenta carimbo temporal
 * (nenhuma TSA é alcançável aqui): as definições de timestamp são só guardadas e devolvidas.
 * Só estão aqui os nativos (e as sobrecargas) que esses programas chamam.
 *
 * As sobrecargas de assinatura leem-se como os chamadores as usam:
 *   of_assina/of_assinaex(pdf, visivel, descricao, data[, imgAssinatura, imgFundo, posicao,
 *                         campo, motivo[, local]])  - assina o pdf no próprio ficheiro;
 *   of_assinaioex(entrada, saida, visivel, descricao, data, imgAssinatura, imgFundo, posicao,
 *                 campo, motivo[, local])            - escreve o pdf assinado em saida;
 *   of_assinaMultiplosPdfs[ex](pdfs, pasta, visivel[, novoFicheiro, setor, nivelAcima,
 *                 reduzida, motivo, local])          - escreve <pasta>/<nome>_signed.pdf.
 */
#include <jni.h>

#define CLASSE "pt/airc/stubs/cartao/AssinaturaDigital"
#define S "Ljava/lang/String;"
#define ASSINA "(Ljava/lang/Object;" S S "ZZLjava/util/Date;" S S S S S S ")I"
#define MULTIPLOS "(Ljava/lang/Object;[" S S "ZIZ" S S ")I"

static jmethodID metodo(JNIEnv *env, jclass *c, const char *nome, const char *sig) {
    *c = (*env)->FindClass(env, CLASSE);
    return *c == NULL ? NULL : (*env)->GetStaticMethodID(env, *c, nome, sig);
}

/* Chama AssinaturaDigital.<nome>(ligacao, ...); uma exceção Java (n_digsignexception) segue para quem chamou. */
#define CHAMA_SIG(Tipo, tipo, nome, sigCompleta, ...) { jclass c; \
    jmethodID m = metodo(env, &c, nome, sigCompleta); \
    return m == NULL ? (tipo) 0 : (*env)->CallStatic##Tipo##Method(env, c, m, self, ##__VA_ARGS__); }
#define CHAMA(Tipo, tipo, nome, sig, ...) CHAMA_SIG(Tipo, tipo, nome, "(Ljava/lang/Object;" sig, ##__VA_ARGS__)

/* As variantes sem "ex" não declaram exceção: o erro é escrito no stderr e devolvem 0. */
static jint semExcecao(JNIEnv *env, jint r) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        return 0;
    }
    return r;
}
#define CHAMA_SEM_EXCECAO(nome, sigCompleta, ...) { jclass c; \
    jmethodID m = metodo(env, &c, nome, sigCompleta); \
    return m == NULL ? 0 : semExcecao(env, (*env)->CallStaticIntMethod(env, c, m, self, ##__VA_ARGS__)); }

#define NATIVO(tipo, nome) JNIEXPORT tipo JNICALL Java_ralrinix_n_1assinapdf_##nome

/* ---- certificados ---- */
NATIVO(jint, of_1listaCertificados___3_3Ljava_lang_String_2)(JNIEnv *env, jobject self, jobjectArray lista)
    CHAMA(Int, jint, "listaCertificados", "[[" S "Z)I", lista, JNI_FALSE)

NATIVO(jint, of_1listaCertificados___3_3Ljava_lang_String_2Z)(JNIEnv *env, jobject self, jobjectArray lista, jboolean validos)
    CHAMA(Int, jint, "listaCertificados", "[[" S "Z)I", lista, validos)

NATIVO(jint, of_1listaCertificadosSerials)(JNIEnv *env, jobject self, jobjectArray lista, jboolean validos)
    CHAMA(Int, jint, "listaCertificados", "[[" S "Z)I", lista, validos)

NATIVO(jstring, of_1carregaCertificado__)(JNIEnv *env, jobject self)
    CHAMA(Object, jstring, "carregaCertificado", S ")" S, NULL)

NATIVO(jstring, of_1carregaCertificado__Ljava_lang_String_2)(JNIEnv *env, jobject self, jstring id)
    CHAMA(Object, jstring, "carregaCertificado", S ")" S, id)

NATIVO(jstring, of_1carregaCertificadoCC)(JNIEnv *env, jobject self)
    CHAMA(Object, jstring, "carregaCertificadoCC", ")" S)

NATIVO(jstring, of_1carregaCertificadoSerial)(JNIEnv *env, jobject self, jstring serie)
    CHAMA(Object, jstring, "carregaCertificadoSerial", S ")" S, serie)

NATIVO(jstring, of_1obtemIdCertificadoSel)(JNIEnv *env, jobject self)
    CHAMA(Object, jstring, "obtemIdCertificadoSel", ")" S)

NATIVO(jstring, of_1obtemSerialCertificadoSel)(JNIEnv *env, jobject self)
    CHAMA(Object, jstring, "obtemSerialCertificadoSel", ")" S)

NATIVO(jint, of_1libertaCertificado)(JNIEnv *env, jobject self)
    CHAMA(Int, jint, "libertaCertificado", ")I")

NATIVO(jint, of_1setPedeCertificado)(JNIEnv *env, jobject self, jboolean pede)
    CHAMA(Int, jint, "setPedeCertificado", "Z)I", pede)

/* ---- PDF ---- */
NATIVO(jint, of_1listaCamposAssinaBranco)(JNIEnv *env, jobject self, jstring pdf, jobjectArray campos)
    CHAMA(Int, jint, "listaCamposAssina", S "[[" S "Z)I", pdf, campos, JNI_TRUE)

NATIVO(jint, of_1listaCamposAssina)(JNIEnv *env, jobject self, jstring pdf, jobjectArray campos)
    CHAMA(Int, jint, "listaCamposAssina", S "[[" S "Z)I", pdf, campos, JNI_FALSE)

NATIVO(jint, of_1assinainserecampoex__Ljava_lang_String_2)(JNIEnv *env, jobject self, jstring pdf)
    CHAMA(Int, jint, "insereCampo", S ")I", pdf)

NATIVO(jboolean, of_1isAssinadoex)(JNIEnv *env, jobject self, jstring pdf)
    CHAMA(Boolean, jboolean, "isAssinado", S ")Z", pdf)

NATIVO(jint, of_1numPaginasPdf__Ljava_lang_String_2)(JNIEnv *env, jobject self, jstring pdf)
    CHAMA(Int, jint, "numPaginas", S ")I", pdf)

NATIVO(jint, of_1posicaoCampoAssinaturaPdf)(JNIEnv *env, jobject self, jstring pdf, jstring campo, jobjectArray posicao)
    CHAMA(Int, jint, "posicaoCampo", S S "[[F)I", pdf, campo, posicao)

/* ---- assinatura ---- */
NATIVO(jint, of_1assina__Ljava_lang_String_2ZZLjava_util_Date_2)(JNIEnv *env, jobject self,
        jstring pdf, jboolean visivel, jboolean descricao, jobject data)
    CHAMA_SEM_EXCECAO("assina", ASSINA, pdf, NULL, visivel, descricao, data, NULL, NULL, NULL, NULL, NULL, NULL)

NATIVO(jint, of_1assinaex__Ljava_lang_String_2ZZLjava_util_Date_2)(JNIEnv *env, jobject self,
        jstring pdf, jboolean visivel, jboolean descricao, jobject data)
    CHAMA_SIG(Int, jint, "assina", ASSINA, pdf, NULL, visivel, descricao, data, NULL, NULL, NULL, NULL, NULL, NULL)

NATIVO(jint, of_1assinaex__Ljava_lang_String_2ZZLjava_util_Date_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2)(
        JNIEnv *env, jobject self, jstring pdf, jboolean visivel, jboolean descricao, jobject data,
        jstring imgAssinatura, jstring imgFundo, jstring posicao, jstring campo, jstring motivo)
    CHAMA_SIG(Int, jint, "assina", ASSINA, pdf, NULL, visivel, descricao, data, imgAssinatura, imgFundo, posicao, campo, motivo, NULL)

NATIVO(jint, of_1assinaex__Ljava_lang_String_2ZZLjava_util_Date_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2)(
        JNIEnv *env, jobject self, jstring pdf, jboolean visivel, jboolean descricao, jobject data,
        jstring imgAssinatura, jstring imgFundo, jstring posicao, jstring campo, jstring motivo, jstring local)
    CHAMA_SIG(Int, jint, "assina", ASSINA, pdf, NULL, visivel, descricao, data, imgAssinatura, imgFundo, posicao, campo, motivo, local)

NATIVO(jint, of_1assinaioex__Ljava_lang_String_2Ljava_lang_String_2ZZLjava_util_Date_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2)(
        JNIEnv *env, jobject self, jstring entrada, jstring saida, jboolean visivel, jboolean descricao, jobject data,
        jstring imgAssinatura, jstring imgFundo, jstring posicao, jstring campo, jstring motivo)
    CHAMA_SIG(Int, jint, "assina", ASSINA, entrada, saida, visivel, descricao, data, imgAssinatura, imgFundo, posicao, campo, motivo, NULL)

NATIVO(jint, of_1assinaioex__Ljava_lang_String_2Ljava_lang_String_2ZZLjava_util_Date_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2)(
        JNIEnv *env, jobject self, jstring entrada, jstring saida, jboolean visivel, jboolean descricao, jobject data,
        jstring imgAssinatura, jstring imgFundo, jstring posicao, jstring campo, jstring motivo, jstring local)
    CHAMA_SIG(Int, jint, "assina", ASSINA, entrada, saida, visivel, descricao, data, imgAssinatura, imgFundo, posicao, campo, motivo, local)

NATIVO(jint, of_1assinaMultiplosPdfs___3Ljava_lang_String_2Ljava_lang_String_2Z)(JNIEnv *env, jobject self,
        jobjectArray pdfs, jstring pasta, jboolean visivel)
    CHAMA_SEM_EXCECAO("assinaMultiplos", MULTIPLOS, pdfs, pasta, visivel, 0, JNI_FALSE, NULL, NULL)

NATIVO(jint, of_1assinaMultiplosPdfsex___3Ljava_lang_String_2Ljava_lang_String_2Z)(JNIEnv *env, jobject self,
        jobjectArray pdfs, jstring pasta, jboolean visivel)
    CHAMA_SIG(Int, jint, "assinaMultiplos", MULTIPLOS, pdfs, pasta, visivel, 0, JNI_FALSE, NULL, NULL)

NATIVO(jint, of_1assinaMultiplosPdfsex___3Ljava_lang_String_2Ljava_lang_String_2ZZIZZLjava_lang_String_2Ljava_lang_String_2)(
        JNIEnv *env, jobject self, jobjectArray pdfs, jstring pasta, jboolean visivel, jboolean novoFicheiro,
        jint setor, jboolean nivelAcima, jboolean reduzida, jstring motivo, jstring local)
    CHAMA_SIG(Int, jint, "assinaMultiplos", MULTIPLOS, pdfs, pasta, visivel, setor, reduzida, motivo, local)

/* ---- carimbo temporal: só guardado e devolvido ---- */
NATIVO(jint, of_1setInsertTimeStamp)(JNIEnv *env, jobject self, jboolean inserir)
    CHAMA(Int, jint, "setInsertTimeStamp", "Z)I", inserir)

NATIVO(jboolean, of_1getInsertTimeStamp)(JNIEnv *env, jobject self)
    CHAMA(Boolean, jboolean, "getInsertTimeStamp", ")Z")

NATIVO(jint, of_1setTimeStampUrl)(JNIEnv *env, jobject self, jobjectArray urls)
    CHAMA(Int, jint, "setTimeStampUrl", "[" S ")I", urls)

NATIVO(jobjectArray, of_1getTimeStampUrl)(JNIEnv *env, jobject self)
    CHAMA(Object, jobjectArray, "getTimeStampUrl", ")[" S)

NATIVO(jint, of_1setTsaTimeOut)(JNIEnv *env, jobject self, jlong tempo)
    CHAMA(Int, jint, "setTsaTimeOut", "J)I", tempo)

NATIVO(jlong, of_1getTsaTimeOut)(JNIEnv *env, jobject self)
    CHAMA(Long, jlong, "getTsaTimeOut", ")J")
