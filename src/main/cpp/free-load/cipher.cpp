// free-load: the EMM file cipher behind the native methods of com.seldarex.emm.cipher.NativeCipher.
//
// Files and byte arrays are AES-128 (OpenSSL libcrypto) in the mode that Java passes (ECB, CBC, CFB,
// OFB), behind a 32-byte head: "FLENC001", the mode, 7 zero bytes, the IV. The RC4 calls put the 8-byte
// head "FLRC4001" before the RC4 bytes, or no head in the NoHead call. The AES key is the first 16 bytes
// of SHA-256 of the key given, or of the library's own key when Java gives none.
#include <jni.h>
#include <openssl/evp.h>
#include <openssl/rand.h>

#include <cstdio>
#include <cstring>
#include <string>
#include <utility>
#include <sys/stat.h>
#include <vector>

using Bytes = std::vector<unsigned char>;

// codes of NativeCipher
enum { SUCCESS = 0, OPEN_INPUT_FILE_ERROR = 1, OPEN_OUTPUT_FILE_ERROR = 2, ENCRYPT_OR_DECRYPT_ERROR = 3,
       READ_FILE_ERROR = 4, WRITE_FILE_ERROR = 5, WRITE_DATA_LENGTH_ERROR = 6, INPUT_FILE_NOT_EXIST = 7,
       VALIDATE_FILE_HEAD_ERROR = 8 };
enum { MODE_ENCRYPT = 0, MODE_DECRYPT = 1 };

static const char kMagic[8] = {'F', 'L', 'E', 'N', 'C', '0', '0', '1'};
static const char kRc4Magic[8] = {'F', 'L', 'R', 'C', '4', '0', '0', '1'};
static const size_t kHead = 32, kIv = 16;
static const char kDefaultKey[] = "seldarex-emm-free-load";

static Bytes KeyOf(JNIEnv* e, jbyteArray key) {
    Bytes raw;
    if (key) {
        raw.resize(e->GetArrayLength(key));
        e->GetByteArrayRegion(key, 0, raw.size(), reinterpret_cast<jbyte*>(raw.data()));
    } else {
        raw.assign(kDefaultKey, kDefaultKey + sizeof kDefaultKey - 1);
    }
    unsigned char md[32];
    unsigned int n = 0;
    EVP_Digest(raw.data(), raw.size(), md, &n, EVP_sha256(), nullptr);
    return Bytes(md, md + 16);
}

static Bytes FromJava(JNIEnv* e, jbyteArray a) {
    Bytes b(a ? e->GetArrayLength(a) : 0);
    if (!b.empty()) e->GetByteArrayRegion(a, 0, b.size(), reinterpret_cast<jbyte*>(b.data()));
    return b;
}

static jbyteArray ToJava(JNIEnv* e, const Bytes& b) {
    jbyteArray a = e->NewByteArray(b.size());
    if (a) e->SetByteArrayRegion(a, 0, b.size(), reinterpret_cast<const jbyte*>(b.data()));
    return a;
}

static std::string Str(JNIEnv* e, jstring s) {
    if (!s) return "";
    const char* c = e->GetStringUTFChars(s, nullptr);
    std::string out(c);
    e->ReleaseStringUTFChars(s, c);
    return out;
}

static const EVP_CIPHER* CipherOf(int mode) {
    switch (mode) {
        case 0: return EVP_aes_128_ecb();
        case 1: return EVP_aes_128_cbc();
        case 2: return EVP_aes_128_cfb128();
        case 3: return EVP_aes_128_ofb();
        default: return nullptr;
    }
}

// A cipher context for one pass over the data; Update/Final append to out.
struct Pass {
    EVP_CIPHER_CTX* ctx = EVP_CIPHER_CTX_new();
    bool ok;
    Pass(const Bytes& key, int mode, const unsigned char* iv, bool enc) {
        const EVP_CIPHER* c = CipherOf(mode);
        ok = ctx && c && EVP_CipherInit_ex(ctx, c, nullptr, key.data(), iv, enc ? 1 : 0) == 1;
    }
    ~Pass() { EVP_CIPHER_CTX_free(ctx); }
    bool Update(const unsigned char* in, size_t n, Bytes& out) {
        size_t at = out.size();
        out.resize(at + n + 16);
        int len = 0;
        ok = ok && EVP_CipherUpdate(ctx, out.data() + at, &len, in, n) == 1;
        out.resize(at + (ok ? len : 0));
        return ok;
    }
    bool Final(Bytes& out) {
        size_t at = out.size();
        out.resize(at + 16);
        int len = 0;
        ok = ok && EVP_CipherFinal_ex(ctx, out.data() + at, &len) == 1;
        out.resize(at + (ok ? len : 0));
        return ok;
    }
};

