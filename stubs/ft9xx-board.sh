#!/usr/bin/env bash
# Stand-in for the FT9xx board (a device, not rebuilt): a pseudo-terminal made by socat, linked
# at the path given (default /dev/ttyUSB9, a name that JSSC lists; /dev needs root), with
# FT9xxBoard.java on its other side. Frames are printed on standard error; stop it with Ctrl+C.
link=${1:-/dev/ttyUSB9}
here=$(cd "$(dirname "$0")" && pwd)
exec socat -d PTY,link="$link",raw,echo=0 EXEC:"java $here/FT9xxBoard.java"
