#!/bin/sh
# The ten processes using the most memory: PID %MEM VSZ COMMAND.
ps -e -o pid=,pmem=,vsz=,args= | sort -k2 -rn | head -10
