#!/bin/sh
# Run by Maven (pom.xml) before compiling. Puts the Android libraries' classes beside the app's,
# packs the app's, Capacitor's and the libraries' resources and assets into target/resources.apk
# with Debian's aapt, writes the libraries' R classes, and tells Robolectric where the app is.
set -e
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aar $T/assets $T/generated-sources/r
mkdir -p $T/aar $T/assets $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
packages=com.getcapacitor.android
res="-S src/main/res -S $CAP/res"
for lib in $T/libs/*.jar; do unzip -qo $lib -d $T/classes; done
for lib in $T/test-libs/*.aar; do unzip -p $lib classes.jar > $T/aar/test.jar; unzip -qo $T/aar/test.jar -d $T/test-classes; done
for lib in $T/libs/*.aar; do
    d=$T/aar/$(basename $lib .aar)
    unzip -qo $lib -d $d
    for jar in $d/classes.jar $d/libs/*.jar; do [ ! -f $jar ] || unzip -qo $jar -d $T/classes; done
    packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
    [ -d $d/res ] || continue
    # aapt1 knows neither <id/> elements, nor API 31's resources and its attribute android:lStar.
    find $d/res -maxdepth 1 -regex '.*-v\(3[1-9]\|[4-9][0-9]\)' -exec rm -r {} +
    find $d/res -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/<attr name="android:lStar"\/>/d' {} +
    res="$res -S $d/res"
done
rm -rf $T/classes/module-info.class $T/classes/META-INF/versions
cp -r src/main/assets/. $CAP/assets/. $T/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    $res -A $T/assets -F $T/resources.apk -J $T/generated-sources/r --extra-packages $packages
# androidx.core reads android:lStar through its R: put it back in its sorted place.
sed -i -e '/int\[\] ColorStateListItem = {/{n;s/0x0101031f, /&0x01010647, /}' \
    -e 's/ColorStateListItem_alpha = 2;/ColorStateListItem_alpha = 3;/' \
    -e 's/ColorStateListItem_lStar = 3;/ColorStateListItem_lStar = 4;\n        public static final int ColorStateListItem_android_lStar = 2;/' \
    $T/generated-sources/r/androidx/core/R.java
# The app's own R.java stays as written.
rm $T/generated-sources/r/com/welnobex/tourflow/R.java
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.welnobex.tourflow
EOF
