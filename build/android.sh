#!/usr/bin/env bash
# The Android part of the Maven build, run in generate-sources from the project's root:
#  1. the sources less the files that pom.xml's build.leftOut names go to target/main-src;
#  2. each AAR (copied to target/aar) is unpacked and gives its classes to target/classes;
#  3. Debian's aapt compiles the app's, Capacitor's and the libraries' resources into one table
#     (target/app.ap_) and makes R for com.pellaro and each library package;
#  4. Robolectric is pointed at that table, the manifest and the assets.
# Usage: build/android.sh CAPACITOR_MAIN_DIR "LEFT OUT FILES"
set -euo pipefail
cap=$1; left_out=${2:-}
t=target
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf $t/main-src && mkdir -p $t/main-src && cp -r src/main/java/. $t/main-src/
for f in $left_out; do rm -f "$t/main-src/$f"; done

mkdir -p $t/classes $t/aar
for aar in $t/aar/*.aar; do
  d=${aar%.aar}/
  [ -f "$d.unpacked" ] && continue
  unzip -qo "$aar" -d "$d"
  for jar in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
  done
  # Qualifiers from API 31 on are unknown to the API-29 framework that aapt links against.
  rm -rf "$d"res/*-v3[1-9]* "$d"res/*-v[4-9][0-9]*
  # Debian's aapt knows no <macro>: put each macro's value in place of its @macro/ uses.
  if [ -d "$d"res ] && grep -rlq '<macro ' "$d"res 2>/dev/null; then
    macros=$(cat "$d"res/values/*.xml | perl -0777 -ne 'while(/<macro name="([^"]+)">([^<]*)<\/macro>/g){print "$1\t$2\n"}')
    printf '%s\n' "$macros" > "$d.macros"; export MACROS="$d.macros"
    find "$d"res -name '*.xml' -print0 | xargs -0 perl -i -pe '
      BEGIN { open(M, "<", $ENV{MACROS}); while(<M>){chomp; my($k,$v)=split /\t/; $m{$k}=$v if $k} }
      s/\@macro\/([A-Za-z0-9_.]+)/exists $m{$1} ? $m{$1} : "\@macro\/$1"/ge; s/\s*<macro name="[^"]+">[^<]*<\/macro>//g' 
  fi
  # AAPT2's <id name=""/> is <item type="id"/> for aapt; a styleable names an attr once, a framework attr without format
  # and only one that the API-29 framework has (not lStar); a dimen is no fraction.
  [ -d "$d"res ] && find "$d"res -path '*values*' -name '*.xml' -print0 | xargs -0 -r perl -0777 -i -pe '
    s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g; s/<attr format="[^"]*" name="(android:[^"]+)"/<attr name="$1"/g;
    s/\s*<attr name="android:lStar"\s*\/>//g; s/\s*<item name="android:lStar">[^<]*<\/item>//g;
    s/<dimen name="([^"]+)">([0-9.]+%)<\/dimen>/<item name="$1" type="dimen" format="fraction">$2<\/item>/g;
    s{(<declare-styleable.*?</declare-styleable>)}{my $b=$1; my %s; $b=~s/(\s*<attr name="([^"]+)"\s*\/>)/$s{$2}++ ? "" : $1/ge; $b}gse'
  touch "$d.unpacked"
done 2>&1 | sed 's/^/android.sh: /' >&2

# aapt wants an id defined before a layout names it with @id/ (AAPT2 does not).
mkdir -p $t/ids/values
{ echo '<resources>'
  for aar in $t/aar/*.aar; do cat ${aar%.aar}/res/layout*/*.xml 2>/dev/null || true; done | grep -o '"@id/[A-Za-z0-9_]*"' | sort -u | sed 's|"@id/\(.*\)"|<item type="id" name="\1"/>|'
  echo '</resources>'; } > $t/ids/values/ids.xml
# The app's res, with public.xml's type ids 0x01 and attr's swapped: aapt wants attr first.
attr=$(grep -o 'type="attr" name="[^"]*" id="0x7f[0-9a-f][0-9a-f]' src/main/res/values/public.xml | head -1 | tail -c 3)
rm -rf $t/res && cp -r src/main/res $t/res
sed -i "s/id=\"0x7f01/id=\"0xSWAP/; s/id=\"0x7f$attr/id=\"0x7f01/; s/id=\"0xSWAP/id=\"0x7f$attr/" $t/res/values/public.xml
res_args=(-S $t/res -S "$cap/res" -S $t/ids)
packages=()
for aar in $t/aar/*.aar; do
  d=${aar%.aar}/
  [ -d "${d}res" ] && [ -n "$(ls -A "${d}res")" ] && res_args+=(-S "${d}res")
  p=$(grep -o 'package="[^"]*"' "${d}AndroidManifest.xml" 2>/dev/null | head -1 | cut -d'"' -f2 || true)
  [ -n "$p" ] && [ -d "${d}res" ] && [ "$p" != androidx.viewpager ] && packages+=("$p")
done
packages+=(com.getcapacitor.android)
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

rm -rf $t/assets && mkdir -p $t/assets && cp -r "$cap/assets/." $t/assets/
# Libraries' assets are merged as Gradle merges them (pdfbox-android reads its fonts from there).
for aar in $t/aar/*.aar; do d=${aar%.aar}/; if [ -d "${d}assets" ]; then cp -r "${d}assets/." $t/assets/; fi; done
[ -d src/main/assets ] && cp -r src/main/assets/. $t/assets/
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -A $t/assets -I $framework \
  -J $t/generated-sources/r --extra-packages "$extra" -F $t/app.ap_
python3 build/swap-types.py $t/app.ap_ 01 $attr $t/generated-sources/r
# androidx.core's ColorStateList inflater reads android:lStar (API 31), which was dropped above for aapt:
# put it back into each R's ColorStateListItem, by the id the API-35 runtime gives it.
grep -rl 'int\[\] ColorStateListItem = ' $t/generated-sources/r | xargs -r perl -0777 -i -pe '
  s/(int\[\] ColorStateListItem = \{\s*0x010101a5, 0x0101031f),/$1, 0x01010647,/; s/(ColorStateListItem_alpha = )2;/${1}3;/;
  s/(ColorStateListItem_lStar = )3;/${1}4;\n        public static final int ColorStateListItem_android_lStar = 2;/'
# These two are the first commit's own R classes, pinned by res/values/public.xml.
rm -f $t/generated-sources/r/com/zalmerex/R.java $t/generated-sources/r/androidx/viewpager/R.java

mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_custom_package=com.pellaro
PROPS
