#!/usr/bin/env bash
# Called by Maven (pom.xml): `main` compiles the app, `test` compiles the tests.
# main: unpacks the AARs on the class path (classes into target/aar-classes, res for aapt),
#       compiles the resources with Debian's aapt into target/resources.ap_ and R.java,
#       then Kotlin (with kotlin-android-extensions) and Java from src/main/java and stubs/.
# test: compiles src/test/java against the app and the test class path.
set -euo pipefail
cd "$(dirname "$0")/.."
mode=$1
target=target
framework=/usr/share/android-framework-res/framework-res.apk
kotlinc_cp=$(ls $target/kotlinc/*.jar | tr '\n' ':')

# Unpacks each AAR once; its classes (and any jars it carries) go into one folder.
unpack_aars() {
    local aar name
    for aar in $(tr ':' '\n' < "$1" | grep '\.aar$'); do
        name=$(basename "$aar" .aar)
        [ -d "$target/aar/$name" ] && continue
        mkdir -p "$target/aar/$name"
        unzip -q -o "$aar" -d "$target/aar/$name"
        # aapt 1 reads ids only in the <item type="id"> form.
        find "$target/aar/$name" -path '*/res/values*' -name '*.xml' \
            -exec sed -i 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' {} +
        for jar in "$target/aar/$name"/classes.jar "$target/aar/$name"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/aar-classes"
        done
    done
    mkdir -p "$target/aar-classes"
}

# The class path without AARs, plus their classes.
jar_classpath() {
    echo "$(tr ':' '\n' < "$1" | grep -v '\.aar$' | paste -sd:):$target/aar-classes"
}

kotlinc() {
    java -Xmx2g -cp "$kotlinc_cp" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler \
        -module-name app -no-stdlib -no-reflect -jvm-target 17 -Xskip-metadata-version-check -nowarn \
        -Xnullability-annotations=@android.annotation:ignore \
        -Xnullability-annotations=@libcore.util:ignore "$@"
}

if [ "$mode" = main ]; then
    unpack_aars $target/classpath-main.txt
    res_args=()
    packages=()
    for dir in $target/aar/*; do
        [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    done
    mkdir -p $target/generated-sources/r $target/classes/com/android/tools
    aapt package -f -m --auto-add-overlay --no-version-vectors \
        -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
        -I $framework -J $target/generated-sources/r -F $target/resources.ap_ \
        --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)"
    # Robolectric reads the app's manifest and compiled resources from here.
    cat > $target/classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.obnenor.app
EOF
    cp=$(jar_classpath $target/classpath-main.txt)
    find $target/classes -name '*.class' -delete
    kotlinc -classpath "$cp" -d $target/classes \
        -Xplugin=$target/kotlinc-plugin/kotlin-android-extensions.jar \
        -P plugin:org.jetbrains.kotlin.android:package=com.obnenor.app \
        -P "plugin:org.jetbrains.kotlin.android:variant=main;$PWD/src/main/res" \
        src/main/java stubs $target/generated-sources/r
    javac -nowarn -d $target/classes -cp "$target/classes:$cp" -encoding UTF-8 \
        $(find src/main/java stubs $target/generated-sources/r -name '*.java')
else
    unpack_aars $target/classpath-test.txt
    # test-parameter-injector (from Robolectric) carries Kotlin module metadata that this
    # compiler cannot read; the tests don't use it, so it stays off their compile class path.
    cp="$target/classes:$(jar_classpath $target/classpath-test.txt | tr ':' '\n' | grep -v test-parameter-injector | paste -sd:)"
    mkdir -p $target/test-classes
    find $target/test-classes -name '*.class' -delete
    kotlinc -classpath "$cp" -Xfriend-paths=$target/classes -d $target/test-classes src/test/java
    java_tests=$(find src/test/java -name '*.java')
    [ -z "$java_tests" ] || javac -nowarn -d $target/test-classes -cp "$target/test-classes:$cp" $java_tests
fi
