#!/bin/sh
# Unpacks every AAR given into target/aar (its classes into target/classes) and links the app's
# resources with theirs, writing R for each package to target/r and the resource table to target/r.apk.
set -e
mkdir -p target/aar target/classes target/r
res="" pkgs=""
for aar in "$@"; do
  d=target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes -x 'META-INF/*'
  [ -d "$d/res" ] && res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
aapt package -fm --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J target/r -F target/r.apk --extra-packages "${pkgs#:}"