static Bytes NewHead(int mode) {
    Bytes h(kHead, 0);
    memcpy(h.data(), kMagic, 8);
    h[8] = static_cast<unsigned char>(mode);
    RAND_bytes(h.data() + kHead - kIv, kIv);
    return h;
}

// The head names this library and the mode given.
static bool ValidHead(const unsigned char* h, size_t n, int mode) {
    return n >= kHead && memcmp(h, kMagic, 8) == 0 && h[8] == mode;
}

// head + AES(data), or empty when the mode is unknown
static Bytes EncryptBytes(const Bytes& key, const Bytes& data, int mode) {
    Bytes out = NewHead(mode);
    Pass p(key, mode, out.data() + kHead - kIv, true);
    if (!p.Update(data.data(), data.size(), out) || !p.Final(out)) return Bytes();
    return out;
}

static int DecryptBytes(const Bytes& key, const Bytes& data, int mode, Bytes& out) {
    if (!ValidHead(data.data(), data.size(), mode)) return VALIDATE_FILE_HEAD_ERROR;
    Pass p(key, mode, data.data() + kHead - kIv, false);
    return p.Update(data.data() + kHead, data.size() - kHead, out) && p.Final(out) ? SUCCESS : ENCRYPT_OR_DECRYPT_ERROR;
}

static bool Exists(const std::string& path) {
    struct stat st;
    return stat(path.c_str(), &st) == 0;
}

static bool Write(FILE* f, const Bytes& b) {
    return b.empty() || fwrite(b.data(), 1, b.size(), f) == b.size();
}

static int ReadAll(const std::string& path, Bytes& out) {
    if (!Exists(path)) return INPUT_FILE_NOT_EXIST;
    FILE* f = fopen(path.c_str(), "rb");
    if (!f) return OPEN_INPUT_FILE_ERROR;
    unsigned char buf[65536];
    size_t n;
    while ((n = fread(buf, 1, sizeof buf, f)) > 0) out.insert(out.end(), buf, buf + n);
    int rc = ferror(f) ? READ_FILE_ERROR : SUCCESS;
    fclose(f);
    return rc;
}

static int WriteAll(const std::string& path, const Bytes& b) {
    FILE* f = fopen(path.c_str(), "wb");
    if (!f) return OPEN_OUTPUT_FILE_ERROR;
    bool ok = Write(f, b);
    return fclose(f) == 0 && ok ? SUCCESS : WRITE_DATA_LENGTH_ERROR;
}

// Streams in through one pass into out; enc writes a new head first, !enc reads and checks it.
static int CryptFile(const Bytes& key, const std::string& in, const std::string& outPath, int mode, bool enc) {
    if (!Exists(in)) return INPUT_FILE_NOT_EXIST;
    if (!CipherOf(mode)) return ENCRYPT_OR_DECRYPT_ERROR;
    FILE* fi = fopen(in.c_str(), "rb");
    if (!fi) return OPEN_INPUT_FILE_ERROR;
    Bytes head = enc ? NewHead(mode) : Bytes(kHead);
    if (!enc && (fread(head.data(), 1, kHead, fi) != kHead || !ValidHead(head.data(), kHead, mode))) {
        fclose(fi);
        return VALIDATE_FILE_HEAD_ERROR;
    }
    FILE* fo = fopen(outPath.c_str(), "wb");
    if (!fo) {
        fclose(fi);
        return OPEN_OUTPUT_FILE_ERROR;
    }
    int rc = enc && !Write(fo, head) ? WRITE_FILE_ERROR : SUCCESS;
    Pass p(key, mode, head.data() + kHead - kIv, enc);
    unsigned char buf[65536];
    Bytes out;
    size_t n;
    while (rc == SUCCESS && (n = fread(buf, 1, sizeof buf, fi)) > 0) {
        out.clear();
        if (!p.Update(buf, n, out)) rc = ENCRYPT_OR_DECRYPT_ERROR;
        else if (!Write(fo, out)) rc = WRITE_FILE_ERROR;
    }
    if (rc == SUCCESS && ferror(fi)) rc = READ_FILE_ERROR;
    out.clear();
    if (rc == SUCCESS && !p.Final(out)) rc = ENCRYPT_OR_DECRYPT_ERROR;
    if (rc == SUCCESS && !Write(fo, out)) rc = WRITE_FILE_ERROR;
    fclose(fi);
    if (fclose(fo) != 0 && rc == SUCCESS) rc = WRITE_DATA_LENGTH_ERROR;
    return rc;
}

