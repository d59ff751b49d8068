#!/bin/bash
# Unpacks the copied AARs (one folder each), puts their classes on the class path (test-scope
# ones on the test class path) and links all resources with Debian's aapt into R and an .ap_.
set -e
aars=$1
res=""
pkgs=""
rm -rf "$aars/x"
mkdir -p "$aars/x"
for scope in compile test; do
    out=target/classes
    [ $scope = test ] && out=target/test-classes
    mkdir -p $out
    for aar in "$aars"/$scope/*.aar; do
        [ -e "$aar" ] || continue
        dir="$aars/x/$(basename "$aar" .aar)"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ ! -e "$jar" ] || unzip -qo "$jar" -x 'META-INF/*' -d $out
        done
        if [ $scope = compile ]; then
            [ -d "$dir/res" ] && res="$res -S $dir/res"
            pkgs="$pkgs $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
        fi
    done
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(echo $pkgs | tr ' ' '\n' | sort -u | paste -sd:)" \
    -J target/generated-sources/r -F target/laguanak.ap_
