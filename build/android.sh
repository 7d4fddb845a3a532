#!/usr/bin/env bash
# Android steps of the Maven build (called by maven-antrun-plugin):
#   main: unpack the AARs' classes into target/classes, link src/main/res with the AARs' res through aapt2
#         (framework res from android-all 14) and write R.java for every package that uses it;
#   test: unpack the test AARs' classes into target/test-classes and tell Robolectric where the resources are.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t=$base/target

unpack_classes() { # $1: folder of .aar files, $2: class output folder
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        d=$t/aar/$(basename "$aar" .aar)
        if [ ! -d "$d" ]; then
            mkdir -p "$d" && unzip -qo "$aar" -d "$d"
        fi
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            # Google Sign-In's account and options stay the stand-ins' (stubs/), not play-services-base's
            [ -e "$jar" ] && unzip -qqo "$jar" -x 'META-INF/*' 'com/google/android/gms/auth/api/signin/GoogleSignInAccount*' 'com/google/android/gms/auth/api/signin/GoogleSignInOptions[.$]*' -d "$2"
        done
    done
    return 0
}

if [ "$1" = test ]; then
    unpack_classes "$t/test-aars" "$t/test-classes"
    mkdir -p "$t/test-classes/com/android/tools"
    cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.qualavik.mylittlepet
PROPS
    exit 0
fi

unpack_classes "$t/aars" "$t/classes"

# framework resources for aapt2, taken from android-all 14 (aapt2 can't read 15's)
fw=$t/framework/framework-res.apk
if [ ! -f "$fw" ]; then
    rm -rf "$t/framework/x" && mkdir -p "$t/framework/x"
    unzip -qo "$t"/framework/android-all-14-*.jar AndroidManifest.xml resources.arsc 'res/*' -d "$t/framework/x"
    (cd "$t/framework/x" && zip -q0r "$fw" .)
fi

# compile each AAR's res, then the app's, and link them
rm -rf "$t/res-compiled" && mkdir -p "$t/res-compiled"
links=()
pkgs=()
for d in "$t"/aar/*/; do
    name=$(basename "$d")
    [ -f "$t/aars/$name.aar" ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        aapt2 compile --dir "$d/res" -o "$t/res-compiled/$name.zip"
        links+=(-R "$t/res-compiled/$name.zip")
    fi
done
aapt2 compile --dir "$base/src/main/res" -o "$t/res-compiled/app.zip"
links+=(-R "$t/res-compiled/app.zip")
# the project's other packages that use the app's R
pkgs+=(com.qualavik.appframework com.qualavik.applepiebase com.qualavik.multiphotoselector
       com.qualavik.googleoauthadapter com.qualavik.facebookoauthadapter com.qualavik.firebaseanalyticsadapter
       com.qualavik.fcmhandler com.qualavik.googleinappadapter ly.persona.sdk)
extra=$(IFS=:; echo "${pkgs[*]}")
rm -rf "$t/generated-sources/r" && mkdir -p "$t/generated-sources/r"
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt2 link -I "$fw" --manifest "$base/src/main/AndroidManifest.xml" "${assets[@]}" \
    --auto-add-overlay "${links[@]}" --java "$t/generated-sources/r" --extra-packages "$extra" \
    -o "$t/resources.ap_"