static Bytes Rc4(const Bytes& key, const unsigned char* data, size_t n) {
    unsigned char s[256];
    for (int i = 0; i < 256; i++) s[i] = i;
    for (int i = 0, j = 0; i < 256; i++) {
        j = (j + s[i] + key[i % key.size()]) & 0xff;
        std::swap(s[i], s[j]);
    }
    Bytes out(data, data + n);
    for (size_t k = 0, i = 0, j = 0; k < n; k++) {
        i = (i + 1) & 0xff;
        j = (j + s[i]) & 0xff;
        std::swap(s[i], s[j]);
        out[k] ^= s[(s[i] + s[j]) & 0xff];
    }
    return out;
}

extern "C" {

JNIEXPORT jint JNICALL Java_com_seldarex_emm_cipher_NativeCipher_nativeEncryptFile(
        JNIEnv* e, jclass, jbyteArray key, jstring in, jstring out, jint mode) {
    return CryptFile(KeyOf(e, key), Str(e, in), Str(e, out), mode, true);
}

JNIEXPORT jint JNICALL Java_com_seldarex_emm_cipher_NativeCipher_nativeDecryptFile(
        JNIEnv* e, jclass, jbyteArray key, jstring in, jstring out, jint mode) {
    return CryptFile(KeyOf(e, key), Str(e, in), Str(e, out), mode, false);
}

// With append, the file's earlier content is decrypted and the whole is written again under a new head.
JNIEXPORT jint JNICALL Java_com_seldarex_emm_cipher_NativeCipher_nativeEncryptBytesToFile(
        JNIEnv* e, jclass, jbyteArray key, jbyteArray data, jstring out, jboolean append, jint mode) {
    Bytes k = KeyOf(e, key), plain;
    std::string path = Str(e, out);
    Bytes old;
    if (append && ReadAll(path, old) == SUCCESS && !old.empty()) {
        int rc = DecryptBytes(k, old, mode, plain);
        if (rc != SUCCESS) return rc;
    }
    Bytes more = FromJava(e, data);
    plain.insert(plain.end(), more.begin(), more.end());
    Bytes enc = EncryptBytes(k, plain, mode);
    return enc.empty() ? ENCRYPT_OR_DECRYPT_ERROR : WriteAll(path, enc);
}

JNIEXPORT jbyteArray JNICALL Java_com_seldarex_emm_cipher_NativeCipher_nativeEncryptBytes(
        JNIEnv* e, jclass, jbyteArray key, jbyteArray data, jint mode) {
    Bytes enc = EncryptBytes(KeyOf(e, key), FromJava(e, data), mode);
    return enc.empty() ? nullptr : ToJava(e, enc);
}

JNIEXPORT jbyteArray JNICALL Java_com_seldarex_emm_cipher_NativeCipher_nativeDecryptBytes(
        JNIEnv* e, jclass, jbyteArray key, jbyteArray data, jint mode) {
    Bytes plain;
    return DecryptBytes(KeyOf(e, key), FromJava(e, data), mode, plain) == SUCCESS ? ToJava(e, plain) : nullptr;
}

// MODE_ENCRYPT puts the RC4 head before the bytes; MODE_DECRYPT wants it, else answers null.
JNIEXPORT jbyteArray JNICALL Java_com_seldarex_emm_cipher_NativeCipher_nativeRC4CryptBytes(
        JNIEnv* e, jclass, jbyteArray key, jbyteArray data, jint enOrDeC) {
    Bytes k = KeyOf(e, key), in = FromJava(e, data);
    if (enOrDeC == MODE_ENCRYPT) {
        Bytes out(kRc4Magic, kRc4Magic + 8), enc = Rc4(k, in.data(), in.size());
        out.insert(out.end(), enc.begin(), enc.end());
        return ToJava(e, out);
    }
    if (in.size() < 8 || memcmp(in.data(), kRc4Magic, 8) != 0) return nullptr;
    return ToJava(e, Rc4(k, in.data() + 8, in.size() - 8));
}

JNIEXPORT jbyteArray JNICALL Java_com_seldarex_emm_cipher_NativeCipher_nativeRC4CryptBytesNoHead(
        JNIEnv* e, jclass, jbyteArray key, jbyteArray data) {
    Bytes in = FromJava(e, data);
    return ToJava(e, Rc4(KeyOf(e, key), in.data(), in.size()));
}

// SUCCESS when the file starts with a head of this library in any mode
JNIEXPORT jint JNICALL Java_com_seldarex_emm_cipher_NativeCipher_nativeIsEncryptFile(JNIEnv* e, jclass, jstring path) {
    std::string p = Str(e, path);
    if (!Exists(p)) return INPUT_FILE_NOT_EXIST;
    FILE* f = fopen(p.c_str(), "rb");
    if (!f) return OPEN_INPUT_FILE_ERROR;
    unsigned char h[kHead];
    size_t n = fread(h, 1, kHead, f);
    fclose(f);
    return n == kHead && CipherOf(h[8]) && ValidHead(h, n, h[8]) ? SUCCESS : VALIDATE_FILE_HEAD_ERROR;
}

}  // extern "C"
