#!/usr/bin/env bash
# Run by Maven in generate-sources (exec-maven-plugin), after maven-dependency-plugin has copied
# the aars to target/aars/{main,test}: puts their classes on the classpath, makes R and the
# resource apk with aapt, and writes what Robolectric and the test server read.
set -e
cd "$(dirname "$0")/.."
t=$PWD/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/android/aar"

# Unzip an aar once; its classes.jar and libs/*.jar go into the given classes folder.
unpack() {
	local d=$t/android/aar/$(basename "$1" .aar)
	[ -d "$d" ] && return 0
	unzip -qo "$1" -d "$d"
	for j in "$d"/classes.jar "$d"/libs/*.jar; do
		if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
	done
}

res=(-S src/main/res)
pkgs=()
for a in "$t"/aars/main/*.aar; do
	unpack "$a" "$t/classes"
	d=$t/android/aar/$(basename "$a" .aar)
	if [ -d "$d/res" ]; then
		res+=(-S "$d/res")
		pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
	fi
done
for a in "$t"/aars/test/*.aar; do
	[ -f "$t/aars/main/$(basename "$a")" ] || unpack "$a" "$t/test-classes"
done

aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
	-J "$t/generated-sources/r" -F "$t/android/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/android/resources.ap_
android_custom_package=com.draritia.PPPThurstonCountyMedicOne
END

# The vendor server's key store, also the tests' trust store; the hosts file sends its names here.
if [ ! -f "$t/vendor.p12" ]; then
	keytool -genkeypair -alias vendor -keyalg RSA -keysize 2048 -validity 3650 -dname CN=www.vendor.example \
		-ext SAN=dns:www.vendor.example,dns:api.vendor.example,dns:portal.vendor.example,dns:localhost,ip:127.0.0.1 \
		-storetype PKCS12 -keystore "$t/vendor.p12" -storepass changeit -keypass changeit
fi
echo "127.0.0.1 www.vendor.example api.vendor.example portal.vendor.example localhost" > "$t/hosts"
