#!/bin/bash
# The test command: see README.
set -e
cd "$(dirname "$0")"
T=target
[ -f $T/ivy.jar ] || mvn -q dependency:copy -Dartifact=org.apache.ivy:ivy:2.5.3 -DoutputDirectory=$T -Dmdep.stripVersion
java -jar $T/ivy.jar -ivy ivy.xml -retrieve "$T/lib/[organisation].[artifact]-[revision].[ext]" -sync >/dev/null
rm -rf $T/aar
mkdir -p $T/classes $T/gen $T/aar
res=() pkgs=()
for f in $T/lib/*; do
  if [ "${f%.aar}" = "$f" ]; then unzip -qo "$f" -d $T/classes; continue; fi
  d=$T/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d $T/classes; done
  [ -d "$d/res" ] || continue
  # Debian's aapt (Android 10) knows neither <id> in values nor android:lStar (API 31)
  find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f -m -J $T/gen -F $T/res.apk -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --auto-add-overlay \
  --custom-package resources --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac -nowarn -d $T/classes $(find $T/gen -name '*.java')

python3 stubs/api_server.py 8080 &
trap "kill $!" EXIT
mvn -B test "$@"
