#!/usr/bin/env bash
# Android build steps Maven has no plugin for: puts each unpacked AAR's classes on the class path
# (target/classes) and runs Debian's aapt over the app's and the libraries' resources, making the
# R classes and the resource package that Robolectric reads (test_config.properties).
set -euo pipefail
base=$1; out=$2
aars=$out/aars; gen=$out/generated-sources/r; classes=$out/classes
mkdir -p "$gen" "$classes" "$out/test-classes/com/android/tools"
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  [ -d "$dir" ] || unzip -qo "$aar" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
done
# androidx first, the support library last: where both hold a class, support 28 wins
for dir in $(ls -d "$aars"/*/ | awk '/\/com\.android\.support\./ {print 1, $0; next} {print 0, $0}' | sort -n | cut -d' ' -f2); do
  for jar in "$dir"classes.jar "$dir"libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -x "META-INF/*" -d "$classes" 2>/dev/null || true; fi
  done
done
res=(); pkgs=(com.photoselector)
for dir in "$aars"/*/; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  case "$pkg" in
    android.support.*|com.github.*|yuku.*|com.viewpagerindicator|com.google.android.gms.*|androidx.work) ;;
    *) continue ;;
  esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res+=(-S "$dir/res"); pkgs+=("$pkg"); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$gen" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.obvidex.clockwidget
PROPS
