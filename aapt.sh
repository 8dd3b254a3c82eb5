# Build step run by pom.xml: unpacks the androidx AARs that Maven copied to target/aar, puts their
# classes on the class path and compiles the app's and their resources with Debian's aapt.
set -e
cd target
mkdir -p classes r
for a in aar/*.aar; do
  d=${a%.aar}
  unzip -qo $a -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d classes
  if [ -d $d/res ]; then
    find $d/res -path '*/values*.xml' -exec \
      sed -i 's/<id name=/<item type="id" name=/g; s/"android:lStar"/"android_lStar" format="float"/g' {} +
    res="$res -S $d/res"
  fi
  pkgs="$pkgs:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)"
done
aapt package -f -m --auto-add-overlay --extra-packages ${pkgs#:} -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $res -J r -F res.apk
javac -nowarn -d classes $(find r -name R.java ! -path 'r/de/*')
