#!/bin/sh
# Run by Maven (generate-sources). Unpacks the AARs that Maven copied to target/aar: their classes
# go to target/classes, their res to aapt. Debian's aapt then links the app's res with Capacitor's
# and the AARs', writes target/app.ap_ (resources and assets, read by Robolectric) and the
# libraries' R classes. The app's own R.java is given, so none is written for com.solranor.app.
set -e
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/lib $T/assets $T/generated-sources/r
mkdir -p $T/lib $T/classes $T/generated-sources/r
cp -r src/main/assets $T/assets
cp $CAP/assets/native-bridge.js $T/assets/
RES="-S src/main/res -S $CAP/res"
PKGS=""
for a in $T/aar/*.aar; do
    d=$T/lib/$(basename $a .aar)
    unzip -qo $a -d $d
    [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes
    if [ -d $d/res ]; then
        # aapt v1 knows no <id name=".."/> shorthand
        find $d/res -name '*.xml' -exec sed -i 's|<id name=|<item type="id" name=|' {} +
        RES="$RES -S $d/res"
    fi
    [ -s $d/R.txt ] && PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
rm -rf $T/aar
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
    -M src/main/AndroidManifest.xml $RES -A $T/assets -F $T/app.ap_ -J $T/generated-sources/r \
    --custom-package com.getcapacitor.android --extra-packages ${PKGS#:}
