#!/usr/bin/env python3
"""Android part of the Maven build, run at generate-sources (see pom.xml).

Maven resolves the AARs but puts none of their classes on a class path. This script:
- takes each AAR's classes.jar (and libs/*.jar) into target/classes (test AARs: target/test-classes);
  stickyheadersrecyclerview, built on the support library, is moved onto AndroidX on the way;
- copies each AAR's res/ with the four changes Debian's aapt (v1) needs, and packages them with
  the app's resources against framework-res.apk: the resource package and every R class;
- writes com/android/tools/test_config.properties for Robolectric's binary resources mode.
Usage: android.py BASEDIR AAR_LIST_FILE
"""
import os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
RELOCATE = [(b"android/support/v7/widget/", b"androidx/recyclerview/widget/"),
            (b"android/support/v4/util/", b"androidx/collection/")]


def relocate(data):
    """Rewrites the CONSTANT_Utf8 entries of a class file by RELOCATE."""
    out, i = bytearray(data[:10]), 10
    count = int.from_bytes(data[8:10], "big")
    n = 1
    while n < count:
        tag = data[i]
        if tag == 1:
            size = int.from_bytes(data[i + 1:i + 3], "big")
            s = data[i + 3:i + 3 + size]
            for a, b in RELOCATE:
                s = s.replace(a, b)
            out += bytes([1]) + len(s).to_bytes(2, "big") + s
            i += 3 + size
        else:
            size = {3: 5, 4: 5, 5: 9, 6: 9, 7: 3, 8: 3, 9: 5, 10: 5, 11: 5, 12: 5, 15: 4, 16: 3,
                    17: 5, 18: 5, 19: 3, 20: 3}[tag]
            out += data[i:i + size]
            i += size
            if tag in (5, 6):
                n += 1
        n += 1
    return bytes(out + data[i:])


def extract_jar(jar_bytes, dest, move):
    import io
    with zipfile.ZipFile(io.BytesIO(jar_bytes)) as jar:
        for name in jar.namelist():
            # The .kotlin_module files let Kotlin find the top-level functions (enableEdgeToEdge,
            # addCallback, isVisible, ...) of the AARs' Kotlin file classes.
            if name.endswith("/") or not name.endswith((".class", ".kotlin_module")):
                continue
            data = jar.read(name)
            if move and name.endswith(".class"):
                data = relocate(data)
            path = os.path.join(dest, name)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as f:
                f.write(data)


def fix_values(text):
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'(<attr\s+name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
    text = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:[^"]+")', r"<attr \1", text)
    text = text.replace('<attr name="android:lStar"/>', '<attr format="float" name="lStarCompat"/>')

    def dedupe(m):
        seen, lines = set(), []
        for line in m.group(0).split("\n"):
            a = re.match(r'\s*<attr\s+name="([^"]+)"\s*/>\s*$', line)
            if a and a.group(1) in seen:
                continue
            if a:
                seen.add(a.group(1))
            lines.append(line)
        return "\n".join(lines)
    return re.sub(r"<declare-styleable.*?</declare-styleable>", dedupe, text, flags=re.S)


def main():
    base, aar_list = sys.argv[1], sys.argv[2]
    target = os.path.join(base, "target")
    classes, test_classes = os.path.join(target, "classes"), os.path.join(target, "test-classes")
    res_root, gen = os.path.join(target, "aar-res"), os.path.join(target, "generated-sources", "r")
    gen_libs = gen + "-libs"
    for d in (res_root, gen, gen_libs):
        shutil.rmtree(d, ignore_errors=True)
    os.makedirs(gen)
    aars = [p for p in open(os.path.join(base, aar_list)).read().strip().split(os.pathsep) if p]
    res_dirs, packages = [], []
    for aar in sorted(aars):
        name = os.path.basename(aar)[:-4]
        is_test = "/androidx/test/" in aar.replace(os.sep, "/")
        with zipfile.ZipFile(aar) as z:
            for entry in z.namelist():
                if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                    extract_jar(z.read(entry), test_classes if is_test else classes,
                                "stickyheadersrecyclerview" in aar)
            manifest = z.read("AndroidManifest.xml").decode("utf-8")
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            res = [e for e in z.namelist() if e.startswith("res/") and not e.endswith("/")]
            if is_test or not res:
                continue
            packages.append(package)
            out = os.path.join(res_root, name)
            for entry in res:
                path = os.path.join(out, entry)
                os.makedirs(os.path.dirname(path), exist_ok=True)
                data = z.read(entry)
                if re.match(r"res/values[^/]*/[^/]+\.xml$", entry):
                    data = fix_values(data.decode("utf-8")).encode("utf-8")
                with open(path, "wb") as f:
                    f.write(data)
            res_dirs.append(os.path.join(out, "res"))
    main_dir = os.path.join(base, "src", "main")
    apk = os.path.join(target, "oneclick.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
           "-M", os.path.join(main_dir, "AndroidManifest.xml"), "-S", os.path.join(main_dir, "res")]
    for d in res_dirs:
        cmd += ["-S", d]
    if os.path.isdir(os.path.join(main_dir, "assets")):
        cmd += ["-A", os.path.join(main_dir, "assets")]
    cmd += ["-I", FRAMEWORK, "-J", gen, "--extra-packages", ":".join(sorted(set(packages))), "-F", apk]
    subprocess.run(cmd, check=True)
    # core reads this field on SDK 31+; aapt v1 only knows the renamed attribute.
    for root, _, files in os.walk(gen):
        for f in files:
            path = os.path.join(root, f)
            text = open(path, encoding="utf-8").read()
            text = re.sub(r"(\n\s*public static (?:final )?int ColorStateListItem_lStarCompat\s*=\s*(\w+);)",
                          r"\1\n        public static final int ColorStateListItem_android_lStar=\2;", text)
            open(path, "w", encoding="utf-8").write(text)
    # The library R classes go apart: javac alone compiles them (their packages, given to Kotlin as
    # Java sources, hide the libraries' nested classes from it).
    for package in set(packages):
        path = os.path.join(package.replace(".", os.sep), "R.java")
        os.makedirs(os.path.dirname(os.path.join(gen_libs, path)), exist_ok=True)
        shutil.move(os.path.join(gen, path), os.path.join(gen_libs, path))
    config = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\n" % apk)
        f.write("android_merged_manifest=%s\n" % os.path.join(main_dir, "AndroidManifest.xml"))
        f.write("android_merged_assets=%s\n" % os.path.join(main_dir, "assets"))
        f.write("android_custom_package=earth.oneclick\n")


if __name__ == "__main__":
    main()
