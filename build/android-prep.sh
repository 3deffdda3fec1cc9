#!/usr/bin/env bash
# Makes the AARs that maven-dependency-plugin copied to target/aar-main and target/aar-test usable
# on the JVM, for compiling and for Robolectric.
# Usage: android-prep.sh <target dir> <AndroidManifest.xml> <the app's res dir>
#  1. unzips each AAR's classes.jar into target/classes (main AARs) or target/test-classes
#     (test AARs), so that kotlinc, javac and surefire see them with no class path configuration;
#  2. runs Debian's aapt over the app's and all the AARs' res/ folders: R.java for the app and
#     every library package (compiled into target/classes) and one resource APK, target/resources.ap_;
#  3. writes com/android/tools/test_config.properties, by which Robolectric finds that APK and
#     the manifest (the app's, plus the activity that createComposeRule() starts).
set -euo pipefail
T=$1
MANIFEST=$2
APP_RES=$3
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "android-prep: aapt missing (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-prep: $FRAMEWORK_RES missing (apt-get install android-framework-res)" >&2; exit 1; }

shopt -s nullglob
res_args=(-S "$APP_RES")
packages=()
X="$T/aar-x"
rm -rf "$X"
for scope in main test; do
  classes="$T/classes"; [ $scope = test ] && classes="$T/test-classes"
  mkdir -p "$classes"
  for aar in "$T/aar-$scope"/*.aar; do
    dir="$X/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -qo "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$dir" 2>/dev/null || [ $? -eq 11 ]  # 11: some names not in this AAR
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
    if [ -d "$dir/res" ]; then
      # aapt (v1) predates the <id name="x"/> shorthand that AGP writes into AARs
      # and Debian's framework-res.apk (API 29) lacks android:lStar (API 31), used by androidx.core
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
        -e '/<attr name="android:lStar"\/>/d' {} +
      res_args+=(-S "$dir/res")
    fi
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$pkg" ] && packages+=("$pkg")
  done
done

# what androidx.compose.ui:ui-test-manifest would merge in, for createComposeRule()
mkdir -p "$T/test-manifest"
sed 's|</application>|    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>|' \
  "$MANIFEST" > "$T/test-manifest/AndroidManifest.xml"
# (Robolectric takes the activities from the resource APK, so aapt is given this manifest)
rm -rf "$T/r-src"
mkdir -p "$T/r-src"
aapt package -f -m --auto-add-overlay \
  -M "$T/test-manifest/AndroidManifest.xml" -I "$FRAMEWORK_RES" "${res_args[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$T/r-src" -F "$T/resources.ap_"
# androidx.core reads R.styleable.ColorStateListItem_android_lStar: alias it to the local lStar
find "$T/r-src" -name R.java -exec sed -i \
  's/^\( *public static final int ColorStateListItem\)_lStar = \([0-9]*\);/&\n\1_android_lStar = \2;/' {} +
"${JAVA_HOME:+$JAVA_HOME/bin/}javac" -nowarn --release 17 -d "$T/classes" $(find "$T/r-src" -name R.java)

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$T/test-manifest/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
PROPS
