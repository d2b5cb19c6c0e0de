#!/usr/bin/env bash
# Android part of the Maven build (generate-sources): unpacks the AARs that the dependency plugin
# copied to target/aar, puts their classes on the class path (target/classes), makes R for the app
# and for every library package with Debian's aapt, and tells Robolectric where the merged
# resources are. Skipped while nothing it reads has changed, so javac stays up to date.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
cd "$base"
t=target
app=com.draranor.audio_video_manager
gen=$t/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk

# Robolectric 4.18.1 reads only these three keys; assets come from the .ap_.
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/$t/resources.ap_
android_custom_package=$app
EOF

hash=$( { find $t/aar src/main/res src/main/AndroidManifest.xml "$0" -type f -print0 | sort -z | xargs -0 sha1sum; } | sha1sum)
if [ -f $t/android.hash ] && [ "$(cat $t/android.hash)" = "$hash" ] && [ -f $t/resources.ap_ ]; then
    exit 0
fi

rm -rf $t/aar-x $gen $t/classes
mkdir -p $t/aar-x $gen $t/classes
res_args=()
packages=(com.cyvirex.promolab)
for aar in $t/aar/*.aar; do
    x=$t/aar-x/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$x"
    [ -f "$x/classes.jar" ] && unzip -q -o "$x/classes.jar" -d $t/classes -x 'META-INF/*'
    for jar in "$x"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d $t/classes -x 'META-INF/*'
    done
    [ -d "$x/res" ] && res_args+=(-S "$x/res")
    [ -d "$x/assets" ] && res_args+=(-A "$x/assets")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I $framework -J $gen -F $t/resources.ap_

# The app's R keeps final fields (switch on R.id works); its nested classes are opened so that each
# library's R can extend them and see the same ids.
r=$gen/${app//.//}/R.java
sed -i 's/public static final class/public static class/' "$r"
types=$(sed -n 's/^ *public static class \([a-z]*\) {.*/\1/p' "$r")
for pkg in $(printf '%s\n' "${packages[@]}" | sort -u); do
    [ "$pkg" = "$app" ] && continue
    mkdir -p "$gen/${pkg//.//}"
    {
        echo "package $pkg;"
        echo "public final class R {"
        for type in $types; do
            echo "    public static final class $type extends $app.R.$type {}"
        done
        echo "}"
    } > "$gen/${pkg//.//}/R.java"
done
echo "$hash" > $t/android.hash
