/*
 * Stand-in for the JNI glue behind com.xml.libxml2.LibXml2Jni (its libxml2.so with the two
 * natives is not published). The two HTML checks are handed on to Debian's libxml2: the page is
 * read with its forgiving HTML parser and the XPath expression evaluated over it.
 *   getIsHtmlNodeExists(text, xpath): the expression selects at least one node (or, for a
 *     non-node-set result, is true by XPath rules).
 *   getIsHtmlNodeWithValueExists(text, xpath, value): one of the selected nodes has that value
 *     (its string value, surrounding white space aside; for a non-node-set result, the result as
 *     a string).
 * A null argument, an unreadable page or a bad expression gives false.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <libxml/HTMLparser.h>
#include <libxml/parser.h>
#include <libxml/xpath.h>
#include <libxml/xmlerror.h>

static void quiet(void *ctx, const char *msg, ...)
{
    (void) ctx;
    (void) msg;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    (void) vm;
    (void) reserved;
    xmlInitParser();
    return JNI_VERSION_1_6;
}

/* The string's UTF-8 bytes, NUL-terminated, in malloc'd memory (NULL for a null string). */
static char *utf8(JNIEnv *env, jstring s, int *len)
{
    if (s == NULL) {
        return NULL;
    }
    jclass cls = (*env)->GetObjectClass(env, s);
    jmethodID getBytes = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    jstring charset = (*env)->NewStringUTF(env, "UTF-8");
    jbyteArray bytes = (jbyteArray) (*env)->CallObjectMethod(env, s, getBytes, charset);
    if ((*env)->ExceptionCheck(env) || bytes == NULL) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    jsize n = (*env)->GetArrayLength(env, bytes);
    char *buf = malloc((size_t) n + 1);
    if (buf != NULL) {
        (*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *) buf);
        buf[n] = '\0';
        if (len != NULL) {
            *len = (int) n;
        }
    }
    (*env)->DeleteLocalRef(env, bytes);
    (*env)->DeleteLocalRef(env, charset);
    (*env)->DeleteLocalRef(env, cls);
    return buf;
}

/* Parses the page and evaluates the expression; the caller frees both results. */
static xmlXPathObjectPtr evaluate(JNIEnv *env, jstring text, jstring xpath, htmlDocPtr *doc)
{
    int textLen = 0;
    char *page = utf8(env, text, &textLen);
    char *expr = utf8(env, xpath, NULL);
    xmlXPathObjectPtr result = NULL;
    *doc = NULL;
    if (page != NULL && expr != NULL) {
        xmlSetGenericErrorFunc(NULL, quiet);
        *doc = htmlReadMemory(page, textLen, NULL, "UTF-8",
                HTML_PARSE_RECOVER | HTML_PARSE_NOERROR | HTML_PARSE_NOWARNING | HTML_PARSE_NONET);
        if (*doc != NULL) {
            xmlXPathContextPtr ctx = xmlXPathNewContext(*doc);
            if (ctx != NULL) {
                result = xmlXPathEvalExpression((const xmlChar *) expr, ctx);
                xmlXPathFreeContext(ctx);
            }
        }
    }
    free(page);
    free(expr);
    return result;
}

static void release(xmlXPathObjectPtr result, htmlDocPtr doc)
{
    if (result != NULL) {
        xmlXPathFreeObject(result);
    }
    if (doc != NULL) {
        xmlFreeDoc(doc);
    }
}

/* Whether s, white space at either end aside, is exactly value. */
static int sameValue(const xmlChar *s, const char *value)
{
    if (s == NULL) {
        return 0;
    }
    const char *start = (const char *) s;
    while (*start == ' ' || *start == '\t' || *start == '\n' || *start == '\r' || *start == '\f') {
        start++;
    }
    size_t n = strlen(start);
    while (n > 0 && (start[n - 1] == ' ' || start[n - 1] == '\t' || start[n - 1] == '\n'
            || start[n - 1] == '\r' || start[n - 1] == '\f')) {
        n--;
    }
    return n == strlen(value) && strncmp(start, value, n) == 0;
}

JNIEXPORT jboolean JNICALL Java_com_xml_libxml2_LibXml2Jni_getIsHtmlNodeExists(JNIEnv *env, jclass cls,
        jstring text, jstring nodeSearchString)
{
    (void) cls;
    htmlDocPtr doc;
    xmlXPathObjectPtr result = evaluate(env, text, nodeSearchString, &doc);
    int found = 0;
    if (result != NULL) {
        if (result->type == XPATH_NODESET) {
            found = result->nodesetval != NULL && result->nodesetval->nodeNr > 0;
        } else {
            found = xmlXPathCastToBoolean(result);
        }
    }
    release(result, doc);
    return found ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_xml_libxml2_LibXml2Jni_getIsHtmlNodeWithValueExists(JNIEnv *env, jclass cls,
        jstring text, jstring nodeSearchString, jstring nodeValueString)
{
    (void) cls;
    char *value = utf8(env, nodeValueString, NULL);
    if (value == NULL) {
        return JNI_FALSE;
    }
    htmlDocPtr doc;
    xmlXPathObjectPtr result = evaluate(env, text, nodeSearchString, &doc);
    int found = 0;
    if (result != NULL) {
        if (result->type == XPATH_NODESET) {
            for (int i = 0; result->nodesetval != NULL && i < result->nodesetval->nodeNr && !found; i++) {
                xmlChar *s = xmlXPathCastNodeToString(result->nodesetval->nodeTab[i]);
                found = sameValue(s, value);
                xmlFree(s);
            }
        } else {
            xmlChar *s = xmlXPathCastToString(result);
            found = sameValue(s, value);
            xmlFree(s);
        }
    }
    release(result, doc);
    free(value);
    return found ? JNI_TRUE : JNI_FALSE;
}
