#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class path, makes the asset
# databases from their SQL, makes the stand-in server's certificate, compiles the resources with Debian's aapt
# into R and target/resources.ap_, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/assets" "$T/test-classes/com/android/tools"
# the libraries whose classes read their own R
RES_AARS="appcompat-v7 support-compat cardview-v7 coordinatorlayout support-media-compat osmdroid-android
  play-services-base play-services-basement"
RES_AARS=$(echo $RES_AARS)
res=(-S src/main/res)
pkgs=()
for aar in "$T"/aar/*.aar; do
  d=${aar%.aar}
  [ -d "$d" ] || { mkdir -p "$d"; unzip -qo "$aar" -d "$d"; }
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  name=$(basename "$d"); name=${name##*.}   # the artifact, after its group
  case " $RES_AARS " in *" $name "*) ;; *) continue ;; esac
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
if [ -d src/main/assets ]; then cp -r src/main/assets/. "$T/assets/"; fi
for sql in src/main/db/*.sql; do
  [ -e "$sql" ] || continue
  db="$T/assets/$(basename "$sql" .sql).db"
  rm -f "$db"; sqlite3 "$db" < "$sql"
done
# the stand-in server's TLS key and the trust store the app's JVM uses (made once)
bash stubs/server/make-cert.sh "$T"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  ${extra:+--extra-packages "$extra"} -A "$T/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
# the app's sources hold its own Manifest class of permission names
rm -f "$T/generated-sources/r/org/renvolix/railcal/Manifest.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
P
