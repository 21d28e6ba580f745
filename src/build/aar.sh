#!/bin/sh
# Run by maven-antrun-plugin with the AARs that Maven resolved: unpacks their classes into
# target/classes, links the resources with aapt into target/res.apk (Robolectric reads it) and
# compiles the R classes.
set -e
gen=target/generated-sources/r
rm -rf target/aar $gen
mkdir -p $gen target/aar
res="-S src/main/res"
packages=""
for aar in "$@"; do
  dir=target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d $dir
  [ ! -f $dir/classes.jar ] || unzip -qo $dir/classes.jar -d target/classes -x 'META-INF/*'
  if [ -d $dir/res ]; then
    # aapt 1 does not know the <id> element of newer values files.
    find $dir/res -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res="$res -S $dir/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)"
  fi
done
aapt p -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res -J $gen -F target/res.apk \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${packages#:}
javac -nowarn -d target/classes $(find $gen -name R.java)
