#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class paths, and runs
# Debian's aapt over the app's res and the libraries' res: R for the app and each library, and the
# resource apk that Robolectric loads (named in com/android/tools/test_config.properties).
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
out=$target/aar/unpacked
rm -rf "$out" "$target/generated-sources/r"
mkdir -p "$out" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=()
packages=()
for scope in main test; do
  classes=$target/classes
  [ "$scope" = test ] && classes=$target/test-classes
  for aar in "$target"/aar/"$scope"/*/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$out/$scope-$name
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*'
    done
    [ "$scope" = main ] || continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
      # aapt v1 reads neither <id name=".."/> in values nor the API 31 attribute android:lStar.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
        -e '/<attr name="android:lStar"/d' {} +
      res_args+=(-S "$dir/res")
    fi
  done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.apk" \
  --extra-packages "$extra"

# androidx.core reads ColorStateListItem_android_lStar on SDK 31+; it stands for the app attribute lStar here.
find "$target/generated-sources/r" -name R.java -exec sed -i \
  's|^\(\s*\)public static \(final \)\?int ColorStateListItem_lStar\s*=\s*\(.*\);|&\n\1public static \2int ColorStateListItem_android_lStar=\3;|' {} +

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=com.dorvitro.rider
PROPS
