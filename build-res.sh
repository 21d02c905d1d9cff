#!/usr/bin/env bash
# Android resource step of the Maven build (exec-maven-plugin, phase generate-sources).
# Needs Debian's aapt (apt-get install aapt) and unzip.
#  1. unzips the AARs that maven-dependency-plugin copied to target/aar/{compile,test};
#     their classes.jar (+ libs/*.jar) go to target/classes (test AARs: target/test-classes)
#  2. patches AAR res/ where aapt2-era syntax trips aapt 1
#  3. links app res + all AAR res into target/app.ap_, writes the app's R (and R for
#     APP_EXTRA_PACKAGES) and, for every AAR with a non-empty R.txt, a trimmed R class
#     holding just that AAR's symbols with their final values
set -euo pipefail
cd "$(dirname "$0")"
APP_EXTRA_PACKAGES="app.permission:lib.common.filepicker"   # app Java packages that use a plain R (colon-separated)
T=target; GEN=$T/generated-sources/r
FRAMEWORK=$T/android-all.jar          # android-all 12 (API 31) copied by maven-dependency-plugin
rm -rf $GEN $T/rtxt; mkdir -p $T/classes $T/test-classes $GEN $T/rtxt

res=()
for a in $T/aar/compile/*.aar; do
  d=${a%.aar}/; unzip -qo "$a" -d "$d"
  for j in "$d"classes.jar "$d"libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -n1)
  [ -s "$d"R.txt ] && cat "$d"R.txt >> "$T/rtxt/$pkg"
  [ -n "$(ls -A "$d"res 2>/dev/null)" ] || continue
  find "$d"res -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name=("[^"]*")[[:space:]]*/>#<item type="id" name=\1/>#g' \
    -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' \
    -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
  find "$d"res -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
  res+=(-S "$d"res)
done
for a in $T/aar/test/*.aar; do
  unzip -qo "$a" classes.jar -d "${a%.aar}" && unzip -qo "${a%.aar}"/classes.jar -d $T/test-classes
done

assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I $FRAMEWORK -F $T/app.ap_ -J $GEN ${APP_EXTRA_PACKAGES:+--extra-packages "$APP_EXTRA_PACKAGES"} --output-text-symbols $T

for f in $T/rtxt/*; do
  pkg=${f##*/}; mkdir -p "$GEN/${pkg//.//}"
  sort -u "$f" | awk -v pkg="$pkg" '
    NR == FNR { k = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[k] = v; typ[k] = $1; next }
    { k = $2 " " $3
      if (!(k in val)) next   # symbol of an older dependency version, absent from the final table
      if (!($2 in body)) cls[n++] = $2
      body[$2] = body[$2] "    public static final " typ[k] " " $3 " = " val[k] ";\n" }
    END { print "package " pkg ";\n\npublic final class R {"
          for (i = 0; i < n; i++) printf "  public static final class %s {\n%s  }\n", cls[i], body[cls[i]]
          print "}" }' $T/R.txt - > "$GEN/${pkg//.//}/R.java"
done
