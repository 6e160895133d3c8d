#!/bin/bash
# Called by pom.xml: puts the AARs' classes on the class path and links the resources with aapt2.
set -e
cd target
capacitor=../node_modules/@capacitor/android/capacitor/src/main
rm -rf res && mkdir -p res/lib res/lstar/values test-classes/com/android/tools
paquets=com.getcapacitor.android
for aar in aar/*.aar; do
  n=aar/$(basename $aar .aar)
  unzip -qo $aar -d $n
  unzip -qo $n/classes.jar -d $([[ $n == */monitor-* ]] && echo test-classes || echo classes)
  [ -z "$(ls $n/res 2>/dev/null)" ] || aapt2 compile --dir $n/res -o res/lib/$(basename $n).zip
  paquets+=:$(grep -o 'package="[^"]*"' $n/AndroidManifest.xml | cut -d'"' -f2)
done
aapt2 compile --dir $capacitor/res -o res/lib/capacitor.zip
aapt2 compile --dir ../src/main/res -o res/app.zip
# The framework that Debian ships is API 29: androidx.core also needs android:attr/lStar (API 31).
echo '<resources><public type="attr" name="lStar" id="0x01010647"/><attr name="lStar"/></resources>' > res/lstar/values/lstar.xml
echo '<manifest package="android"/>' > res/lstar/AndroidManifest.xml
aapt2 compile --dir res/lstar -o res/lstar.zip
aapt2 link -o res/lstar.apk --manifest res/lstar/AndroidManifest.xml res/lstar.zip
aapt2 link -o app.ap_ --manifest ../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -I res/lstar.apk --java generated-sources/r --custom-package com.getcapacitor.android --extra-packages $paquets \
  --auto-add-overlay res/lib/*.zip -R res/app.zip -A ../src/main/assets -A $capacitor/assets
printf '%s\n' android_merged_manifest=$PWD/../src/main/AndroidManifest.xml android_resource_apk=$PWD/app.ap_ \
  > test-classes/com/android/tools/test_config.properties
