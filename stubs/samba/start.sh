#!/bin/sh
# Stand-in for the Windows file server: Debian's samba on 127.0.0.1:1445 (SMB1), share "gamelan" = <share-dir>,
# user "gamelan" with password "gamelan" (mapped to this account). Runs smbd in the foreground until it is stopped.
# usage: start.sh <share-dir> <run-dir>
set -e
[ $# -eq 2 ] || { echo "usage: $0 <share-dir> <run-dir>" >&2; exit 2; }
HERE=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$1" "$2"
SHARE=$(cd "$1" && pwd)
RUN=$(cd "$2" && pwd)
for d in private lock state cache pid ncalrpc; do mkdir -p "$RUN/$d"; done
ME=$(id -un)
sed -e "s|@RUN@|$RUN|g" -e "s|@SHARE@|$SHARE|g" -e "s|@USER@|$ME|g" "$HERE/smb.conf.in" > "$RUN/smb.conf"
echo "$ME = gamelan" > "$RUN/users.map"
OUT=$(printf 'gamelan\ngamelan\n' | smbpasswd -c "$RUN/smb.conf" -s -a "$ME" 2>&1) || { echo "$OUT" >&2; exit 1; }
exec smbd --foreground -s "$RUN/smb.conf" < /dev/null > /dev/null
