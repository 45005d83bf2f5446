#!/bin/sh
# Unpacks the AAR dependencies (classes onto the class path, resources for aapt) and makes R and the
# resource table with Debian's aapt. Run by Maven (antrun) in the generate-sources phase.
set -e
T=$(mkdir -p "${1:-target}" && cd "${1:-target}" && pwd)
mkdir -p $T/aar $T/classes $T/generated-sources/r
RES="-S src/main/res"
PKGS="com.galneno.controls"
for f in $T/aar-files/*.aar; do
  n=$(basename "$f" .aar)
  d=$T/aar/$n
  if [ ! -d "$d" ]; then
    mkdir -p "$d"
    (cd "$d" && jar xf "$f")
    if [ -f "$d/classes.jar" ]; then (cd $T/classes && jar xf "$d/classes.jar"); fi
  fi
  [ -d "$d/res" ] && RES="$RES -S $d/res"
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ "$p" = "androidx.lifecycle.runtime" ] || PKGS="$PKGS:$p"
  fi
done
rm -rf $T/classes/META-INF
if grep -rlq android/support/v4/view/ViewPager $T/classes/com/eftimoff; then
  python3 build/jetify.py $(grep -rl android/support/v4/view/ViewPager $T/classes/com/eftimoff)
fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$PKGS"
