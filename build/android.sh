#!/bin/bash
# The Android build steps Maven cannot do (run by exec-maven-plugin in generate-sources, from the project folder):
# AAR classes onto the class path, aapt-1 fixes of library resources, merged manifest, aapt (R, R.txt, resource APK),
# library R classes, Robolectric's test config, the stub server's TLS keystore/truststore and hosts file, the JNI library.
set -e
cd "$(dirname "$0")/.."
PASS=${1:-stubpass}; ADDRESS=${2:-127.0.0.1}
T=$PWD/target; X=$T/aar/x; GEN=$T/generated-sources/aapt
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
# Placeholder host names the runs and tests map to this machine (hosts file + certificate names)
NAMES="localhost connect.server.example dashboard.server.example cognito-identity.us-east-1.amazonaws.com
  s3.amazonaws.com s3.us-east-1.amazonaws.com s3-external-1.amazonaws.com apps.s3.amazonaws.com"

# 1-3. Unzip each AAR once, fix what aapt 1 rejects; classes into target/classes (test-only AARs: target/test-classes)
mkdir -p "$X" "$T/classes" "$T/test-classes"
for aar in "$T"/aar/test/*.aar; do
  name=$(basename "$aar" .aar); dir=$X/$name
  if [ ! -d "$dir" ]; then
    unzip -qo "$aar" -d "$dir"
    if [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*"\s+(name="android:[^"]*")#<attr \1#g' \
        -e 's#"@id/#"@+id/#g' {} +
    fi
  fi
  out=$T/classes; [ -f "$T/aar/main/$name.aar" ] || out=$T/test-classes
  if [ ! -f "$out/.aar-$name" ]; then
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    touch "$out/.aar-$name"
  fi
done

# 4-6. Merged manifest, aapt, R classes of the app and of each library (again only when the resources changed)
RES="src/main/res"; [ -d $RES ] || RES=""
if [ ! -f "$T/aapt/R.txt" ] || [ -n "$(find src/main/AndroidManifest.xml $RES build "$T/aar/main" -newer "$T/aapt/R.txt" | head -1)" ]; then
  main_aars=$(for a in "$T"/aar/main/*.aar; do echo "$X/$(basename "$a" .aar)"; done)
  java build/Android.java manifest src/main/AndroidManifest.xml "$T/AndroidManifest.xml" $main_aars
  rm -rf "$GEN"; mkdir -p "$GEN" "$T/aapt"
  args=(); [ -n "$RES" ] && args+=(-S "$RES")
  for d in $main_aars; do [ -d "$d/res" ] && args+=(-S "$d/res"); done
  aapt package -f -m --auto-add-overlay -M "$T/AndroidManifest.xml" -I $FRAMEWORK -J "$GEN" \
    --output-text-symbols "$T/aapt" -F "$T/resources.ap_" "${args[@]}"
  java build/Android.java r "$T/aapt/R.txt" "$GEN" $main_aars
fi
mkdir -p "$T/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.raldanor\n' \
  "$T/AndroidManifest.xml" "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"

# Stub server TLS: self-signed keystore for all placeholder names, truststore with its certificate, JVM hosts file
echo "$ADDRESS $(echo $NAMES)" > "$T/hosts"
if [ ! -f "$T/stub-keystore.p12" ]; then
  san=$(for n in $NAMES; do printf 'dns:%s,' "$n"; done)
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=connect.server.example \
    -ext "SAN=${san}dns:*.s3.amazonaws.com,ip:127.0.0.1" -storetype PKCS12 \
    -keystore "$T/stub-keystore.p12" -storepass "$PASS" -keypass "$PASS" 2>/dev/null
  keytool -exportcert -alias stub -keystore "$T/stub-keystore.p12" -storepass "$PASS" -file "$T/stub.crt" 2>/dev/null
  keytool -importcert -noprompt -alias stub -file "$T/stub.crt" -storetype PKCS12 \
    -keystore "$T/stub-truststore.p12" -storepass "$PASS" 2>/dev/null
fi

# JNI library for this machine's arch
if ls src/main/jni/*.c >/dev/null 2>&1; then
  JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
  mkdir -p "$T/native"
  gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o "$T/native/libyuv-jni.so" src/main/jni/*.c
fi
