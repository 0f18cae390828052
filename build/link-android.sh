#!/usr/bin/env bash
# Links src/main/res with the support AARs' res through Debian's aapt (packages aapt and
# android-framework-res): R sources for the app and for each AAR's package, and the resource
# package and manifest that Robolectric reads. Maven puts no AAR on a class path, so each AAR's
# classes.jar is unpacked into the classes (test classes for androidx.test's) as well.
# Usage: link-android.sh TARGET_DIR   (run by Maven in generate-sources)
set -euo pipefail
cd "$(dirname "$0")/.."
target=$(realpath "$1")
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res=(-S src/main/res)
packages=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar/$name
    rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    case $name in
        monitor|espresso-idling-resource) classes=$target/test-classes ;;
        *) classes=$target/classes ;;
    esac
    (cd "$classes" && jar xf "$dir/classes.jar")
    rm -rf "$classes/META-INF"
    [[ -d $dir/res ]] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$framework" \
    -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.zalrelia.chatapp
PROPS
