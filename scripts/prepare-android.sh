#!/usr/bin/env bash
# Does for the Maven build what Gradle's Android plugin would: fetches Capacitor's Android core
# (source, resources and assets) from npm, unpacks the AARs that Maven copied to target/aar, links
# all resources with aapt into target/resources.apk with their R classes, checks that aapt gave the
# app's resources the ids that R.java holds, and points Robolectric at the result.
# Usage: prepare-android.sh CAPACITOR_VERSION (run by the pom in generate-sources).
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
capacitor=$target/capacitor/package/capacitor/src/main

if [ ! -d "$capacitor" ]; then
    mkdir -p "$target/capacitor"
    (cd "$target/capacitor" && npm pack --silent "@capacitor/android@$1" > /dev/null \
        && tar xzf "capacitor-android-$1.tgz")
fi

res=(-S "$base/src/main/res" -S "$capacitor/res")
packages=com.getcapacitor.android
for kind in main test; do
    classes=$target/classes
    [ "$kind" = test ] && classes=$target/test-classes
    mkdir -p "$classes"
    for aar in "$target/aar/$kind"/*.aar; do
        dir=${aar%.aar}
        rm -rf "$dir"
        unzip -q "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then
            unzip -q -o "$dir/classes.jar" -d "$classes"
        fi
        if [ "$kind" = main ] && [ -d "$dir/res" ]; then
            # Debian's aapt (API 29) takes no <id name=...> and knows no android:lStar (API 31);
            # a local attr keeps the styleable field name that core's classes use.
            find "$dir/res" -name '*.xml' -exec sed -i \
                -e 's/<id name=/<item type="id" name=/g' \
                -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' {} +
            res+=(-S "$dir/res")
            packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        fi
    done
done

generated=$target/generated-sources/r
rm -rf "$generated"
mkdir -p "$generated"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" "${res[@]}" -A "$capacitor/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$target/resources.apk" -J "$generated" --extra-packages "$packages"

# "type.name=0x..." for each int field of an R class.
ids() {
    awk '/ class [A-Za-z_]+ *\{/ { type = $0; sub(/.* class /, "", type); sub(/[ {].*/, "", type) }
        /int [A-Za-z0-9_]+ *= *0x/ { line = $0; gsub(/ /, "", line); sub(/.*int/, "", line);
            sub(/;.*/, "", line); print type "." line }' "$1"
}
app_r=$generated/ovh/medev/papuga/R.java
mismatch=$(awk -F= 'NR == FNR { linked[$1] = $2; next }
    ($1 in linked) && linked[$1] != $2 { print "  " $1 ": R.java has " $2 ", aapt gave " linked[$1] }' \
    <(ids "$app_r") <(ids "$base/src/main/java/ovh/medev/papuga/R.java"))
if [ -n "$mismatch" ]; then
    echo "R.java's ids differ from the ids aapt gave (pin them in src/main/res/values/public.xml):" >&2
    echo "$mismatch" >&2
    exit 1
fi
# The hand-written R.java is the app's R class.
rm "$app_r"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_merged_assets=$capacitor/assets
android_custom_package=ovh.medev.papuga
PROPERTIES
