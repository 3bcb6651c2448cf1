#!/bin/sh
# What the Android Gradle plugin would do: AndroidX classes into target/classes, R classes by aapt.
set -e
t=target c=target/classes x=target/aar-x r=target/generated-sources/r
rm -rf $x $r && mkdir -p $c $x $r
S= P=
for f in $t/aars/*; do
  case $f in *.jar) unzip -qo $f -d $c; continue;; esac
  d=$x/$(basename $f .aar)
  unzip -qo $f -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d $c; done
  if [ -d $d/res ]; then
    find $d/res -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/"android:lStar"/d' {} +
    S="$S -S $d/res"
  fi
  [ ! -s $d/R.txt ] || P=$P:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2)
done
aapt package -f -m --auto-add-overlay --non-constant-id -I /usr/share/android-framework-res/framework-res.apk \
  -M src/test/AndroidManifest.xml -S src/main/res $S --extra-packages ${P#:} -J $r -F $t/resources.ap_
javac -nowarn -encoding UTF-8 -d $c $(find $r -name '*.java')
