#!/usr/bin/env bash
# Starts the stand-in server (licence portal, Xtream Codes panel, web host) on 127.0.0.1.
# Usage: stubs/start-server.sh [PORT] [FOLDER]   (defaults: 8765, stubs/www)
here=$(cd "$(dirname "$0")" && pwd)
exec python3 "$here/server.py" "${1:-8765}" "${2:-$here/www}"
