#!/bin/sh
# Run by the build: fetches the AARs, each alone (their ranges clash), and Compose's compiler plugin
# ($1), unpacks their classes; aapt builds the R classes and target/app.apk.
set -e
t=$(pwd)/target
if [ ! -d "$t/aar" ]; then
  mkdir -p "$t"
  for c in activity:activity,activity-compose:1.9.3 core:core:1.13.1 emoji2:emoji2:1.3.0 savedstate:savedstate:1.2.1 \
    arch.core:core-runtime:2.2.0 customview:customview-poolingcontainer:1.0.0 test:monitor:1.8.0 \
    lifecycle:lifecycle-runtime-android,lifecycle-runtime-compose-android:2.8.3 \
    lifecycle:lifecycle-viewmodel,lifecycle-viewmodel-savedstate:2.6.1 \
    compose.runtime:runtime-android,runtime-saveable-android:1.7.5 \
    compose.ui:ui-android,ui-geometry-android,ui-graphics-android,ui-text-android,ui-unit-android,ui-util-android:1.7.5 \
    compose.foundation:foundation-android,foundation-layout-android:1.7.5 \
    compose.animation:animation-android,animation-core-android:1.7.5 \
    compose.material:material-ripple-android:1.7.5 compose.material3:material3-android:1.3.1; do
    a=${c#*:}
    for a in $(echo "${a%:*}" | tr , ' '); do
      echo "<dependency><groupId>androidx.${c%%:*}</groupId><artifactId>$a</artifactId><version>${c##*:}</version><type>aar</type>"
      echo "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done
  done > "$t/deps"
  echo "<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>aar</artifactId><version>1</version>
<dependencies>$(cat "$t/deps")<dependency><groupId>org.jetbrains.kotlin</groupId><artifactId>kotlin-compose-compiler-plugin</artifactId>
<version>$1</version><scope>runtime</scope></dependency></dependencies></project>" > "$t/aar.xml"
  mvn -B -q -f "$t/aar.xml" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DoutputDirectory="$t/aar" -DexcludeTransitive
fi
rm -rf "$t/x" "$t/r" && mkdir -p "$t/x" "$t/r" "$t/classes" "$t/test-classes/com/android/tools"
res="" pkgs=""
for f in "$t"/aar/*.aar; do
  d="$t/x/$(basename "$f")"
  unzip -qo "$f" -d "$d"
  unzip -qo "$d/classes.jar" -d "$t/classes"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  # aapt1 reads neither <id name=.../> nor android:lStar (API 31).
  [ -f "$d/res/values/values.xml" ] && sed -i -e 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' -e '/android:lStar/d' "$d/res/values/values.xml"
  [ ! -d "$d/res" ] || res="$res -S $d/res"
done
# framework-res (API 29) lacks dataExtractionRules (API 31).
sed '/dataExtractionRules/d' src/main/AndroidManifest.xml > "$t/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$t/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res $res --extra-packages "${pkgs#:}" -J "$t/r" -F "$t/app.apk"
# The hand-written R.java stays the app's R.
rm "$t/r/com/example/gs1laborator/R.java"
javac -nowarn -d "$t/classes" $(find "$t/r" -name R.java)
echo "android_resource_apk=$t/app.apk" > "$t/test-classes/com/android/tools/test_config.properties"
