#!/bin/sh
# Stand-in for the company's SMB file server (update share, remote settings): Debian's samba on 127.0.0.1:1445,
# share "gamelan" = <share-dir>, user gamelan / password gamelan, SMB1 (NT1) for jcifs 1.3.
# Runs smbd in the foreground until killed; its configuration and state go to <run-dir>.
# usage: start.sh <share-dir> <run-dir>
set -e
SHARE=$(cd "$1" && pwd)
mkdir -p "$2"
RUN=$(cd "$2" && pwd)
cat > "$RUN/smb.conf" <<CONF
[global]
  server role = standalone server
  smb ports = 1445
  interfaces = 127.0.0.1
  bind interfaces only = yes
  disable netbios = yes
  server min protocol = NT1
  ntlm auth = yes
  security = user
  map to guest = never
  passdb backend = tdbsam:$RUN/passdb.tdb
  username map = $RUN/users.map
  private dir = $RUN
  lock directory = $RUN
  state directory = $RUN
  cache directory = $RUN
  pid directory = $RUN
  ncalrpc dir = $RUN/ncalrpc
  log file = $RUN/smbd.log
  load printers = no
  printcap name = /dev/null
  disable spoolss = yes
[gamelan]
  path = $SHARE
  read only = no
  force user = $(id -un)
CONF
# the SMB user gamelan is this machine's current user
echo "$(id -un) = gamelan" > "$RUN/users.map"
printf 'gamelan\ngamelan\n' | smbpasswd -c "$RUN/smb.conf" -s -a "$(id -un)" >/dev/null
# smbd -F reads its stdin to see its caller end: a FIFO of its own, never written nor closed, keeps it from taking
# the bytes of the caller's stdin (a test JVM's command channel), which stalled its accept loop
rm -f "$RUN/stdin" && mkfifo "$RUN/stdin"
exec smbd -F -d 2 -s "$RUN/smb.conf" <>"$RUN/stdin"
