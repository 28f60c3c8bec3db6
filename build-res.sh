#!/usr/bin/env bash
# 资源构建（mvn 在 generate-sources 阶段调用）：
# 解包 AAR 的类到 classpath，aapt2 编译链接资源成 Robolectric 读取的 apk，
# 资源 ID 按手写的 R.java 固定；库的 R 类用链接后的 ID 生成并编译。
set -euo pipefail
cd "$(dirname "$0")"
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/res $T/gen && mkdir -p $T/res $T/gen $T/classes $T/test-classes/com/android/tools

pkgs=()
for aar in $T/aars/*.aar $T/test-aars/*.aar; do
  n=$(basename "$aar" .aar); d=$T/res/$n; out=$T/classes
  case "$aar" in $T/test-aars/*) out=$T/test-classes ;; esac
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qqo "$j" -d $out; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    aapt2 compile --dir "$d/res" -o "$T/res/$n.zip"
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt2 compile --dir src/main/res -o $T/res/app.zip

# R.java 中的 ID → stable ids
awk '/static final class/ {t=$5} /public static int/ {gsub(/;/,""); print "com.melvarex.website:" t "/" $4 " = " $6}' \
  src/main/java/com/melvarex/website/R.java > $T/res/ids.txt

aapt2 link -I $FW --manifest src/main/AndroidManifest.xml -A src/main/assets --auto-add-overlay --warn-manifest-validation \
  --stable-ids $T/res/ids.txt --min-sdk-version 23 --target-sdk-version 34 \
  -R $(ls $T/res/*.zip | grep -v '/app.zip$') -R $T/res/app.zip \
  --java $T/gen --extra-packages "$(IFS=:; echo "${pkgs[*]}")" --non-final-ids -o $T/app.apk

# 应用自己的 R 用手写的那份
rm -rf $T/gen/com/melvarex
javac -nowarn -d $T/classes $(find $T/gen -name R.java)

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.apk
android_custom_package=com.melvarex.website
EOF
