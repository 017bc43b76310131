#!/bin/sh
# Stand-in for the app server's scripting tool launcher (wlst.sh): runs a deployment script
# with the tool's commands that wlst_host.py provides, on the domain in the working directory.
exec python3 "$(dirname "$0")/wlst_host.py" "$@"
