/*
 * Stand-in for SpoolerUtil.dll, the Windows spooler library that 019 SpoolerUtilityServiceImpl loads through JNA
 * (installed as plugins/com.velralio.gamelan.plugin.print.common/bin/SpoolerUtil). The spooler here is the file
 * printers.txt beside this library, read at every call; one printer a line, fields separated by tabs:
 *   printer name, host address of its TCP/IP port (empty for another port), port name, driver type,
 *   the jobs in its queue separated by spaces (each "jobId" or "jobId:pageCount"; a "!" after it: cancelled).
 * Lines starting with '#' are comments. Every call but TrackJobStatus returns a Result that ReleaseHandle frees,
 * or NULL for an unknown printer. TrackJobStatus follows the job in a thread and calls back (0, pages) when it has
 * left the queue, (1, 0) when it is marked cancelled, or (-1, 0) when the printer or the job is not there.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <wchar.h>

typedef struct { int ret; wchar_t *result; } Result;
typedef void (*EndJobCallback)(int code, int pageCount);
enum { NAME, HOST, PORT, DRIVER, JOBS, FIELDS };

/* UTF-8 to a new wide string */
static wchar_t *widen(const char *s) {
	wchar_t *w = calloc(strlen(s) + 1, sizeof(wchar_t)), *p = w;
	const unsigned char *u = (const unsigned char *) s;
	while (*u) {
		int n = *u >= 0xF0 ? 3 : *u >= 0xE0 ? 2 : *u >= 0xC0 ? 1 : 0;
		wchar_t c = *u++ & (0x7F >> (n ? n + 1 : 0));
		for (; n > 0 && (*u & 0xC0) == 0x80; n--) c = (c << 6) | (*u++ & 0x3F);
		*p++ = c;
	}
	return w;
}

/* opens printers.txt beside this library */
static FILE *open_spool(void) {
	Dl_info info;
	char path[4096];
	dladdr((void *) open_spool, &info);
	snprintf(path, sizeof path - 16, "%s", info.dli_fname);
	char *slash = strrchr(path, '/');
	strcpy(slash ? slash + 1 : path, "printers.txt");
	return fopen(path, "r");
}

/* reads the next printer's line into its fields; 0 at the end */
static int next(FILE *in, char *line, size_t size, char *fields[FIELDS]) {
	while (in && fgets(line, size, in)) {
		line[strcspn(line, "\r\n")] = 0;
		if (line[0] == '#' || line[0] == 0) continue;
		char *rest = line;
		for (int i = 0; i < FIELDS; i++) fields[i] = rest ? strsep(&rest, "\t") : "";
		return 1;
	}
	return 0;
}

/* reads the printer's fields; 0 when it is not there */
static int find(const wchar_t *name, char *fields[FIELDS], char *line, size_t size) {
	FILE *in = open_spool();
	int found = 0;
	while (!found && next(in, line, size, fields)) {
		wchar_t *w = widen(fields[NAME]);
		found = wcscmp(w, name) == 0;
		free(w);
	}
	if (in) fclose(in);
	return found;
}

static Result *result(int ret, const char *text) {
	Result *r = malloc(sizeof(Result));
	r->ret = ret;
	r->result = text && *text ? widen(text) : NULL;
	return r;
}

/* the job's page count (its "id:pages" entry in the queue), -1 when it is not in the queue, -2 when marked cancelled */
static int job_pages(char *jobs, int jobId) {
	for (char *job; (job = strsep(&jobs, " ")) != NULL;) {
		int id, pages = 0;
		if (sscanf(job, "%d:%d", &id, &pages) >= 1 && id == jobId) return strchr(job, '!') ? -2 : pages;
	}
	return -1;
}

void ReleaseHandle(Result *handle) {
	if (handle) {
		free(handle->result);
		free(handle);
	}
}

Result *EnumPrintersForClientPortal(void) {
	char line[4096], *fields[FIELDS], names[65536] = "";
	FILE *in = open_spool();
	while (next(in, line, sizeof line, fields) && strlen(names) + strlen(line) + 2 < sizeof names) {
		if (*names) strcat(names, ",");
		strcat(names, fields[NAME]);
	}
	if (in) fclose(in);
	return result(0, names);
}

/* one field of the printer's line, or NULL for an unknown printer */
static Result *field(const wchar_t *printerName, int index) {
	char line[4096], *fields[FIELDS];
	return find(printerName, fields, line, sizeof line) ? result(0, fields[index]) : NULL;
}

Result *GetHostAddress(const wchar_t *printerName) {
	return field(printerName, HOST);
}

Result *GetPrinterPortName(const wchar_t *printerName) {
	return field(printerName, PORT);
}

Result *GetDriverType(const wchar_t *printerName) {
	return field(printerName, DRIVER);
}

Result *GetJobCount(const wchar_t *printerName) {
	char line[4096], *fields[FIELDS];
	if (!find(printerName, fields, line, sizeof line)) return NULL;
	int count = 0;
	for (char *jobs = fields[JOBS], *job; (job = strsep(&jobs, " ")) != NULL;) count += *job != 0;
	return result(count, NULL);
}

typedef struct { wchar_t *printer; int jobId; EndJobCallback callback; } Track;

static void *track(void *arg) {
	Track *t = arg;
	char line[4096], *fields[FIELDS];
	int pages = -1, seen = -1;
	while (find(t->printer, fields, line, sizeof line)
			&& (pages = job_pages(fields[JOBS], t->jobId)) >= 0) {
		seen = pages;
		usleep(200000);
	}
	if (pages == -2) t->callback(1, 0);
	else if (seen < 0) t->callback(-1, 0);
	else t->callback(0, seen);
	free(t->printer);
	free(t);
	return NULL;
}

void TrackJobStatus(const wchar_t *printerName, int jobId, EndJobCallback callback) {
	Track *t = malloc(sizeof(Track));
	t->printer = wcsdup(printerName);
	t->jobId = jobId;
	t->callback = callback;
	pthread_t thread;
	pthread_create(&thread, NULL, track, t);
	pthread_detach(thread);
}
