#!/usr/bin/env bash
# Run by Maven in generate-sources: fetches Capacitor Android from npm, unpacks the AARs that
# maven-dependency-plugin copied to target/aars (classes into target/classes), links all resources
# with Debian's aapt into target/resources.ap_ and generates the library R classes.
set -euo pipefail
cd "$(dirname "$0")"
T=target
CAP=$T/capacitor/package/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

if [ ! -d "$CAP" ]; then
  mkdir -p $T/capacitor
  (cd $T/capacitor && npm pack --silent "@capacitor/android@$1" >/dev/null && tar xzf capacitor-android-*.tgz)
fi

rm -rf $T/aar $T/generated-sources/r && mkdir -p $T/aar $T/classes $T/generated-sources/r
res=(-S src/main/res -S $CAP/res)
pkgs=(com.getcapacitor.android)
for aar in $T/aars/*.aar; do
  dir=$T/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d $T/classes -x 'module-info.class' 'META-INF/versions/*' 2>/dev/null
  done
  if [ -d "$dir/res" ]; then
    # aapt1 does not know the <id name=".."/> shorthand.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# Framework attributes newer than Debian's framework-res (API 29), with their API 35 ids.
sup=$T/framework-supplement
mkdir -p $sup/res/values
cat > $sup/AndroidManifest.xml <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > $sup/res/values/attrs.xml <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M $sup/AndroidManifest.xml -S $sup/res -I $FRAMEWORK -F $sup/supplement.apk

# aapt warns once per use of the supplement attribute; its log is shown only on failure.

aapt package -f -m --auto-add-overlay --non-constant-id \
  -I $sup/supplement.apk -I $FRAMEWORK \
  -M src/main/AndroidManifest.xml "${res[@]}" -A $CAP/assets \
  -F $T/resources.ap_ -J $T/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" 2>$T/aapt.log || { cat $T/aapt.log; exit 1; }
# The hand-written src/main/java/net/jallezo/app/R.java is the app's R.
rm -f $T/generated-sources/r/net/jallezo/app/R.java

# Robolectric's binary-resources configuration.
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=net.jallezo.app
EOF
