#!/bin/sh
# Build step run by Maven (generate-sources): unpacks the Android libraries that Maven copied to
# target/aar onto the class path (target/classes), packages the app's, Capacitor's and the libraries'
# resources with Debian's aapt into target/resources.apk and writes the libraries' R classes.
set -e
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
res="-S ../src/main/res -S $cap/res"
for f in aar/*.jar; do unzip -qo "$f" -d classes; done
for f in aar/*.aar; do
  d=${f%.aar}
  rm -rf "$d" && unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d classes; done
  [ -d "$d/res" ] && res="$res -S $d/res"
done
# aapt v1 reads neither aapt2's <id name=".."/>, nor API 31 attributes.
sed -i 's/<id name=/<item type="id" name=/' aar/*/res/values/values.xml
sed -i 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' aar/core-*/res/values/values.xml
rm -rf aar/core-splashscreen-*/res/values-v31
mkdir -p generated-sources/r
aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk $res -A $cap/assets \
  -F resources.apk -m -J generated-sources/r --extra-packages com.getcapacitor.android:androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.core.splashscreen:androidx.core.viewtree:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.media3.exoplayer:androidx.savedstate:androidx.startup
# The app's own R is src/main/java/com/zentanix/tv/R.java.
rm generated-sources/r/com/zentanix/tv/R.java
