#!/bin/sh
# Maven puts no AAR on a class path: this unpacks the AARs that the build copied to target/aar,
# puts their classes into target/classes, and makes R with Debian's aapt from the project's
# resources and those of the AARs (androidx AARs keep their classes; their res clash with the
# support library's attrs and are skipped).
set -e
top=$(pwd)
t=$top/target
mkdir -p "$t/classes" "$t/generated-sources/r"
res=""
pkgs="com.bradavan.geo"
for a in "$t"/aar/*.aar; do
    d="$t/aar-x/$(basename "$a" .aar)"
    if [ ! -d "$d" ]; then
        mkdir -p "$d"
        (cd "$d" && jar xf "$a")
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -f "$j" ]; then (cd "$t/classes" && jar xf "$j"); fi
        done
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    case "$pkg" in
        androidx.*) ;;
        *) if [ -d "$d/res" ]; then res="$res -S $d/res"; fi ;;
    esac
    case ":$pkgs:" in *":$pkg:"*) ;; *) pkgs="$pkgs:$pkg" ;; esac
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    --extra-packages "$pkgs" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
