#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that Maven lists, makes the R classes and
# target/resources.ap_ with aapt, and the key store of the stand-in sites (stubs/test).
set -euo pipefail
target=target
main=$(cat "$target/aars-main.txt")
res=() packages=()
for aar in $(tr ':' ' ' < "$target/aars-test.txt"); do
    dir=$target/aars/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    classes=$target/test-classes
    case ":$main:" in *":$aar:"*) classes=$target/classes ;; esac
    mkdir -p "$classes"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*'
    done
    [ "$classes" = "$target/classes" ] || continue
    if [ -d "$dir/res" ]; then
        # aapt 1 does not take the <id name="x"/> shorthand.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=\("[^"]*"\)\/>/<item type="id" name=\1\/>/g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
[ -f "$target/sites.p12" ] || keytool -genkeypair -keyalg RSA -alias sites -dname CN=tpb.party \
    -ext SAN=dns:tpb.party,dns:kickass.onl -validity 3650 -storetype PKCS12 \
    -keystore "$target/sites.p12" -storepass stubsites -keypass stubsites
