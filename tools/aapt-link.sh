#!/usr/bin/env bash
# Link the app's resources with Debian's aapt (v1, platform 10) against framework-res (API 29).
#   $1  source dir holding AndroidManifest.xml, res/, assets/, java/   (src/main)
#   $2  unpacked AARs dir written by unpack-aars.sh                     (target/aar)
#   $3  build dir                                                       (target)
#   $4  the app's package as Robolectric sees it (android_custom_package)
#   $5  package of the main generated R (aapt --custom-package); empty = the manifest package
#   $6  optional value for the string resource `simulate` (e.g. true), overriding res/values
# A package whose R.java is hand-written under $1/java is never generated (dropped from the
# extra packages; an error if it is the main R package).
# Writes: $3/android/resources.ap_ (resources.arsc + compiled res + assets + binary manifest),
#         $3/android/AndroidManifest.xml (text copy, read by Robolectric), $3/android/R.txt,
#         $3/generated-sources/aapt/**/R.java (main R package + every AAR package),
#         $3/generated-test-resources/robolectric/com/android/tools/test_config.properties
set -euo pipefail
src=$1; libs=$2; target=$3; pkg=$4; rpkg=${5:-}; simulate=${6:-}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

if ! command -v aapt >/dev/null 2>&1 || [ ! -f "$FRAMEWORK" ]; then
  if [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null 2>&1; then
    echo "aapt-link: installing Debian packages aapt android-framework-res"
    export DEBIAN_FRONTEND=noninteractive
    apt-get install -y -q aapt android-framework-res >/dev/null 2>&1 \
      || { apt-get update -q >/dev/null && apt-get install -y -q aapt android-framework-res >/dev/null; }
  else
    echo "aapt-link: needs the Debian packages aapt and android-framework-res (apt-get install aapt android-framework-res)" >&2
    exit 1
  fi
fi

manifest_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$src/AndroidManifest.xml" | head -1)
main=${rpkg:-$manifest_pkg}
handwritten() { [ -f "$src/java/${1//.//}/R.java" ]; }
if handwritten "$main"; then
  echo "aapt-link: $main has a hand-written R.java; set a different R package (aapt --custom-package)" >&2
  exit 1
fi

out=$target/android
gen=$target/generated-sources/aapt
cfg=$target/generated-test-resources/robolectric/com/android/tools
rm -rf "$out" "$gen" "$cfg"
mkdir -p "$out" "$gen" "$cfg"

args=(package -f -m --auto-add-overlay --no-version-vectors
      -M "$src/AndroidManifest.xml" -I "$FRAMEWORK"
      -J "$gen" -F "$out/resources.ap_" --output-text-symbols "$out")
if [ -n "$rpkg" ]; then args+=(--custom-package "$rpkg"); fi
# first -S wins on duplicates: the simulate setting, the app's res, then the libraries'
if [ -n "$simulate" ]; then
  mkdir -p "$out/overlay/values"
  printf '<resources><string name="simulate">%s</string></resources>\n' "$simulate" > "$out/overlay/values/simulate.xml"
  args+=(-S "$out/overlay")
fi
if [ -d "$src/res" ]; then args+=(-S "$src/res"); fi
while read -r d; do if [ -n "$d" ]; then args+=(-S "$d"); fi; done < "$libs/res-dirs.txt"
if [ -d "$src/assets" ]; then args+=(-A "$src/assets"); fi
while read -r d; do if [ -n "$d" ]; then args+=(-A "$d"); fi; done < "$libs/asset-dirs.txt"
pk=""
for p in $(grep -v '^$' "$libs/packages.txt" | sort -u); do
  if [ "$p" = "$main" ]; then continue; fi
  if handwritten "$p"; then echo "aapt-link: $p/R.java is hand-written, not generated"; continue; fi
  pk=${pk:+$pk:}$p
done
if [ -n "$pk" ]; then args+=(--extra-packages "$pk"); fi

echo "aapt ${args[*]}" > "$out/aapt-command.txt"
aapt "${args[@]}"

cp "$src/AndroidManifest.xml" "$out/AndroidManifest.xml"
cat > "$cfg/test_config.properties" <<EOF2
android_merged_manifest=$out/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=$pkg
EOF2
echo "aapt-link: $(find "$gen" -name R.java | wc -l) R.java files (main R: $main), $(stat -c %s "$out/resources.ap_") bytes resources.ap_"
