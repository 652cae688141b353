#!/usr/bin/env bash
# Android's build steps that Maven has not: unpacks the AARs that Maven copied to target/aar and
# puts their classes beside the app's, runs Debian's aapt over the app's, Capacitor's and the AARs'
# resources (the libraries' R classes and a resource APK), and tells Robolectric where these lie.
set -eu
cd "$(dirname "$0")"
t=target cap=node_modules/@capacitor/android/capacitor/src/main
res="-S src/main/res -S $cap/res" pkgs=""
mkdir -p $t/classes $t/assets $t/generated-sources/r $t/test-classes/com/android/tools
for f in $t/aar/*.aar; do
  d=${f%.aar}
  rm -rf "$d"
  unzip -q -o "$f" -d "$d"
  unzip -q -o "$d/classes.jar" -d $t/classes
  if [ -d "$d/res" ]; then
    # Debian's aapt (v1) knows no <id name="…"/> tag.
    [ -f "$d/res/values/values.xml" ] && sed -i 's/<id name=/<item type="id" name=/' "$d/res/values/values.xml"
    res="$res -S $d/res"
  fi
  if [ -s "$d/R.txt" ]; then pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"; fi
done
cp -r src/main/assets/. $cap/assets/. $t/assets/
# The app's R is its own src/main/java/ru/quavadex/music/R.java, its numbers pinned in public.xml.
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "${pkgs#:}" -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_merged_assets=$PWD/$t/assets
android_custom_package=ru.quavadex.music
END
