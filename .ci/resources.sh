#!/usr/bin/env bash
# Build step (run by the pom, phase generate-sources): unpacks the AARs that Maven copied to target/aars,
# puts their classes into target/classes, makes R with Debian's aapt from src/main/res and the AARs'
# resources, writes Robolectric's test_config.properties, and makes the stand-in server's TLS keystore.
set -euo pipefail
password="$1"
root=$(pwd)
t="${2:-$root/target}"
out="$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$out" "$t/test-classes/com/android/tools"
res=(-S src/main/res)
pkgs=()
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$t/classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out" \
  --extra-packages "$extra" -F "$out/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=cn.talvevan.ptime
PROPS
if [ ! -f "$t/stub-server.jks" ]; then
  san=$(awk '!/^#/ && NF > 1 {for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i}' stubs/hosts)
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stub-server" \
    -ext "SAN=$san" -keystore "$t/stub-server.jks" -storepass "$password" -keypass "$password" >/dev/null 2>&1
fi
