#!/bin/sh
# Velralio Gamelan の起動スクリプト: Equinox を起動する
HERE=$(cd "$(dirname "$0")" && pwd)
# ユーザー別・共通のデータフォルダ (Windows の環境変数に合わせる)
: "${APPDATA:=$HERE/appdata}"
: "${ALLUSERSPROFILE:=$HERE/allusers}"
export APPDATA ALLUSERSPROFILE
# HTTP ポートは httpsetting.properties の http.port と同じ値
PORT=$(sed -n 's/^http\.port=\([0-9]*\).*/\1/p' "$HERE/data/com.velralio.gamelan.core/httpsetting.properties")
cd "$HERE"
exec java -Dcom.velralio.gamelan.installPath="$HERE" \
  -Dorg.osgi.service.http.port="$PORT" \
  -Dorg.eclipse.equinox.http.jetty.customizer.class=com.velralio.gamelan.core.http.jetty.fragment.PlatyHttpCustomizer \
  $GAMELAN_OPTS -jar "$HERE/plugins/org.eclipse.osgi.jar" -configuration "$HERE/configuration" "$@"
