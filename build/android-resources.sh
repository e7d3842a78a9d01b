#!/usr/bin/env bash
# The Android resource step of the Maven build (generate-sources): unpacks the aars that
# maven-dependency-plugin copied to target/aar, packages the app's and the libraries' resources
# with Debian's aapt into target/app.ap_, writes the libraries' R classes and points Robolectric
# at the manifest, the resources and the assets. The app's own R stays the committed R.java.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk
gen="$target/generated-sources/r"
rm -rf "$target/aar-unpacked" "$target/aar-classes" "$gen"
mkdir -p "$target/aar-unpacked" "$target/aar-classes" "$gen" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar-unpacked/$name"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/aar-classes" 
    # The old support library brings classes only: AndroidX core defines its resources again.
    if [[ $name != support-* ]] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 does not take <id name="x"/> in values files.
        find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

# One jar of the libraries' classes, which the pom puts on the classpath (Kotlin reads nested
# classes of these libraries from a jar, not from a folder).
(cd "$target/aar-classes" && jar cf "$target/aar-classes.jar" .)

extra=$(IFS=:; echo "${packages[*]}")
aapt package -m -f -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -A "$base/src/main/assets" -I "$framework" --auto-add-overlay ${extra:+--extra-packages "$extra"} \
    -F "$target/app.ap_" -J "$gen"
rm -f "$gen/ru/dorvatra/rhythmerr/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/app.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=ru.dorvatra.rhythmerr
PROPS
