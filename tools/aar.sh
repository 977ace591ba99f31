#!/bin/sh
# Run by exec-maven-plugin in generate-sources (working directory: the module's basedir), after
# maven-dependency-plugin has copied every AAR (main and test scope) to target/aar/.
#  1. unpacks each AAR and unzips its classes.jar (and libs/*.jar) into target/classes, where
#     kotlinc, javac and surefire all see them;
#  2. runs aapt (1) once: R.java for the app and for every package whose R the AAR classes use,
#     and the binary resources apk that Robolectric loads (src/test/resources/com/android/tools/test_config.properties).
# usage: sh tools/aar.sh <build dir> <framework-res.apk>      needs: aapt, unzip, sed, grep
set -eu
T=$1 FW=$2
pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n 1; }
# aapt 1 rejects some things that aapt 2 accepts; rewrite them (in the copies under target/)
fix_res() {
  find "$1" -path '*/values*' -name '*.xml' -exec sed -i \
    -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
  find "$1" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
}
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/assets"
res=""
for f in "$T"/aar/*.aar; do
  d=${f%.aar}
  rm -rf "$d"; unzip -q -o "$f" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$T/classes"; fi
  done
  if [ -d "$d/res" ]; then fix_res "$d/res"; res="$res -S $d/res"; fi
  if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$T/assets/"; fi
done
# packages whose R (e.g. androidx/appcompat/R$styleable) the library classes use
refs=$(grep -rhaoE --include='*.class' '[A-Za-z0-9_/]+/R\$' "$T/classes" | tr / . | sort -u)
pkgs=""
for m in "$T"/aar/*/AndroidManifest.xml; do
  p=$(pkg "$m")
  if printf '%s\n' "$refs" | grep -qF "$p.R\$"; then pkgs="$pkgs:$p"; fi
done
# the app's res and assets, copied; aapt 1 has no res/navigation: the graphs go to res/xml and
# R.navigation.* becomes an alias of R.xml.* (below)
rm -rf "$T/res"; cp -r src/main/res "$T/res"
if [ -d src/main/assets ]; then cp -r src/main/assets/. "$T/assets/"; fi
if [ -d "$T/res/navigation" ]; then
  mkdir -p "$T/res/xml"; mv "$T/res"/navigation/* "$T/res/xml/"; rmdir "$T/res/navigation"
  grep -rl '@navigation/' "$T/res" | xargs -r sed -i 's#@navigation/#@xml/#g'
fi
fix_res "$T/res"
set -x
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I "$FW" \
  -S "$T/res" $res -A "$T/assets" \
  --extra-packages "com.draratia.peaceofmind.sharedlibrary${pkgs}" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
{ set +x; } 2>/dev/null
if [ -d src/main/res/navigation ]; then
  fields=""
  for n in src/main/res/navigation/*.xml; do n=$(basename "$n" .xml); fields="$fields public static final int $n = xml.$n;"; done
  sed -i "\$s/^}/    public static final class navigation {$fields }\n}/" \
    "$T/generated-sources/r/$(pkg src/main/AndroidManifest.xml | tr . /)/R.java"
fi
