#!/usr/bin/env bash
# Run by Maven in generate-sources, after maven-dependency-plugin has copied the Android libraries
# into target/libs (target/testlibs for the tests'): unpacks their classes into the class output,
# links the app's and the libraries' resources with Debian's aapt (target/resources.ap_), compiles
# the R classes and tells Robolectric where the manifest and the resources are.
set -euo pipefail
t=target
# Up to date: nothing that goes into the resources changed since the last run.
c=$t/test-classes/com/android/tools/test_config.properties
[ -f $c ] && [ -z "$(find pom.xml "$0" src/main/AndroidManifest.xml src/main/res -newer $c)" ] && exit 0
mkdir -p $t/classes $t/test-classes/com/android/tools $t/r
S=(-S src/main/res)
P=()
for f in $t/libs/*.aar $t/testlibs/*.aar; do
  d=${f%.aar}
  rm -rf "$d" && unzip -qo "$f" -d "$d"
  out=$t/classes && [[ $f == $t/testlibs/* ]] && out=$t/test-classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $out
  done
  [[ $f == $t/testlibs/* ]] && continue
  P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] || continue
  # aapt 1 reads neither <id name=.../>, a format on android: attrs in styleables, nor "@id/" of an id
  # that the layout itself declares.
  find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
  find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
  S+=(-S "$d/res")
done
for j in $t/libs/*.jar; do unzip -qo "$j" -d $t/classes; done
rm -rf $t/classes/module-info.class $t/classes/META-INF/versions
aapt package -f -m --no-crunch --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${S[@]}" --extra-packages "$(IFS=:; echo "${P[*]}")" \
  -J $t/r -F $t/resources.ap_
javac -nowarn -encoding UTF-8 -d $t/classes $(find $t/r -name R.java)
cat > $c <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.zenvavel.app
END
