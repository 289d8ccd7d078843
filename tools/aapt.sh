#!/usr/bin/env bash
# Build step run by Maven (pom.xml). "main": unpacks the library AARs that copy-dependencies put in
# target/aar/main (classes into target/classes), pins the committed R.java's ids in a generated
# public.xml, and compiles src/main/res and the libraries' resources with Debian's aapt into
# target/app.apk, the resource apk Robolectric reads; the libraries' R classes land in
# target/generated-sources/r. "test": unpacks the test-only AARs into target/test-classes.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
PKG=com.pelvolin.warframemobile

unpack_classes() { # aar, destination
    local tmp; tmp=$(mktemp -d)
    unzip -qo "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$2" 2>/dev/null
    done
    rm -rf "$tmp"
}

if [ "${1:-main}" = test ]; then
    mkdir -p $T/test-classes
    for aar in $T/aar/test/*.aar; do [ -f "$aar" ] && unpack_classes "$aar" $T/test-classes; done
    exit 0
fi

rm -rf $T/lib-res $T/public-res $T/generated-sources/r
mkdir -p $T/classes $T/lib-res $T/public-res/values $T/generated-sources/r
libres=() packages=()
for aar in $T/aar/main/*.aar; do
    unpack_classes "$aar" $T/classes
    dir=$T/lib-res/$(basename "$aar" .aar)
    unzip -qo "$aar" 'res/*' R.txt AndroidManifest.xml -d "$dir" 2>/dev/null || true
    if [ -d "$dir/res" ]; then
        # aapt 1 rejects <id name="x"/> in values files.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
        libres+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

# public.xml: the ids of R.java for each resource that src/main/res defines.
awk '/static final class/ {type=$5} /public static int/ {sub(/;/, "", $6); print type, $4, $6}' \
    src/main/java/com/pelvolin/warframemobile/R.java > $T/r-ids.txt
{
    grep -rhoE '<(string|color|style|array|string-array) name="[^"]*"' src/main/res/values* \
        | sed -E 's/<string-array/<array/; s/<([a-z]+) name="([^"]*)"/\1 \2/'
    for f in src/main/res/*/*; do
        d=$(basename "$(dirname "$f")"); [[ $d == values* ]] && continue
        n=$(basename "$f"); echo "${d%%-*} ${n%%.*}"
    done
    grep -rhoE '@\+id/[A-Za-z0-9_]+' src/main/res/layout* | sed 's#@+id/#id #'
} | sort -u > $T/defined.txt
{
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    while read -r type name; do
        id=$(awk -v t="$type" -v f="${name//./_}" '$1 == t && $2 == f {print $3}' $T/r-ids.txt)
        [ -n "$id" ] || continue
        printf '    <public type="%s" name="%s" id="0x%08x"/>\n' "$type" "$name" "$id"
        [ "$type" = id ] && printf '    <item type="id" name="%s"/>\n' "$name"
    done < $T/defined.txt
    echo '</resources>'
} > $T/public-res/values/public.xml

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res -S $T/public-res "${libres[@]}" -A src/main/assets \
    -F $T/app.apk -m -J $T/generated-sources/r --extra-packages "$extra"
# The committed R.java stays the app's R.
rm -f $T/generated-sources/r/${PKG//.//}/R.java

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.apk
android_custom_package=$PKG
PROPS
