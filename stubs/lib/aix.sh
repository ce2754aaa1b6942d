# AIX's names for this Linux machine's network interfaces: lo0 for the loopback, en0, en1, ... for
# the others in the kernel's order (their adapters are ent0, ent1, ...). "aixname linuxname" each.
aix_interfaces() {
	ip -o link show | awk -F': ' '{ split($2, n, "@"); print (n[1] == "lo" ? "lo0" : "en" i++), n[1] }'
}

# The Linux name of an AIX interface or adapter name (en2 or ent2).
linux_interface() {
	aix_interfaces | awk -v want="$(echo "$1" | sed 's/^ent/en/')" '$1 == want { print $2 }'
}
