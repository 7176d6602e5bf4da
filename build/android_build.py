#!/usr/bin/env python3
"""The Android build steps that Maven has no plugin for, run by pom.xml before app.xml builds.

- merges the classes.jar (and libs/*.jar) of every AAR in target/aars into target/android-libs.jar;
- writes each library's R class from its R.txt (ids numbered by name, so that one id name has one
  value across libraries, as in a merged app);
- links the app's resources with media3-ui's through Debian's aapt into target/resources.ap_,
  which also writes media3-ui's R class (the app keeps its own src/main/java/.../R.java);
- writes BuildConfig.

Usage: android_build.py PROJECT_DIR FRAMEWORK_RES_APK
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

APP_PACKAGE = "com.example.smartdigitalsignage"
LINKED_PACKAGES = {"androidx.media3.ui"}  # their res goes through aapt with the app's


def main(project, framework_res):
    target = os.path.join(project, "target")
    aars = os.path.join(target, "aars")
    gen = os.path.join(target, "generated-sources", "android")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    seen, services = set(), {}
    id_values = {}
    linked_res = []
    with zipfile.ZipFile(os.path.join(target, "android-libs.jar"), "w", zipfile.ZIP_DEFLATED) as out:
        for name in sorted(os.listdir(aars)):
            if not name.endswith(".aar"):
                continue
            with zipfile.ZipFile(os.path.join(aars, name)) as aar:
                entries = aar.namelist()
                for jar in [e for e in entries if e == "classes.jar" or (e.startswith("libs/") and e.endswith(".jar"))]:
                    with zipfile.ZipFile(aar.open(jar)) as classes:
                        for entry in classes.infolist():
                            n = entry.filename
                            if entry.is_dir() or n in seen or re.match(r"META-INF/.*\.(SF|RSA|DSA)$", n):
                                continue
                            if n.startswith("META-INF/services/"):
                                services.setdefault(n, b"")
                                services[n] += classes.read(n) + b"\n"
                                continue
                            seen.add(n)
                            out.writestr(n, classes.read(n))
                package = manifest_package(aar.read("AndroidManifest.xml").decode("utf-8"))
                if package in LINKED_PACKAGES:
                    res = os.path.join(target, "aar-res", package)
                    shutil.rmtree(res, ignore_errors=True)
                    for e in entries:
                        if e.startswith("res/") and not e.endswith("/"):
                            path = os.path.join(res, e[len("res/"):])
                            os.makedirs(os.path.dirname(path), exist_ok=True)
                            with open(path, "wb") as f:
                                f.write(aar.read(e))
                    linked_res.append(res)
                elif "R.txt" in entries:
                    r_txt = aar.read("R.txt").decode("utf-8")
                    if r_txt.strip():
                        write_r_class(gen, package, r_txt, id_values)
        for n, data in services.items():
            out.writestr(n, data)

    apk = os.path.join(target, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
           "-M", os.path.join(project, "src", "main", "AndroidManifest.xml"),
           "-S", os.path.join(project, "src", "main", "res")]
    for res in linked_res:
        cmd += ["-S", res]
    cmd += ["-I", framework_res, "--extra-packages", ":".join(sorted(LINKED_PACKAGES)),
            "-J", gen, "-F", apk]
    subprocess.run(cmd, check=True)
    # The app's own R.java is a source file with pinned ids (res/values/public.xml).
    os.remove(os.path.join(gen, *APP_PACKAGE.split("."), "R.java"))

    write(gen, APP_PACKAGE, "BuildConfig",
          f"public final class BuildConfig {{\n"
          f"    public static final boolean DEBUG = {os.environ.get('SIGNAGE_DEBUG', 'true')};\n"
          f"    public static final String APPLICATION_ID = \"{APP_PACKAGE}\";\n"
          f"    private BuildConfig() {{}}\n}}\n")


def manifest_package(manifest):
    return re.search(r'package="([^"]+)"', manifest).group(1)


def write_r_class(gen, package, r_txt, id_values):
    types = {}
    for line in r_txt.splitlines():
        parts = line.split(" ", 3)
        if len(parts) < 4:
            continue
        kind, rtype, name, value = parts
        if rtype == "id":
            value = id_values.setdefault(name, "0x%08x" % (0x7f7f0000 + len(id_values)))
        if kind == "int[]":
            types.setdefault(rtype, []).append(f"        public static int[] {name} = {value};")
        else:
            types.setdefault(rtype, []).append(f"        public static int {name} = {value};")
    body = "public final class R {\n    private R() {}\n"
    for rtype, fields in types.items():
        body += f"    public static final class {rtype} {{\n        private {rtype}() {{}}\n"
        body += "\n".join(fields) + "\n    }\n"
    write(gen, package, "R", body + "}\n")


def write(gen, package, cls, body):
    path = os.path.join(gen, *package.split("."), cls + ".java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8") as f:
        f.write(f"package {package};\n\n{body}")


if __name__ == "__main__":
    main(sys.argv[1], sys.argv[2])
