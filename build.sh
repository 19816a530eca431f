#!/bin/bash
# Run by Maven before compiling: installs Capacitor from npm, puts the classes of the AARs that
# maven-dependency-plugin copied to target/aar into target/classes, and links the resources with
# Debian's aapt into the R classes of the libraries and the package that Robolectric reads.
set -e
npm ci --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
t=$PWD/target
rm -rf $t/aars $t/generated-sources/r
mkdir -p $t/aars $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=(-S src/main/res -S $cap/res)
packages=com.getcapacitor.android
for aar in $t/aar/*.aar; do
    d=$t/aars/$(basename $aar .aar)
    unzip -qo $aar -d $d
    unzip -qo $d/classes.jar -d $t/classes
    if [ -d $d/res ]; then
        # aapt v1 wants <item type="id"> where some AARs write <id>.
        find $d/res -name values.xml -exec sed -i 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|g' {} +
        res+=(-S $d/res)
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
    fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" --extra-packages $packages \
    -J $t/generated-sources/r -F $t/resources.apk
# The committed R.java is the app's own R.
rm $t/generated-sources/r/com/valtenia/colorrush/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.apk
android_merged_assets=$PWD/$cap/assets
android_custom_package=com.valtenia.colorrush
END
