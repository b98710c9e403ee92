#!/usr/bin/env bash
# Run by the pom in initialize: opens the AARs that it copied into target/aar (their classes go into
# target/classes), writes each library's R class from its R.txt, and packs the manifest with the
# example's assets into the resources APK that Robolectric reads (test_config.properties).
set -euo pipefail
cd "$(dirname "$0")"
gen=target/generated-sources/r
mkdir -p target/classes "$gen"
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  unzip -q -o "$dir/classes.jar" -d target/classes
  [ -s "$dir/R.txt" ] || continue
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
  mkdir -p "$gen/${pkg//.//}"
  awk -v pkg="$pkg" '
    { if (!($2 in body)) types[n++] = $2
      value = $4; for (i = 5; i <= NF; i++) value = value " " $i
      body[$2] = body[$2] "    public static " $1 " " $3 " = " ($1 == "int[]" ? "new int[] " : "") value ";\n" }
    END { print "package " pkg ";\npublic final class R {"
          for (i = 0; i < n; i++) printf "  public static final class %s {\n%s  }\n", types[i], body[types[i]]
          print "}" }' "$dir/R.txt" > "$gen/${pkg//.//}/R.java"
done
aapt package -f -M src/main/AndroidManifest.xml -A src/test/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F target/snplugin.apk
