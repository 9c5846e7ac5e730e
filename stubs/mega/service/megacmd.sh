#!/bin/sh
# Stand-in for the MEGA server's control command. The MEGA server (the server that commands the
# devices) is not part of this project; this script only answers the console's calls
# (MegaCallCommand) so that its jobs run: it changes no device.
case "$1" in
	version) echo "MEGA Server (stand-in) Version: 0.0.0" ;;
	deldevice) [ $# -eq 3 ] || { echo "usage: deldevice ip mac"; exit 1; }
		echo "device $2 $3 deleted" ;;
	moddevice) [ $# -eq 5 ] || { echo "usage: moddevice oldIp oldMac newIp newMac"; exit 1; }
		echo "device $2 $3 changed to $4 $5" ;;
	license) echo "license reloaded" ;;
	*) echo "unknown command: $1"; exit 1 ;;
esac
