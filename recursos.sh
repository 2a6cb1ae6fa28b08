#!/usr/bin/env bash
# recursos.sh: the Android side of the Maven build, run by exec-maven-plugin in generate-sources
# from the project root, after maven-dependency-plugin copied the AARs to target/aar/main (compile
# scope) and target/aar/all (test scope, i.e. everything). Re-runnable; it:
#  1. unzips each AAR's classes.jar and libs/*.jar into target/classes (AARs in aar/main) or
#     target/test-classes (AARs only in aar/all, i.e. test-only);
#  2. gathers every AAR's res/ into target/aar-res, patched for aapt v1: drops
#     <attr name="android:lStar"/>, rewrites <id name="x"/> to <item type="id" name="x"/>;
#  3. runs one aapt package over src/main/AndroidManifest.xml, src/main/res and those res/ dirs:
#     target/recursos.apk plus an R.java per library package (those with a non-empty R.txt) in
#     target/generated-sources/r; the app's generated R.java is deleted, the committed one stays
#     (src/main/res/values/public.xml pins its ids);
#  4. writes target/test-classes/com/android/tools/test_config.properties for Robolectric.
# Skips everything when the AARs, the manifest, src/main/res and this script are unchanged.
set -euo pipefail
# (grep reads its whole input below: with -q, unzip could die of SIGPIPE and pipefail would fail the test.)
cd "$(dirname "$0")"

BASE=$PWD
T=target
AAR_MAIN=$T/aar/main
AAR_ALL=$T/aar/all
RES=$T/aar-res
GEN=$T/generated-sources/r
APK=$T/recursos.apk
CONF=$T/test-classes/com/android/tools/test_config.properties
STAMP=$T/recursos.stamp
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
MANIFEST=src/main/AndroidManifest.xml

shopt -s nullglob
mkdir -p "$T/classes" "$T/test-classes" "$AAR_MAIN" "$AAR_ALL"

# Inputs: AAR names and sizes (versions are in the names), contents of manifest, res and script.
huella=$( { stat -c '%n %s' "$AAR_MAIN"/*.aar "$AAR_ALL"/*.aar
            find "$MANIFEST" src/main/res recursos.sh -type f -print0 | sort -z | xargs -0 sha256sum
          } | sha256sum | cut -d' ' -f1 )
if [[ -f $STAMP && $(cat "$STAMP") == "$huella" && -f $APK && -f $CONF && -d $GEN ]]; then
  echo "recursos.sh: up to date"
  exit 0
fi
rm -f "$STAMP"

# Unzips an AAR's classes.jar and libs/*.jar into $2 (a module-info.class would make it a module).
desempaquetar() {
  local aar=$1 dest=$2 tmp jar
  tmp=$(mktemp -d)
  unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [[ -f $jar ]] || continue
    unzip -q -o "$jar" -d "$dest"
  done
  rm -f "$dest/module-info.class"
  rm -rf "$tmp"
}

rm -rf "$RES" "$GEN"
mkdir -p "$RES" "$GEN"
paquetes=()
res_dirs=()
for aar in "$AAR_ALL"/*.aar; do
  nombre=$(basename "$aar" .aar)
  if [[ -f $AAR_MAIN/$nombre.aar ]]; then
    desempaquetar "$aar" "$T/classes"
  else
    desempaquetar "$aar" "$T/test-classes"
  fi

  # Package of the library, with an R only if its R.txt lists resources.
  if unzip -p "$aar" R.txt 2>/dev/null | grep . >/dev/null; then
    paquete=$(unzip -p "$aar" AndroidManifest.xml | grep -o 'package="[^"]*"' | head -1 | cut -d'"' -f2)
    [[ -n $paquete && $paquete != es.draneren.chat ]] && paquetes+=("$paquete")
  fi

  # res/, patched where aapt v1 refuses it.
  if unzip -Z1 "$aar" 2>/dev/null | grep '^res/.' >/dev/null; then
    unzip -q -o "$aar" 'res/*' -d "$RES/$nombre"
    find "$RES/$nombre/res" -path '*/values*/*.xml' -type f -print0 | xargs -0 -r sed -i -E \
      -e 's#<attr[^>]*name="android:lStar"[^>]*/>##g' \
      -e 's#<attr[^>]*name="android:lStar"[^>]*>[[:space:]]*</attr>##g' \
      -e 's#<id[[:space:]]+([^>]*[^/[:space:]])[[:space:]]*/>#<item type="id" \1/>#g' \
      -e 's#<id[[:space:]]+([^>]*[^/[:space:]])[[:space:]]*>[[:space:]]*</id>#<item type="id" \1/>#g'
    res_dirs+=(-S "$RES/$nombre/res")
  fi
done

extra=$(printf '%s\n' "${paquetes[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -S src/main/res "${res_dirs[@]}" \
  -I "$FRAMEWORK" -F "$APK" -J "$GEN" ${extra:+--extra-packages "$extra"}
rm -f "$GEN/es/draneren/chat/R.java"
find "$GEN" -type d -empty -delete

mkdir -p "$(dirname "$CONF")"
cat > "$CONF" <<EOF
android_merged_manifest=$BASE/$MANIFEST
android_resource_apk=$BASE/$APK
android_custom_package=es.draneren.chat
EOF

echo "$huella" > "$STAMP"
echo "recursos.sh: $APK, R for ${#paquetes[@]} library packages"
