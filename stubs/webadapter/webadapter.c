/*
 * Stand-in for the web adapter, the plug-in that counts a web server's requests into shared memory
 * (webadapter.h): it follows the server's access log and counts each request for its site, the
 * site's transactions and the whole server. It writes <config dir>/webadapter.ini.<port> (shmId,
 * numStructures, a server=ADDR:PORT line per address it serves), which WebAdapterTest reads, and
 * removes it and the memory when stopped.
 *   webadapter <access log> <config dir> <addr:port>...
 * The log lines are nginx's: log_format egad '$host\t$server_port\t$status\t$bytes_sent\t
 * $request_length\t$request_time\t$uri\t$connection_requests'; a request counts as an error from
 * status 400 on, as aborted with 499 (the client went away).
 */
#include <fnmatch.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/shm.h>
#include <unistd.h>
#include "webadapter.h"

static volatile sig_atomic_t stop;

static void on_signal(int sig) { stop = 1; }

static void count(double *c, int status, double sent, double received, int new_connection) {
	c[0] += new_connection;
	c[1] += 1;
	c[2] += status == 499;
	c[3] += status >= 400;
	c[4] += sent;
	c[5] += received;
	c[7] += status >= 300 && status < 400;
	c[8] += status >= 400 && status < 500;
	c[9] += status >= 500;
}

static void add(struct segment *seg, char *line) {
	char host[NAME_LEN], uri[4096];
	int status, port, conn_requests, i, k;
	double sent, received, seconds;
	if (sscanf(line, "%255[^\t]\t%d\t%d\t%lf\t%lf\t%lf\t%4095[^\t]\t%d", host, &port, &status, &sent, &received, &seconds, uri,
			&conn_requests) != 8)
		return;
	count(seg->server, status, sent, received, conn_requests == 1);
	for (i = 0; i < seg->n_sites && i < MAX_SITES; i++) {
		struct site_slot *s = &seg->sites[i];
		int match = strcasecmp(s->name, host) == 0;
		for (k = 0; k < s->n_aliases && !match; k++)
			match = strcasecmp(s->aliases[k], host) == 0;
		if (!match)
			continue;
		count(s->counts, status, sent, received, conn_requests == 1);
		for (k = 0; k < s->n_cats; k++) {
			if (fnmatch(s->cat_patterns[k], uri, 0) != 0)
				continue;
			s->cat_counts[k][0] += 1;
			s->cat_counts[k][1] += status >= 400;
			s->cat_counts[k][2] += status == 499;
			s->cat_counts[k][3] += sent;
			s->cat_counts[k][4] += seconds;
		}
	}
}

int main(int argc, char **argv) {
	char ini[4096], line[8192];
	int shm_id, i;
	struct segment *seg;
	FILE *log, *out;
	if (argc < 4) {
		fprintf(stderr, "usage: webadapter <access log> <config dir> <addr:port>...\n");
		return 2;
	}
	shm_id = shmget(IPC_PRIVATE, sizeof(struct segment), IPC_CREAT | 0600);
	seg = shm_id < 0 ? (void *) -1 : shmat(shm_id, NULL, 0);
	log = fopen(argv[1], "r");
	if (seg == (void *) -1 || log == NULL) {
		perror("webadapter");
		return 1;
	}
	memset(seg, 0, sizeof(*seg));
	fseek(log, 0, SEEK_END);
	snprintf(ini, sizeof(ini), "%s/webadapter.ini.%s", argv[2], strrchr(argv[3], ':') + 1);
	out = fopen(ini, "w");
	fprintf(out, "shmId=%d\nnumStructures=%d\n", shm_id, MAX_SITES);
	for (i = 3; i < argc; i++)
		fprintf(out, "server=%s\n", argv[i]);
	fclose(out);
	signal(SIGTERM, on_signal);
	signal(SIGINT, on_signal);
	while (!stop) {
		if (fgets(line, sizeof(line), log) != NULL) {
			add(seg, line);
		} else {
			clearerr(log);
			usleep(100000);
		}
	}
	unlink(ini);
	shmdt(seg);
	shmctl(shm_id, IPC_RMID, NULL);
	return 0;
}
