#!/bin/sh
# Every process: PID %MEM VSZ COMMAND.
ps -e -o pid=,pmem=,vsz=,args=
