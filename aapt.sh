#!/usr/bin/env bash
# Build step called by pom.xml (generate-sources): unpacks the AARs that Maven copied to
# target/aars (app) and target/test-aars (tests), puts their classes on the class paths and
# compiles the app's and the AARs' resources with aapt into target/res/resources.ap_ and R classes.
set -euo pipefail
target=$1
packages=()
res=()
for aar in "$target"/aars/*.aar "$target"/test-aars/*.aar; do
    name=$(basename "$aar" .aar)
    classes=$target/classes
    if [[ $aar == */test-aars/* ]]; then
        [ -f "$target/aars/$name.aar" ] && continue
        classes=$target/test-classes
    fi
    dir=$target/unaar/$name
    rm -rf "$dir" && mkdir -p "$dir" "$classes" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*'
    done
    [ "$classes" = "$target/classes" ] && [ -d "$dir/res" ] || continue
    # old aapt rejects aapt2's <id name="..."/>
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    res+=(-S "$dir/res")
done
mkdir -p "$target/generated-sources/r" "$target/res"
aapt package -f --auto-add-overlay --non-constant-id -m -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$target/generated-sources/r" -F "$target/res/resources.ap_"
# the committed R.java stays the app's R
rm -f "$target/generated-sources/r/com/valvivia/gptchat/R.java"
