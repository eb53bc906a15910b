#!/usr/bin/env bash
# Runs in Maven's generate-sources phase (pom.xml): puts the AARs' classes on the class path,
# copies the sources of src/main/java less build/excluded.txt, and makes R and the resource package
# with aapt from src/main/res and the AARs' resources.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
out=$(mkdir -p "$1" && cd "$1" && pwd)
fw=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/aarx" "$out/generated-sources/r"
libres=(); pkgs=()
for aar in "$out"/aar/*.aar; do
  name=$(basename "$aar" .aar); dir=$out/aarx/$name
  case $name in monitor-*) dest=$out/test-classes ;; *) dest=$out/classes ;; esac
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$dest" || [ $? -eq 11 ]; fi
    # aapt (v1) reads <item type="id"> where the AARs write <id>
    [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
  fi
  if [ "$dest" = "$out/classes" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    libres+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# sources: every file of src/main/java but those listed in build/excluded.txt
rm -rf "$out/src"; mkdir -p "$out/src"
(cd "$top/src/main/java" && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||' | sort) > "$out/all-sources.txt"
grep -v '^#' "$top/build/excluded.txt" | sed '/^$/d' > "$out/excluded.txt" || true
grep -vxF -f "$out/excluded.txt" "$out/all-sources.txt" > "$out/included.txt" || true
(cd "$top/src/main/java" && xargs -a "$out/included.txt" -r cp -p --parents -t "$out/src")

# resources
assets=(); [ -d "$top/src/main/assets" ] && assets=(-A "$top/src/main/assets")
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay ${extra:+--extra-packages "$extra"} \
  -J "$out/generated-sources/r" -M "$top/src/main/AndroidManifest.xml" \
  -S "$top/src/main/res" "${libres[@]}" "${assets[@]}" -I "$fw" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=com.selrovio.chizroid
PROPS

# FileLib's native library (src/main/c), for the JVM that runs the app under Robolectric
jh=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$out/native"
gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" -o "$out/native/libfilelib.so" "$top/src/main/c/filelib.c"
