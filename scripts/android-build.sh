#!/usr/bin/env bash
# Android build steps that Maven has no plugin for (run by exec-maven-plugin in generate-sources):
# unpack the AAR dependencies (classes onto target/classes, resources to aapt), build the stand-in
# native library and the bundled course database, link resources and assets with aapt into
# target/resources.ap_ (generating R), and tell Robolectric where that APK is.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

mkdir -p $T/classes $T/aar-unpacked $T/generated-sources/r $T/native $T/test-config/com/android/tools
res_args=()
packages=com.norbera.common
for aar in $T/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar-unpacked/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$OLDPWD/$aar")
    fi
    if [ -f "$dir/classes.jar" ]; then
        (cd $T/classes && jar xf "$OLDPWD/$dir/classes.jar")
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        packages="$packages:$pkg"
    fi
done
rm -rf $T/classes/META-INF

# stand-in for the native SQLite bindings that com.norbera.common.App loads (see stubs/sqlitex.c)
gcc -shared -fPIC -o $T/native/libsqliteX.so stubs/sqlitex.c

# the bundled event's assets, with its databases built from their SQL text
rm -rf $T/merged-assets
mkdir -p $T/merged-assets/data
if [ -d src/main/assets ]; then cp -r src/main/assets/. $T/merged-assets/; fi
for sql in src/main/db/*.sql; do
    [ -f "$sql" ] || continue
    python3 -c 'import sqlite3, sys; db = sqlite3.connect(sys.argv[2]); db.executescript(open(sys.argv[1]).read()); db.commit()' \
        "$sql" $T/merged-assets/data/$(basename "$sql" .sql).jet
done
# jQuery, which the app's web page templates load from file:///android_asset/jquery/
mkdir -p $T/merged-assets/jquery
cp $T/webjars/META-INF/resources/webjars/jquery/1.11.1/jquery.min.js $T/merged-assets/jquery/jquery-1.11.1.min.js

aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" -A $T/merged-assets -I $FRAMEWORK \
    --extra-packages "$packages" -F $T/resources.ap_

root=$(pwd)
cat > $T/test-config/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$root/$T/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/$T/merged-assets
android_custom_package=com.norbera.aps18
PROPS
