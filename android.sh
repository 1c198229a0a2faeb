#!/bin/bash
# Called by the build (generate-sources): puts the AARs' classes on the class path, and has aapt write the
# resource table (target/resources.ap_) and the libraries' R classes. The app's R is the hand-written R.java.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar/x" "$T/gen-r"
mkdir -p "$T/aar/x" "$T/classes" "$T/test-classes/com/android/tools" "$T/gen-r"
RES=()
PACKAGES=()
for kind in main test; do
  [ $kind = main ] && OUT=$T/classes || OUT=$T/test-classes
  for aar in "$T"/aar/$kind/*.aar; do
    x=$T/aar/x/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$OUT"
    done
    if [ $kind = main ] && [ -d "$x/res" ]; then
      # aapt v1 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
      find "$x/res" -path '*/values*/*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"/d' {} +
      RES+=(-S "$x/res")
    fi
    if [ $kind = main ] && [ -s "$x/R.txt" ]; then
      PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
    fi
  done
done
EXTRA=$(IFS=:; echo "${PACKAGES[*]:1}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" -I "$FRAMEWORK" \
  -F "$T/resources.ap_" -J "$T/gen-r" --custom-package "${PACKAGES[0]}" --extra-packages "$EXTRA"
# androidx.core reads ColorStateListItem_android_lStar, dropped above: it reads the library's lStar in its place.
find "$T/gen-r" -name R.java -exec sed -i \
  '/int ColorStateListItem_lStar\s*=/{p;s/ColorStateListItem_lStar/ColorStateListItem_android_lStar/}' {} +
javac -nowarn -d "$T/classes" $(find "$T/gen-r" -name R.java)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.cyvotia.app
PROPS
