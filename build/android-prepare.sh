#!/usr/bin/env bash
# Android side of the Maven build (generate-sources): unpacks the AARs' classes, links the
# resources with Debian's aapt into R.java and the resources apk that Robolectric loads, points
# Robolectric at them, and builds the native replacement in stubs/native. Usage: android-prepare.sh TARGET_DIR
set -euo pipefail
cd "$(dirname "$0")/.."
T=$1
AAR=$T/aar

# AAR classes: main ones into target/classes, test ones into target/test-classes.
for kind in main test; do
  out=$T/classes; [ $kind = test ] && out=$T/test-classes
  stamp=$out/.aars-$kind
  [ -f "$stamp" ] && [ -z "$(find "$AAR/$kind" -newer "$stamp" -name '*.aar')" ] && continue
  mkdir -p "$out"
  for a in "$AAR/$kind"/*.aar; do
    tmp=$(mktemp -d)
    unzip -q -o "$a" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
    for j in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$out"
    done
    rm -rf "$tmp"
  done
  touch "$stamp"
done

# AAR resources, with what aapt v1 refuses rewritten: <id name="x"/> and android:lStar.
RES=$T/aar-res
rm -rf "$RES"; mkdir -p "$RES"
res_args=(); pkgs=()
for a in "$AAR"/main/*.aar; do
  n=$(basename "$a" .aar)
  mkdir -p "$RES/$n"
  unzip -q -o "$a" 'res/*' AndroidManifest.xml -d "$RES/$n" 2>/dev/null || true
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$RES/$n/AndroidManifest.xml" | head -1)")
  if [ -d "$RES/$n/res" ]; then
    find "$RES/$n/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' -e '/android:lStar/d' {} +
    res_args+=(-S "$RES/$n/res")
  fi
done

# Assets: the app's own, plus what the build puts beside them.
ASSETS=$T/assets
rm -rf "$ASSETS"; mkdir -p "$ASSETS"
[ -d src/main/assets ] && cp -r src/main/assets/. "$ASSETS"/
# The preview page's markdown renderer: Debian's libjs-marked (UMD build, global `marked`).
mkdir -p "$ASSETS/WebResources"
cp /usr/share/javascript/marked/marked.umd.min.js "$ASSETS/WebResources/marked.min.js"

GEN=$T/generated-sources/aapt
rm -rf "$GEN"; mkdir -p "$GEN"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -v '^$' | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A "$ASSETS" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$GEN" -F "$T/resources.ap_"

# Robolectric reads these from the test class path.
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$(realpath "$T/resources.ap_")
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
EOF

# The native core's replacement, found through java.library.path.
JDK=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$T/native"
gcc -shared -fPIC -O2 -Wall -I"$JDK/include" -I"$JDK/include/linux" -o "$T/native/libBashoAndroidKit.so" \
  stubs/native/*.c -lssh -lvterm -lcjson -lutil -lpthread
