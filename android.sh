#!/usr/bin/env bash
# Run by pom.xml (generate-sources): unpacks the AARs that Maven leaves off the class path,
# makes R with Debian's aapt, gives kotlinc an android-all without Kotlin module metadata,
# and writes the test config that Robolectric reads.
set -euo pipefail
cd "$1"
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aar" "$T/generated-sources/r"
tr ':' '\n' < "$T/main.classpath" > "$T/main.list"
tr ':' '\n' < "$T/test.classpath" > "$T/test.list"

res=() packages=() kotlin=("$T/classes")
unpack() { # AAR, class folder; sets $dir
  local v a g
  v=$(basename "$(dirname "$1")"); a=$(basename "$(dirname "$(dirname "$1")")")
  g=$(basename "$(dirname "$(dirname "$(dirname "$1")")")")
  dir=$T/aar/$g.$a-$v
  if [ ! -d "$dir" ]; then mkdir -p "$dir" && unzip -qo "$1" -d "$dir"; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*' 2>/dev/null
  done
  return 0
}
while read -r path; do
  case "$path" in
    *.aar)
      unpack "$path" "$T/classes"
      [ -d "$dir/res" ] && res+=(-S "$dir/res")
      if [ -s "$dir/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
      fi ;;
    */android-all-*.jar)
      [ -f "$T/android-all-kotlin.jar" ] || { cp "$path" "$T/android-all-kotlin.jar"; zip -qd "$T/android-all-kotlin.jar" 'META-INF/*.kotlin_module' || true; }
      kotlin+=("$T/android-all-kotlin.jar") ;;
    ?*) kotlin+=("$path") ;;
  esac
done < "$T/main.list"
grep '\.aar$' "$T/test.list" | grep -vxFf "$T/main.list" | while read -r path; do
  unpack "$path" "$T/test-classes"
done
(IFS=:; echo -n "${kotlin[*]}") > "$T/kotlin.classpath"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res "${res[@]}" --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.quamevan.timetable
PROPS
