# Zones on this Linux machine, for the Solaris zone stand-ins: a running zone is a network
# namespace (/run/netns/<zone>, made with "ip netns add"); /etc/zones/index names, as Solaris
# keeps it, the zones that are only configured or installed ("name:state:path" lines).
ZONES_INDEX=/etc/zones/index

# "name state path" per zone, the running ones first.
zone_list() {
	for ns in /run/netns/*; do
		[ -e "$ns" ] && echo "${ns##*/} running /zones/${ns##*/}"
	done
	[ -r $ZONES_INDEX ] && awk -F: '$1 != "" && $1 !~ /^#/ { print $1, $2, ($3 == "" ? "/zones/" $1 : $3) }' $ZONES_INDEX |
		while read -r name state path; do
			[ -e "/run/netns/$name" ] || echo "$name $state $path"
		done
}

# The zone this process runs in.
current_zone() {
	zone=$(ip netns identify $$ 2>/dev/null)
	echo "${zone:-global}"
}

# "pid zone" for every process.
pid_zones() {
	{
		stat -L -c 'ns %i %n' /run/netns/* 2>/dev/null
		find /proc -mindepth 3 -maxdepth 3 -path '/proc/[0-9]*/ns/net' -printf 'pid %h %l\n' 2>/dev/null
	} | awk '$1 == "ns" { n = split($3, p, "/"); zone[$2] = p[n]; next }
		{ split($2, p, "/"); gsub(/[^0-9]/, "", $3); print p[3], ($3 in zone ? zone[$3] : "global") }'
}
