#!/usr/bin/env python3
"""Build step run by Maven (exec-maven-plugin, generate-sources).

Maven puts no AAR on a class path, so this step:
1. unpacks every AAR that Maven copied to target/aars (main and test-only),
2. puts each AAR's classes.jar and libs/*.jar into target/classes (main) or target/test-classes
   (test-only), which kotlinc, javac and surefire already read,
3. copies Debian's DejaVu fonts under the names the app's code calls (R.font.*),
4. compiles the app's and the libraries' resources with Debian's aapt into R.java (the app's
   namespace and each library's package) and a resource APK,
5. merges the libraries' <application> entries into the app manifest and writes
   com/android/tools/test_config.properties, which Robolectric reads.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

target = os.path.abspath(sys.argv[1])
framework_res = sys.argv[2]
base = os.path.dirname(target)
APP_PACKAGE = "net.zendalor.iptv.dev"
FONTS = {
    "clash_grotesk_medium": "DejaVuSans.ttf",
    "clash_grotesk_semibold": "DejaVuSans-Bold.ttf",
    "clash_grotesk_bold": "DejaVuSans-Bold.ttf",
    "cabinet_grotesk_regular": "DejaVuSans.ttf",
    "cabinet_grotesk_medium": "DejaVuSans.ttf",
    "cabinet_grotesk_bold": "DejaVuSans-Bold.ttf",
    "rock_salt_regular": "DejaVuSerif.ttf",
}
FONT_DIR = "/usr/share/fonts/truetype/dejavu"


def aars(folder):
    path = os.path.join(target, "aars", folder)
    return sorted(f for f in os.listdir(path) if f.endswith(".aar")) if os.path.isdir(path) else []


def unpack_classes(aar_dir, dest):
    jars = [os.path.join(aar_dir, "classes.jar")]
    libs = os.path.join(aar_dir, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
    for jar in jars:
        if not os.path.exists(jar):
            continue
        with zipfile.ZipFile(jar) as z:
            for name in z.namelist():
                if name.endswith("/") or name in ("META-INF/MANIFEST.MF",) or re.match(r"META-INF/.*\.(SF|RSA|DSA)$", name):
                    continue
                out = os.path.join(dest, name)
                os.makedirs(os.path.dirname(out), exist_ok=True)
                with z.open(name) as src, open(out, "wb") as dst:
                    shutil.copyfileobj(src, dst)


def fix_res(res_dir):
    """Debian's aapt (API 29) rejects <id name=".."/> and android: attributes newer than API 29."""
    for root, _, files in os.walk(res_dir):
        for f in files:
            if not f.endswith(".xml"):
                continue
            p = os.path.join(root, f)
            text = open(p, encoding="utf-8").read()
            new = re.sub(r"<id\s+name=", '<item type="id" name=', text)
            new = re.sub(r'<attr name="android:lStar"\s*/>', '<attr name="android_lStar" format="float"/>', new)
            new = re.sub(r'\s+android:lStar="[^"]*"', "", new)
            if new != text:
                open(p, "w", encoding="utf-8").write(new)


def application_children(manifest_text):
    m = re.search(r"<application\b[^>]*?(/?)>", manifest_text, re.S)
    if not m or m.group(1) == "/":
        return ""
    end = manifest_text.find("</application>", m.end())
    return manifest_text[m.end():end]


def main():
    unpacked = os.path.join(target, "aar")
    main_names = set(aars("main"))
    res_dirs, packages, children = [], [], []
    for name in aars("all"):
        stem = name[:-4]
        out = os.path.join(unpacked, stem)
        if not os.path.isdir(out):
            with zipfile.ZipFile(os.path.join(target, "aars", "all", name)) as z:
                z.extractall(out)
            if os.path.isdir(os.path.join(out, "res")):
                fix_res(os.path.join(out, "res"))
            unpack_classes(out, os.path.join(target, "classes" if name in main_names else "test-classes"))
        manifest = open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()
        pkg = re.search(r'package="([^"]+)"', manifest).group(1)
        packages.append(pkg)
        children.append(application_children(manifest))
        res = os.path.join(out, "res")
        if os.path.isdir(res) and os.listdir(res):
            res_dirs.append(res)

    fonts = os.path.join(target, "generated-res", "font")
    os.makedirs(fonts, exist_ok=True)
    for font, source in FONTS.items():
        shutil.copyfile(os.path.join(FONT_DIR, source), os.path.join(fonts, font + ".ttf"))

    app_manifest = open(os.path.join(base, "src", "main", "AndroidManifest.xml"), encoding="utf-8").read()
    app_id = re.search(r'package="([^"]+)"', app_manifest).group(1)
    merged = "".join(children).replace("${applicationId}", app_id)
    merged = re.sub(r'\s+tools:[A-Za-z]+="[^"]*"', "", merged)
    merged_manifest = app_manifest.replace("</application>", merged + "\n    </application>")
    manifest_path = os.path.join(target, "merged", "AndroidManifest.xml")
    os.makedirs(os.path.dirname(manifest_path), exist_ok=True)
    open(manifest_path, "w", encoding="utf-8").write(merged_manifest)

    r_dir = os.path.join(target, "generated-sources", "r")
    os.makedirs(r_dir, exist_ok=True)
    apk = os.path.join(target, "resources.ap_")
    extra = sorted(set(p for p in packages if p != APP_PACKAGE))
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", manifest_path, "-I", framework_res, "-J", r_dir, "-F", apk,
           "--custom-package", APP_PACKAGE, "--extra-packages", ":".join(extra),
           "-S", os.path.join(base, "src", "main", "res"), "-S", os.path.join(target, "generated-res")]
    for res in res_dirs:
        cmd += ["-S", res]
    subprocess.run(cmd, check=True)

    config = os.path.join(target, "test-classes", "com", "android", "tools", "test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, "w", encoding="utf-8") as f:
        f.write(f"android_merged_manifest={manifest_path}\n")
        f.write(f"android_resource_apk={apk}\n")
        f.write(f"android_custom_package={APP_PACKAGE}\n")


if __name__ == "__main__":
    main()
