#!/bin/sh
# Build helper: Maven puts no AAR's classes on a class path, and AARs ship no R classes. Unpacks
# each AAR's classes.jar (under $2) into the classes folder ($1), and gives each library that has
# an R.txt its R class with unique, non-zero ids, as an app build would.
set -e
mkdir -p "$1"
out=$(realpath "$1")
b=0
for aar in "$2"/*/*.aar; do
  dir=$(realpath "$(dirname "$aar")")
  (cd "$dir" && jar xf "$dir/$(basename "$aar")" classes.jar R.txt AndroidManifest.xml)
  (cd "$out" && jar xf "$dir/classes.jar")
  if [ -s "$dir/R.txt" ]; then
    b=$((b + 1))
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
    awk -v pkg="$pkg" -v b="$b" 'BEGIN { print "package " pkg "; public final class R {" }
      $1 == "int" { if ($2 != t) { if (t) print "}"; t = $2; print "public static final class " t " {" }
        printf "public static final int %s = 0x%x;\n", $3, 2130706432 + b * 65536 + NR }
      END { if (t) print "}"; print "}" }' "$dir/R.txt" > "$dir/R.java"
  fi
done
javac -d "$out" "$2"/*/R.java
