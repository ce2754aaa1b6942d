/*
 * Stand-in for the web adapter's shared memory, shared by the adapter stand-in (webadapter.c) and
 * the reporter libraries (reporter.c). The agent's tests write which sites, aliases and
 * transactions to count (sendConfigInfo); the adapter adds each request of the web server's
 * access log to its site, transactions and the server's totals; a reporter read gives what was
 * counted since the previous read.
 * The sizes match EgConfigInfo's maxNumWebSites, maxAliasSites and maxCategories.
 */
#define MAX_SITES 64
#define MAX_ALIASES 16
#define MAX_CATS 32
#define NAME_LEN 256

/* counters: connections, requests, aborts, errors, bytes sent, bytes received, -, 3xx, 4xx, 5xx */
#define N_SITE 10
/* transaction counters: requests, errors, aborts, bytes sent, response seconds, - */
#define N_CAT 6

struct site_slot {
	char name[NAME_LEN];
	char aliases[MAX_ALIASES][NAME_LEN];
	int n_aliases;
	char cat_names[MAX_CATS][NAME_LEN];
	char cat_patterns[MAX_CATS][NAME_LEN];
	int n_cats;
	double counts[N_SITE], read[N_SITE];
	double cat_counts[MAX_CATS][N_CAT], cat_read[MAX_CATS][N_CAT];
};

struct segment {
	int n_sites;
	double server[N_SITE], server_read[N_SITE];
	struct site_slot sites[MAX_SITES];
};
