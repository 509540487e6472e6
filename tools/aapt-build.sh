#!/usr/bin/env bash
# Android resource step of the Maven build (run by maven-antrun-plugin in generate-sources):
# unpacks the AARs that maven-dependency-plugin copied to target/aars, puts their classes where
# javac and surefire see them, makes R.java and target/resources.ap_ with Debian's aapt v1, small
# R classes for the AARs' own packages, and the test_config.properties that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T="${1:-target}"
FW=/usr/share/android-framework-res/framework-res.apk
APP_PKG=com.jalrinia.cbtapp
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

RES_ARGS=()
declare -A LIB_PKGS=()
for aar in "$T"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar/$name"
    unzip -qo "$aar" -d "$dir"
    case "$name" in
        androidx.test.*) out="$T/test-classes" ;;
        *) out="$T/classes" ;;
    esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    [ "$out" = "$T/classes" ] || continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 does not take some aapt2 forms: rewrite them in the unpacked copy
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr (format="[^"]*" )?name="(android:[^"]+)"( format="[^"]*")?[[:space:]]*/>#<attr name="\2"/>#g' {} +
        find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
        RES_ARGS+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && LIB_PKGS[$pkg]+=" $dir/R.txt"
    fi
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
    -I "$FW" -J "$T/generated-sources/r" -F "$T/resources.ap_"

# the AARs read <their package>.R: classes whose nested types extend the app's R types
APP_R="$T/generated-sources/r/${APP_PKG//.//}/R.java"
sed -i 's/public static final class/public static class/' "$APP_R"
for pkg in "${!LIB_PKGS[@]}"; do
    rdir="$T/generated-sources/r/${pkg//.//}"
    mkdir -p "$rdir"
    {
        echo "package $pkg;"
        echo "public final class R {"
        awk '{print $2}' ${LIB_PKGS[$pkg]} | sort -u | while read -r type; do
            echo "    public static final class $type extends $APP_PKG.R.$type {}"
        done
        echo "}"
    } > "$rdir/R.java"
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(cd "$T" && pwd)/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$APP_PKG
PROPS
