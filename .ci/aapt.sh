#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars (classes into target/classes or
# target/test-classes) and runs Debian's aapt: R for the app and every library package, and the
# resource apk (with the assets) that Robolectric loads.
set -euo pipefail
framework=$1
cd "$(dirname "$0")/.."
t=$(realpath -m "${2:-target}")
mkdir -p $t/classes $t/test-classes $t/generated-sources/r
res=()
pkgs=()
for scope in main test; do
	out=$t/classes; [ $scope = test ] && out=$t/test-classes
	for aar in $t/aars/$scope/*.aar; do
		[ -e "$aar" ] || continue
		name=$(basename "$aar" .aar)
		# test AARs hold the main ones too: only those that main lacks go to test-classes
		[ $scope = test ] && [ -e "$t/aars/main/$name.aar" ] && continue
		dir=$t/aar/$name
		if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
			rm -rf "$dir"; mkdir -p "$dir"
			(cd "$dir" && jar xf "$aar")
			for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
				[ -e "$j" ] && (cd $out && jar xf "$j")
			done
			rm -rf $out/META-INF
		fi
		if [ $scope = main ]; then
			if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
				res+=(-S "$dir/res")
				pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
			fi
		fi
	done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	-A src/main/assets -I "$framework" -J $t/generated-sources/r -F $t/resources.ap_ \
	${extra:+--extra-packages "$extra"}
