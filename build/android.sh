#!/usr/bin/env bash
# Build steps Maven has no plugin for: fetches Cordova's Android framework from npm, unpacks the AAR dependencies onto the class paths,
# makes R and the resource apk with aapt, and builds the native stand-ins in stubs/native.
# Usage: build/android.sh <target dir>
set -e
t="$1"; a="$t/aar"; cls="$t/classes"; tcls="$t/test-classes"; gen="$t/generated-sources/r"
mkdir -p "$cls" "$tcls" "$gen"
if [ ! -d "$t/cordova/package/framework/src" ]; then
  mkdir -p "$t/cordova"; (cd "$t/cordova" && npm pack --silent cordova-android@9.1.0 >/dev/null && tar xzf cordova-android-9.1.0.tgz)
fi
aars() { { ls "$1"/*.aar | sort | grep -v '/androidx\.'; ls "$1"/*.aar | sort | grep '/androidx\.'; } 2>/dev/null || true; }
unpack() {
  for f in $(aars "$1"); do
    if [ "$1" != "$a/main" ] && [ -f "$a/main/$(basename "$f")" ]; then continue; fi
    x="$a/x/$(basename "$f" .aar)"; rm -rf "$x"; mkdir -p "$x"; unzip -qo "$f" -d "$x"
    if [ -f "$x/classes.jar" ]; then unzip -qo "$x/classes.jar" -d "$2" -x 'META-INF/*'; fi
    for j in "$x"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$2" -x 'META-INF/*'; fi; done
  done
}
unpack "$a/main" "$cls"
unpack "$a/test" "$tcls"
res=(); pkgs=''
for f in $(aars "$a/main" | grep -v '/androidx\.'); do
  x="$a/x/$(basename "$f" .aar)"
  if [ -d "$x/res" ]; then res+=(-S "$x/res"); fi
  if [ -s "$x/R.txt" ]; then pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)"; fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" -A src/main/assets -J "$gen" -F "$t/resources.ap_" --extra-packages "${pkgs#:}"
# aapt writes a Manifest class for the declared permission; the committed one is the app's.
rm -f "$gen/com/collection/audio/client/Manifest.java"
# Native stand-ins: stubs/native/<name>.c becomes lib<name>.so for this machine's architecture.
jdk="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
mkdir -p "$t/native"
for c in stubs/native/*.c; do
  if [ -f "$c" ]; then gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$t/native/lib$(basename "$c" .c).so" "$c" -lm; fi
done
