#!/usr/bin/env bash
# Android resource step of the Maven build (run by maven-antrun-plugin in generate-sources).
# usage: android-resources.sh JAR AAPT FRAMEWORK_RES_APK SRC_MAIN AAR_FILES AAR_DIR GEN_DIR OUT_APK
#  1. unpacks every .aar under AAR_FILES (put there by maven-dependency-plugin:copy-dependencies)
#     into its own folder under AAR_DIR (same relative path, minus ".aar");
#  2. runs aapt (v1) on SRC_MAIN/res (+ SRC_MAIN/assets) plus every AAR's res/ as overlays, writing
#     the resource apk (resources.arsc + binary manifest + compiled res + assets) to OUT_APK and
#     R.java into GEN_DIR: the app package's from aapt, every AAR package's from the AAR's R.txt
#     with the app's final ids (tools/gen-r.awk); an AAR without R.txt gets aapt's full R
#     through --extra-packages.
set -euo pipefail
jar=$1; aapt=$2; fw=$3; main=$4; aar_files=$5; aars=$6; gen=$7; apk=$8

if [ ! -x "$aapt" ]; then
  echo "aapt not found at $aapt: apt-get install -y aapt android-framework-res" >&2; exit 1
fi
if [ ! -f "$fw" ]; then
  echo "framework-res.apk not found at $fw: apt-get install -y android-framework-res" >&2; exit 1
fi

# 1. unpack the AARs (again only when an .aar is newer than its last unpack)
mkdir -p "$aars"
if [ -d "$aar_files" ]; then
  while IFS= read -r f; do
    rel=${f#"$aar_files"/}; d="$aars/${rel%.aar}"
    if [ ! -f "$d/.unpacked" ] || [ "$f" -nt "$d/.unpacked" ]; then
      rm -rf "$d"; mkdir -p "$d"
      if command -v unzip >/dev/null; then unzip -q -o "$f" -d "$d"   # fast
      else (cd "$d" && "$jar" xf "$f"); fi                          # one JVM per AAR: slower
      # aapt v1 rejects a format= on an android: attribute inside <declare-styleable>
      # ('Attribute "android:alpha" has already been defined', constraintlayout 2.x);
      # aapt2 ignores that format, so drop it.
      if [ -d "$d/res" ]; then
        find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
          's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
      fi
      touch "$d/.unpacked"
    fi
  done < <(find "$aar_files" -name '*.aar' | LC_ALL=C sort)
fi

# 2. aapt, unless nothing changed since the last resource apk
inputs=("$main/AndroidManifest.xml" "$aars")
[ -d "$main/res" ] && inputs+=("$main/res")
[ -d "$main/assets" ] && inputs+=("$main/assets")
if [ -f "$apk" ] && [ -d "$gen" ] && [ -z "$(find "${inputs[@]}" -newer "$apk" -print -quit)" ]; then
  echo "aapt: up to date: $apk"; exit 0
fi

manifest_pkg() { sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$1" | head -n 1; }
app_pkg=$(manifest_pkg "$main/AndroidManifest.xml")
args=()
[ -d "$main/res" ] && args+=(-S "$main/res")       # the first -S wins: the app overrides libraries
[ -d "$main/assets" ] && args+=(-A "$main/assets")
extra=()                  # AAR packages without R.txt: aapt writes their (full) R class
declare -A rtxt=()        # AAR package -> its R.txt file(s): R class written from them below
nres=0
while IFS= read -r m; do
  d=$(dirname "$m")
  has_res=no
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then args+=(-S "$d/res"); has_res=yes; nres=$((nres+1)); fi
  pkg=$(manifest_pkg "$m")
  if [ -z "$pkg" ] || [ "$pkg" = "$app_pkg" ]; then continue; fi
  if [ -f "$d/R.txt" ]; then
    # an empty R.txt: the AAR has no R class of its own
    if [ -s "$d/R.txt" ]; then rtxt[$pkg]="${rtxt[$pkg]-} $d/R.txt"; fi
  elif [ "$has_res" = yes ] && [[ " ${extra[*]-} " != *" $pkg "* ]]; then
    extra+=("$pkg")
  fi
done < <(find "$aars" -mindepth 2 -name AndroidManifest.xml | LC_ALL=C sort)
if [ ${#extra[@]} -gt 0 ]; then args+=(--extra-packages "$(IFS=:; echo "${extra[*]}")"); fi

rm -rf "$gen"; mkdir -p "$gen" "$(dirname "$apk")"
symbols="$(dirname "$apk")/symbols"; rm -rf "$symbols"; mkdir -p "$symbols"
"$aapt" package -f -m --auto-add-overlay \
  -M "$main/AndroidManifest.xml" -I "$fw" \
  "${args[@]}" \
  -J "$gen" -F "$apk" --output-text-symbols "$symbols"

# R class of every AAR package that has an R.txt: its own symbols, the app's final ids
# (as the Android Gradle plugin does; an R with every symbol for each of ~30 packages
# would give javac and kotlinc ~1 million lines more to compile)
here=$(cd "$(dirname "$0")" && pwd)
for pkg in "${!rtxt[@]}"; do
  out="$gen/${pkg//.//}/R.java"; mkdir -p "$(dirname "$out")"
  # shellcheck disable=SC2086
  awk -v pkg="$pkg" -f "$here/gen-r.awk" "$symbols/R.txt" ${rtxt[$pkg]} > "$out"
done
echo "aapt: app res + $nres AAR res dirs; R for $app_pkg (full), ${#rtxt[@]} AAR packages (from R.txt), ${#extra[@]} (full, no R.txt) -> $apk"
