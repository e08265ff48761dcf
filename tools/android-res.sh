#!/usr/bin/env bash
# Unpacks the AARs copied by maven-dependency-plugin and links Android resources with aapt (1).
# usage: android-res.sh unpack|link <project.basedir> <project.build.directory>
set -euo pipefail
MODE=$1; BASE=$2; OUT=$3
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

unpack() {
  local scope=$1 f name dir
  mkdir -p "$OUT/aars/$scope"
  for f in "$OUT/aar-files/$scope"/*.aar; do
    [ -e "$f" ] || continue
    name=$(basename "$f" .aar); dir="$OUT/aars/$scope/$name"
    if [ ! -f "$dir/.stamp" ] || [ "$f" -nt "$dir/.stamp" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -q -o "$f" -d "$dir" -x 'lint.jar'
      touch "$dir/.stamp"
    fi
  done
}

link() {
  local gen="$OUT/generated-sources/r" work="$OUT/android"
  rm -rf "$gen" "$work"; mkdir -p "$gen" "$work/res"
  # com.alrirel.premium (the premium dialog's own package) reads the app's resources like a library
  local -a res_args=(-S "$BASE/src/main/res") asset_args=() pkgs=(com.alrirel.premium)
  local d name pkg
  [ -d "$BASE/src/main/assets" ] && asset_args+=(-A "$BASE/src/main/assets")
  for d in "$OUT/aars/main"/*/; do
    d=${d%/}; name=$(basename "$d")
    pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$pkg" ] && pkgs+=("$pkg")
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      cp -r "$d/res" "$work/res/$name"
      res_args+=(-S "$work/res/$name")
    fi
    if [ -d "$d/assets" ]; then asset_args+=(-A "$d/assets"); fi
  done
  # public framework resources known to aapt's -I platform, as type/name lines
  local symbols="$OUT/android-framework-symbols.txt"
  if [ ! -s "$symbols" ] || [ "$FRAMEWORK_RES" -nt "$symbols" ]; then
    "$AAPT" dump resources "$FRAMEWORK_RES" \
      | sed -n 's/^ *spec resource 0x[0-9a-f]* android:\([^:]*\): flags=0x\([0-9a-f]*\).*/\2 \1/p' \
      | while read -r flags sym; do (( 0x$flags & 0x40000000 )) && echo "$sym"; done > "$symbols.tmp" || true
    mv "$symbols.tmp" "$symbols"
  fi
  local api; api=$("$AAPT" dump badging "$FRAMEWORK_RES" 2>/dev/null | sed -n "s/^sdkVersion:'\([0-9]*\)'.*/\1/p")
  if [ "${#res_args[@]}" -gt 2 ]; then
    java -Daliases="$work/styleable-aliases.txt" "$BASE/tools/AarResFilter.java" "$symbols" "${api:-29}" "$work"/res/*
  fi
  local app_pkg; app_pkg=$(grep -o 'package="[^"]*"' "$BASE/src/main/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  local extra; extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx "$app_pkg" | paste -sd: -)
  "$AAPT" package -f -m --auto-add-overlay \
    -M "$BASE/src/main/AndroidManifest.xml" -I "$FRAMEWORK_RES" \
    "${res_args[@]}" "${asset_args[@]}" \
    -J "$gen" -F "$work/resources.ap_" --output-text-symbols "$work"
  # One R for the app (constant ids, so `case R.id.x:` compiles). Every library package gets a
  # small R whose nested classes extend the app's: the JVM resolves a static field through the
  # superclass, so library bytecode reading androidx.appcompat.R$attr.actionBarSize finds it.
  # (aapt --extra-packages would write the whole table again per package: ~3 MB x 90 packages.)
  local app_r="$gen/${app_pkg//.//}/R.java" t types lib_pkg dir
  sed -i -E 's/^( *)public static final class ([a-z_]+) \{/\1public static class \2 {/' "$app_r"
  types=$(sed -n -E 's/^ *public static class ([a-z_]+) \{.*/\1/p' "$app_r")
  for lib_pkg in ${extra//:/ }; do
    dir="$gen/${lib_pkg//.//}"; mkdir -p "$dir"
    {
      echo "package $lib_pkg;"
      echo "public final class R {"
      for t in $types; do echo "  public static final class $t extends $app_pkg.R.$t {}"; done
      echo "}"
    } > "$dir/R.java"
  done
  # R.styleable.X_android_y fields for framework attrs dropped above (e.g. android:lStar) still
  # exist in library bytecode: give them the index of the same-named library attr X_y
  if [ -s "$work/styleable-aliases.txt" ]; then
    local from to
    while read -r from to; do
      find "$gen" -name R.java -exec sed -i -E \
        "s/^( *public static (final )?int) ${to} *= *([0-9]+);/&\n\1 ${from}=\3;/" {} +
    done < "$work/styleable-aliases.txt"
  fi
  # tell Robolectric where the manifest and the compiled resources are
  mkdir -p "$OUT/test-classes/com/android/tools"
  {
    echo "android_merged_manifest=$BASE/src/main/AndroidManifest.xml"
    echo "android_resource_apk=$work/resources.ap_"
    echo "android_custom_package=$app_pkg"
  } > "$OUT/test-classes/com/android/tools/test_config.properties"
}

case "$MODE" in
  unpack) unpack main; unpack test ;;
  link) link ;;
  *) echo "unknown mode $MODE" >&2; exit 2 ;;
esac
