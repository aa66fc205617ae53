#!/usr/bin/env bash
# Unpacks the aar libraries (classes into target/classes or target/test-classes) and runs Debian's aapt v1
# over the app's and the libraries' resources: R classes into target/generated-sources/r, the compiled
# resources into target/resources.ap_ (Robolectric reads both through test_config.properties).
set -euo pipefail
T=target
rm -rf "$T/aar-x" "$T/generated-sources/r" "$T/classes/META-INF/services" "$T/test-classes/META-INF/services"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
res_args=()
packages=()
for scope in aar aar-test; do
  [ -d "$T/$scope" ] || continue
  dest="$T/classes"; [ "$scope" = aar-test ] && dest="$T/test-classes"
  for aar in "$T/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    [ "$scope" = aar-test ] && [ -e "$T/aar/$(basename "$aar")" ] && continue
    dir="$T/aar-x/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$dest"
    # ServiceLoader registrations (ACRA's collectors, senders, dialog): merged, several aars share a name
    for s in $(unzip -Z1 "$dir/classes.jar" 'META-INF/services/*' 2>/dev/null | grep -v '/$' || true); do
      mkdir -p "$dest/META-INF/services"; unzip -p "$dir/classes.jar" "$s" >>"$dest/$s"; echo >>"$dest/$s"
    done
    if [ "$scope" = aar ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay ${extra:+--extra-packages "$extra"} \
  -M AndroidManifest.xml -S res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
