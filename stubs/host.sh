#!/usr/bin/env bash
# Stand-in for the remote host that basho connects to: makes and starts, idempotently, a local
# OpenSSH server on 127.0.0.1 with a login user (password and ed25519 key) and the herdr
# stand-in on its PATH. Run by .ci/run, the README's test command and start.sh; needs root.
# Settings (environment, with these defaults; tests and start read the same names):
#   BASHO_SSH_HOST BASHO_SSH_PORT BASHO_SSH_USER BASHO_SSH_PASSWORD BASHO_SSH_KEY
set -euo pipefail
HOST=${BASHO_SSH_HOST:-127.0.0.1}
PORT=${BASHO_SSH_PORT:-2222}
USER_NAME=${BASHO_SSH_USER:-basho}
PASSWORD=${BASHO_SSH_PASSWORD:-basho-pass}
KEY=${BASHO_SSH_KEY:-/tmp/basho-host/id_ed25519}
DIR=/tmp/basho-host
cd "$(dirname "$0")"

need=()
for p in /usr/sbin/sshd:openssh-server /usr/bin/mosh-server:mosh /usr/bin/jq:jq; do
  [ -x "${p%%:*}" ] || need+=("${p##*:}")
done
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}" >/dev/null
fi

mkdir -p "$DIR" "$(dirname "$KEY")" /run/sshd
id "$USER_NAME" >/dev/null 2>&1 || useradd -m -s /bin/bash "$USER_NAME"
echo "$USER_NAME:$PASSWORD" | chpasswd
HOME_DIR=$(getent passwd "$USER_NAME" | cut -d: -f6)
[ -f "$KEY" ] || ssh-keygen -q -t ed25519 -N '' -C "$USER_NAME@basho" -f "$KEY"
install -d -m 700 -o "$USER_NAME" "$HOME_DIR/.ssh"
install -m 600 -o "$USER_NAME" "$KEY.pub" "$HOME_DIR/.ssh/authorized_keys"
install -m 755 herdr /usr/local/bin/herdr

[ -f "$DIR/ssh_host_ed25519_key" ] || ssh-keygen -q -t ed25519 -N '' -f "$DIR/ssh_host_ed25519_key"
cat > "$DIR/sshd_config" <<CONF
Port $PORT
ListenAddress $HOST
HostKey $DIR/ssh_host_ed25519_key
PidFile $DIR/sshd.pid
PasswordAuthentication yes
PubkeyAuthentication yes
KbdInteractiveAuthentication no
UsePAM no
PermitRootLogin no
AllowUsers $USER_NAME
SetEnv LANG=C.UTF-8
Subsystem sftp internal-sftp
CONF
if [ -f "$DIR/sshd.pid" ] && kill -0 "$(cat "$DIR/sshd.pid")" 2>/dev/null; then
  kill -HUP "$(cat "$DIR/sshd.pid")"
else
  /usr/sbin/sshd -f "$DIR/sshd_config"
fi
