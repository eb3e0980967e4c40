/*
 * Stand-in for the vendor protocol library libProtocolMgr.so, for local runs only. It follows the
 * stand-in frame rules of design.md, not the vendor's protocol:
 *   CreatePacket    frame = "addr|field|params"
 *   AnlysizePacket  "@<code>" -> code; "addr|field|value" for the session's addr -> "field=value", 0
 *   AnlysizeEvent   "<type>|<text>" -> text, type
 *   decodeFile      <base>/event/<name> holds hex; it is replaced by the bytes, 0
 * Anything else gives -1. <base> is the PTLFILE= path of Initialize less its last two segments.
 * Build: gcc -shared -fPIC -o <crw.path>/libProtocolMgr.so ProtocolMgr.c
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define BUF_SIZE 4096

static char base[BUF_SIZE];

int Initialize(const char *cfg, int length)
{
    const char *start = strstr(cfg, "PTLFILE=");
    if (start == NULL)
        return -1;
    start += strlen("PTLFILE=");
    size_t len = strcspn(start, ";");
    if (len >= sizeof(base))
        return -1;
    memcpy(base, start, len);
    base[len] = '\0';
    for (int i = 0; i < 2; i++) {
        char *sep = strrchr(base, '/');
        if (sep == NULL)
            sep = strrchr(base, '\\');
        if (sep == NULL)
            return -1;
        *sep = '\0';
    }
    return 0;
}

void *CreateModule(int handle, int svcType, const char *log, int logLength)
{
    int *module = malloc(sizeof(int));
    if (module != NULL)
        *module = handle;
    return module;
}

int FreeModule(void *module)
{
    free(module);
    return 0;
}

int ResetModule(void *module)
{
    return 0;
}

int CreatePacket(void *module, const char *device, const char *addr, const char *field,
                 const char *params, char *out)
{
    int len = snprintf(out, BUF_SIZE, "%s|%s|%s", addr, field, params);
    return len < BUF_SIZE ? len : -1;
}

/* Copies the first *len bytes of io into frame as a C string. */
static int read_frame(const char *io, const int *len, char *frame)
{
    if (*len < 0 || *len >= BUF_SIZE)
        return -1;
    memcpy(frame, io, *len);
    frame[*len] = '\0';
    return 0;
}

int AnlysizePacket(void *module, const char *device, const char *addr, char *io, int *len)
{
    char frame[BUF_SIZE];
    if (read_frame(io, len, frame) < 0)
        return -1;
    if (frame[0] == '@')
        return atoi(frame + 1);
    char *field = strchr(frame, '|');
    if (field == NULL)
        return -1;
    *field++ = '\0';
    char *value = strchr(field, '|');
    if (value == NULL || strcmp(frame, addr) != 0)
        return -1;
    *value++ = '\0';
    *len = snprintf(io, BUF_SIZE, "%s=%s", field, value);
    return 0;
}

int AnlysizeEvent(void *module, const char *device, const char *addr, char *io, int *len)
{
    char frame[BUF_SIZE];
    if (read_frame(io, len, frame) < 0)
        return -1;
    char *text;
    long type = strtol(frame, &text, 10);
    if (text == frame || *text != '|')
        return -1;
    text++;
    *len = (int) strlen(text);
    memcpy(io, text, *len);
    return (int) type;
}

static int hex_value(int c)
{
    if (c >= '0' && c <= '9')
        return c - '0';
    if (c >= 'a' && c <= 'f')
        return c - 'a' + 10;
    if (c >= 'A' && c <= 'F')
        return c - 'A' + 10;
    return -1;
}

int decodeFile(const char *type, const char *name)
{
    char path[2 * BUF_SIZE];
    snprintf(path, sizeof(path), "%s/event/%s", base, name);
    FILE *file = fopen(path, "rb");
    if (file == NULL)
        return -1;
    fseek(file, 0, SEEK_END);
    long size = ftell(file);
    fseek(file, 0, SEEK_SET);
    char *hex = malloc(size + 1);
    size_t count = fread(hex, 1, size, file);
    fclose(file);
    while (count > 0 && (hex[count - 1] == '\n' || hex[count - 1] == '\r'))
        count--;
    int result = count % 2 == 0 ? 0 : -1;
    for (size_t i = 0; result == 0 && i < count; i += 2) {
        int high = hex_value(hex[i]), low = hex_value(hex[i + 1]);
        if (high < 0 || low < 0)
            result = -1;
        else
            hex[i / 2] = (char) (high * 16 + low);
    }
    if (result == 0) {
        file = fopen(path, "wb");
        if (file == NULL || fwrite(hex, 1, count / 2, file) != count / 2)
            result = -1;
        if (file != NULL)
            fclose(file);
    }
    free(hex);
    return result;
}
