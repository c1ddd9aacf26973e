#!/usr/bin/env bash
# The Android part of the Maven build (there is no Gradle here): puts the AARs' classes on the class path,
# compiles and links the resources with aapt2 so that every resource gets the id that R.java names, writes the
# libraries' R classes and Robolectric's test config, and makes the TLS files of the backend stand-in (stubs/).
set -euo pipefail
T=$1
ROOT=$(cd "$(dirname "$0")/.." && pwd)
AARS=$T/aars FLAT=$T/res-flat
mkdir -p "$T/classes" "$FLAT" "$T/test-config/com/android/tools"

if [ ! -f "$T/classes/.libs.done" ]; then
  for f in "$T"/aar-files/*.aar; do
    mkdir -p "$AARS/$(basename "$f" .aar)" && unzip -qo "$f" -d "$AARS/$(basename "$f" .aar)"
  done
  for d in "$AARS"/*/; do
    name=$(basename "$d")
    [ -f "$d/classes.jar" ] && (cd "$T/classes" && unzip -qo "$d/classes.jar" -x 'META-INF/*')
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      if [ -f "$d/res/values/values.xml" ] && grep -q '<macro ' "$d/res/values/values.xml"; then
        # Android 10's aapt2 does not know <macro>: put each macro's value in place of its references.
        python3 - "$d/res" <<'PY'
import re, sys, pathlib
res = pathlib.Path(sys.argv[1]); values = res / 'values' / 'values.xml'
text = values.read_text(encoding='utf-8')
macros = dict(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
values.write_text(re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text), encoding='utf-8')
for f in res.rglob('*.xml'):
    s = f.read_text(encoding='utf-8')
    n = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], s)
    if n != s: f.write_text(n, encoding='utf-8')
PY
      fi
      aapt2 compile --dir "$d/res" -o "$FLAT/lib-$name.zip"
    fi
  done
  touch "$T/classes/.libs.done"
fi

aapt2 compile --dir "$ROOT/src/main/res" -o "$FLAT/app.zip"

awk '/static final class/ {type=$5} /public static int/ {split($4, kv, "="); name=kv[1];
     if (type == "style") gsub(/_/, ".", name); sub(/;.*/, "", kv[2]);
     print "com.brivodor.app:" type "/" name " = " kv[2]}' \
  "$ROOT/src/main/java/com/brivodor/app/R.java" > "$T/stable-ids.txt"

packages=$(for d in "$AARS"/*; do
  if [ -s "$d/R.txt" ]; then sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1; fi
done | sort -u | paste -sd: -)
libs=(); for z in "$FLAT"/lib-*.zip; do libs+=(-R "$z"); done
rm -rf "$T/r-java"
status=0
aapt2 link -o "$T/app.ap_" -I "$T/android-all-14.jar" --manifest "$ROOT/src/main/AndroidManifest.xml" \
  --auto-add-overlay --stable-ids "$T/stable-ids.txt" "${libs[@]}" "$FLAT/app.zip" \
  --java "$T/r-java" --extra-packages "$packages" > "$T/aapt2-link.log" 2>&1 || status=$?
grep -v "Unknown chunk type '200'" "$T/aapt2-link.log" >&2 || true
[ "$status" -eq 0 ] || { echo "aapt2 link failed ($status)" >&2; exit 1; }
rm -rf "$T/generated-sources/r" && mkdir -p "$T/generated-sources"
rm "$T/r-java/com/brivodor/app/R.java" && mv "$T/r-java" "$T/generated-sources/r"

cat > "$T/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/app.ap_
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_custom_package=com.brivodor.app
PROPS

if [ ! -f "$T/stub-trust.p12" ]; then
  san=$(awk '{printf "%sdns:%s", (NR > 1 ? "," : ""), $2}' "$ROOT/stubs/hosts")
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub -ext "SAN=$san" \
    -storetype PKCS12 -keystore "$T/stub-keystore.p12" -storepass changeit -keypass changeit
  keytool -exportcert -alias stub -keystore "$T/stub-keystore.p12" -storepass changeit -file "$T/stub.cer"
  keytool -importcert -noprompt -alias stub -file "$T/stub.cer" -storetype PKCS12 \
    -keystore "$T/stub-trust.p12" -storepass changeit
fi
