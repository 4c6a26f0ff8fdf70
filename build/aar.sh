#!/usr/bin/env bash
# Puts the AARs' classes on the class path (target/classes), then links the app's resources with
# theirs through aapt: R classes in target/generated-sources/r, target/resources.ap_, and the
# test_config.properties through which Robolectric finds the manifest and that apk.
set -euo pipefail
base=$1 target=$2 aar=$2/aar
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
for f in "$aar"/*.aar; do
  d=${f%.aar}
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$f" -d "$d"
  fi
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$target/classes" -x 'META-INF/*'
done
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" -S "$aar/com.android.support.appcompat-v7/res" -S "$aar/com.android.support.recyclerview-v7/res" \
  -S "$aar/com.facebook.fresco.drawee/res" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:com.facebook.drawee \
  -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.torrenix.xiaoba
PROPS
