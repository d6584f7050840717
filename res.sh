#!/usr/bin/env bash
# Build step the pom runs before compiling: unpacks the AARs that maven-dependency-plugin copied into
# target/aar (classes of the app's libraries into target/classes, test-only ones into target/test-classes),
# then runs Debian's aapt over the app's and the libraries' res to write R (for the app and every library
# package) and target/resources.ap_, the resource apk that Robolectric loads, and compiles R.
# Usage: res.sh <framework-res.apk>
set -e
cd "$(dirname "$0")"
t=target; x=$t/aar/x
rm -rf $x $t/generated-sources/r
mkdir -p $x $t/classes $t/test-classes $t/generated-sources/r
args=(); pkgs=()
for aar in $t/aar/test/*.aar; do
    n=$(basename "$aar" .aar)
    out=$t/test-classes; [ -f $t/aar/main/$n.aar ] && out=$t/classes
    unzip -qo "$aar" -d $x/$n
    for j in $x/$n/classes.jar $x/$n/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
    if [ -d $x/$n/res ]; then
        # aapt v1 knows neither android:lStar (API 31) nor aapt2's <id name=".."/> shorthand.
        find $x/$n/res -name '*.xml' -path '*values*' -exec sed -i -e '/name="android:lStar"/d' \
            -e 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' {} +
        args+=(-S $x/$n/res)
    fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $x/$n/AndroidManifest.xml | head -1)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res \
    "${args[@]}" -A src/main/assets -I "$1" -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$extra"
javac -nowarn -encoding UTF-8 -d $t/classes $(find $t/generated-sources/r -name R.java)
