#!/bin/bash
# aapt-res.sh <basedir> <targetdir>: compiles the app res and every AAR's res with Debian aapt into target/resources.ap_ and R.java
set -euo pipefail
B=$1; T=$2; A=$T/aars
rm -rf $A; mkdir -p $A
for f in $T/aar-files/*.aar; do n=$(basename $f .aar); mkdir -p $A/$n; (cd $A/$n && unzip -q -o $f -x 'aidl/*' 'android/*' annotations.zip lint.jar); done
# -S order: app first, then libraries dependents-before-dependencies (first match wins)
ORDER="material exoplayer-ui scrollingpagerindicator glide core-1.9.0 play-services-basement appcompat-1.2.0 appcompat-resources media viewpager2 recyclerview coordinatorlayout transition cardview core-1.3.2"
S="-S $B/src/main/res"; PKGS=""
for n in $ORDER; do
  d=$( (ls -d $A/*.$n $A/*.$n-[0-9]* 2>/dev/null || true) | head -1)
  [ -d "$d/res" ] || continue
  S="$S -S $d/res"
  p=$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
  [ "$p" = androidx.cardview ] || PKGS="$PKGS:$p"
done
rm -rf $T/generated-sources/r; mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay \
  -M $B/src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  $S -A $B/src/main/assets --extra-packages ${PKGS#:} \
  -J $T/generated-sources/r -F $T/resources.ap_
