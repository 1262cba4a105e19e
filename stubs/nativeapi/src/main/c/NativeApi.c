/*
 * Stand-in for NativeApi.dll, the Windows library that 013 Config loads through JNA (installed as
 * plugins/com.velralio.gamelan.core/com.velralio.gamelan.core.util.win32/NativeApi). GetHostAddress resolves the
 * name (IPv4, as gethostbyname does) and returns a Result {ret, result}: ret 0 with the address, or the resolver's
 * error code with no address. ReleaseHandle frees it.
 */
#include <arpa/inet.h>
#include <netdb.h>
#include <stdlib.h>
#include <string.h>
#include <wchar.h>

typedef struct { int ret; wchar_t *result; } Result;

Result *GetHostAddress(const wchar_t *query) {
	Result *r = calloc(1, sizeof(Result));
	char name[1024], address[INET_ADDRSTRLEN];
	struct addrinfo hints = { .ai_family = AF_INET }, *found;
	if (wcstombs(name, query, sizeof name) == (size_t) -1) {
		r->ret = EAI_NONAME;
	} else if ((r->ret = getaddrinfo(name, NULL, &hints, &found)) == 0) {
		inet_ntop(AF_INET, &((struct sockaddr_in *) found->ai_addr)->sin_addr, address, sizeof address);
		freeaddrinfo(found);
		r->result = calloc(strlen(address) + 1, sizeof(wchar_t));
		mbstowcs(r->result, address, strlen(address) + 1);
	}
	return r;
}

void ReleaseHandle(Result *handle) {
	if (handle) {
		free(handle->result);
		free(handle);
	}
}
