#!/bin/sh
# Called by Maven (exec-maven-plugin) after maven-dependency-plugin has copied the AAR files to
# target/aar/*.aar (main) and target/aar-test/*.aar (test scope, e.g. androidx.test:monitor).
#  - unpacks each AAR to target/aar/<name>/ and puts its classes.jar (and libs/*.jar) classes
#    into target/classes (test AARs: target/test-classes), where javac and surefire see them
#  - runs aapt (v1) over the app's res/ plus every AAR's res/:
#      target/generated-sources/r/**/R.java  (the app package, plus --extra-packages for every
#                                             library whose AAR has a non-empty R.txt)
#      target/resources.ap_                  (resources.arsc + binary manifest, for Robolectric)
# usage: aapt.sh MANIFEST RES_DIR ASSETS_DIR FRAMEWORK_RES_APK BUILD_DIR
set -eu
manifest=$1 res=$2 assets=$3 framework=$4 out=$5
gen=$out/generated-sources/r

rm -rf "$gen"
mkdir -p "$gen" "$out/classes" "$out/test-classes"

# unpack AARs and their classes (unzip: one `jar xf` JVM per archive costs ~13 s here)
unpack() { # aar-folder class-output-folder
  for a in "$1"/*.aar; do
    [ -f "$a" ] || continue
    d=${a%.aar}
    rm -rf "$d" && unzip -q -o "$a" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$2"; fi
    done
  done
}
unpack "$out/aar" "$out/classes"
unpack "$out/aar-test" "$out/test-classes"

# aapt arguments: app res first (highest priority), then each library's res as an overlay
set -- -S "$res"
extra="com.privenex.taflib"   # the maker's library classes import com.privenex.taflib.R
for a in "$out"/aar/*.aar; do
  d=${a%.aar}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    set -- "$@" -S "$d/res"
  fi
  if [ -s "$d/R.txt" ]; then   # the library's classes refer to <its package>.R
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    case ":$extra:" in *":$pkg:"*) ;; *) extra=${extra:+$extra:}$pkg ;; esac
  fi
done
if [ -d "$assets" ]; then set -- "$@" -A "$assets"; fi
if [ -n "$extra" ]; then set -- "$@" --extra-packages "$extra"; fi

aapt package -f -m --auto-add-overlay \
  -M "$manifest" -I "$framework" -J "$gen" -F "$out/resources.ap_" "$@"
