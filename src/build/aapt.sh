#!/usr/bin/env bash
# Run by Maven in generate-sources. Maven puts no AAR on a class path, so this unpacks the classes of
# each AAR (and ViewPagerIndicator's apklib sources) into target/classes (test-scope ones into target/test-classes), then has Debian's aapt
# make co.vuid.spotlight.R (and an R for every library with resources) from src/main/res and the
# libraries' res/, and build the resource package that Robolectric loads through
# com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/../.."
t=$PWD/target
mkdir -p "$t/classes/com/android/tools" "$t/test-classes" "$t/generated-sources/r"
unpack() { # unpack <aar dir> <classes dir>
  for j in "$1"/classes.jar "$1"/libs/*.jar; do
    [ -f "$j" ] && { unzip -qo "$j" -d "$2" -x 'META-INF/*' >/dev/null || [ $? = 11 ]; }
  done
  return 0
}
for f in "$t"/aar/*.aar "$t"/test-aar/*.aar; do
  [ -d "${f%.aar}" ] || unzip -qo "$f" -d "${f%.aar}"
done
for f in "$t"/aar/*.apklib; do
  [ -d "$t/apklib" ] || unzip -qo "$f" -d "$t/apklib" -x 'libs/*'
  # Its private hasDividerBeforeChildAt clashes with the protected one that LinearLayout has since API 11.
  sed -i 's/private boolean hasDividerBeforeChildAt/protected boolean hasDividerBeforeChildAt/' "$t/apklib/src/com/viewpagerindicator/IcsLinearLayout.java"
done
res=() pkgs=()
for d in "$t"/aar/*/ "$t"/apklib/; do
  [ -d "$d" ] || continue
  [ "$d" = "$t/apklib/" ] || unpack "$d" "$t/classes"
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for d in "$t"/test-aar/*/; do [ -d "$d" ] && unpack "$d" "$t/test-classes"; done
mkdir -p src/main/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$t/generated-sources/r" -F "$t/classes/resources.ap_"
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$t/classes/resources.ap_
android_custom_package=co.vuid.spotlight
PROPS
