#!/bin/sh
# PowerPath's devices and their paths, for EMCPowermtTest.
powermt display dev=all
