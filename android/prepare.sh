#!/usr/bin/env bash
# Makes build/android/android-libraries.jar (every AAR's classes plus all R classes) and
# build/android/resources.apk (app + AAR resources, read by Robolectric). Run from the repo root.
set -euo pipefail

out=build/android
framework=/usr/share/android-framework-res/framework-res.apk

if [ -f "$out/android-libraries.jar" ] && [ -f "$out/resources.apk" ] &&
   [ -z "$(find android/pom.xml android/prepare.sh src/main/AndroidManifest.xml src/main/res \
             -newer "$out/android-libraries.jar" -print -quit)" ]; then
  echo "prepare.sh: $out is up to date"
  exit 0
fi

rm -rf "$out"
mkdir -p "$out/classes" "$out/r-classes" "$out/gen" "$out/res"
mvn -q -B -Dstyle.color=never -f android/pom.xml dependency:copy-dependencies -DoutputDirectory="$PWD/$out/aars"

res_args=() packages=()
for aar in "$out"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$out/unpacked/$name
  mkdir -p "$dir"
  unzip -Z1 "$aar" | grep -E '^(classes\.jar|libs/.*\.jar|res/.*[^/]|AndroidManifest\.xml)$' > "$dir.list"
  unzip -qq -o "$aar" $(cat "$dir.list") -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qq -o "$jar" -d "$out/classes"; fi
  done
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  if [ -d "$dir/res" ]; then
    mv "$dir/res" "$out/res/$name"
    res_args+=(-S "$out/res/$name")
  fi
done

# Fixes for Debian's aapt (API 29 framework): no android:lStar (API 31), no <id name=.../> tag.
find "$out/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
  -e '/<attr name="android:lStar"\/>/d' \
  -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +

packages_joined=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$out/gen" -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  --auto-add-overlay --extra-packages "$packages_joined" -I "$framework" -F "$out/resources.apk"

# Put android:lStar (0x01010647) back into ColorStateListItem in sorted place, shifting the indices.
find "$out/gen" -name R.java -exec perl -0pi -e '
  if (/int\[\] ColorStateListItem = \{([^}]*)\}/) {
    my @ids = grep { length } map { s/\s+//gr } split /,/, $1;
    my $pos = grep { hex($_) < 0x01010647 } @ids;
    splice @ids, $pos, 0, "0x01010647";
    my $list = join ", ", @ids;
    s/(int\[\] ColorStateListItem = \{)[^}]*\}/$1 $list }/;
    s/(int ColorStateListItem_\w+\s*=\s*)(\d+)/$1 . ($2 >= $pos ? $2 + 1 : $2)/ge;
    s/(public static (?:final )?int ColorStateListItem_\w+\s*=\s*\d+;)/$1\n        public static final int ColorStateListItem_android_lStar = $pos;/;
  }' {} +

rm -f "$out"/classes/META-INF/{MANIFEST.MF,*.SF,*.RSA,*.DSA}
find "$out/gen" -name R.java > "$out/r-sources.txt"
javac -nowarn --release 11 -d "$out/r-classes" @"$out/r-sources.txt"
jar cf "$out/android-libraries.jar" -C "$out/classes" . -C "$out/r-classes" .
echo "prepare.sh: wrote $out/android-libraries.jar and $out/resources.apk (${#packages[@]} AARs)"
