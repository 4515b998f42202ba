#!/usr/bin/env bash
# Unpacks the androidx AARs that Maven copied to target/aar-files: their classes go to
# target/aar-classes (kotlinc and the tests read them there), and their resources are compiled
# with Debian's aapt into target/test-resources.apk and R classes, which Robolectric loads.
set -euo pipefail
cd target
rm -rf aar aar-classes generated-test-sources/r
mkdir -p aar aar-classes generated-test-sources/r
res=()
packages=()
for file in aar-files/*.aar; do
    dir="aar/$(basename "$file" .aar)"
    unzip -qo "$file" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d aar-classes
    fi
    if [ -d "$dir/res" ]; then
        # aapt v1 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay \
    -M ../src/test/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res[@]}" \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
    -J generated-test-sources/r \
    -F test-resources.apk
