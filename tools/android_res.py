#!/usr/bin/env python3
"""Android resource step of the Maven build (pom.xml runs it in generate-sources).

Debian's aapt (Android 10) compiles the app's resources and those of the AARs into target/resources.ap_,
the package that Robolectric loads. Before that, the AARs are unpacked (their classes go to target/classes)
and their res folders are cleaned of what this aapt can't read. The app's ids are pinned to the numbers of
the hand-kept R.java by a generated values/public.xml, and checked against aapt's R.txt afterwards.
The AARs' R classes are written from aapt's final ids.
Usage: android_res.py <target dir> <framework-res.apk>
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

target, framework = os.path.abspath(sys.argv[1]), sys.argv[2]
root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
app_pkg = "com.example.manajemensekolah"
manifest = os.path.join(root, "src/main/AndroidManifest.xml")
app_res = os.path.join(root, "src/main/res")
r_java = os.path.join(root, "src/main/java/com/example/manajemensekolah/R.java")

aar_dir = os.path.join(target, "aar")
res_dir = os.path.join(target, "res")
classes = os.path.join(target, "classes")
aars = [p for p in open(os.path.join(target, "aars.txt")).read().strip().split(os.pathsep) if p]


def unpack(aar):
    out = os.path.join(aar_dir, os.path.basename(aar)[:-4])
    if not os.path.isdir(out):
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
    libs = os.path.join(out, "libs")
    jars = [os.path.join(out, "classes.jar")] + ([os.path.join(libs, j) for j in os.listdir(libs)] if os.path.isdir(libs) else [])
    for jar in jars:
        if os.path.isfile(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes, [n for n in z.namelist() if not n.startswith("META-INF") or n.endswith(".kotlin_module")])
    return out


def too_new(folder):
    m = re.search(r"-v(\d+)$", folder)
    return m is not None and int(m.group(1)) > 29


def clean_res(src, dst, macros):
    """Copies a res folder, rewriting what Android 10's aapt does not accept."""
    for folder in sorted(os.listdir(src)):
        if too_new(folder):
            continue
        os.makedirs(os.path.join(dst, folder), exist_ok=True)
        for name in os.listdir(os.path.join(src, folder)):
            path = os.path.join(src, folder, name)
            if not name.endswith(".xml"):
                shutil.copy(path, os.path.join(dst, folder, name))
                continue
            text = open(path, encoding="utf-8").read()
            text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)
            text = re.sub(r'\s+android:lStar="[^"]*"', "", text)
            text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
            text = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', text)
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)
            text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
            text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
            open(os.path.join(dst, folder, name), "w", encoding="utf-8").write(text)


def read_r_java():
    entries, kind = [], None
    for line in open(r_java, encoding="utf-8"):
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            kind = m.group(1)
        m = re.match(r"\s*public static int (\w+) = (\d+);", line)
        if m:
            entries.append((kind, m.group(1), int(m.group(2))))
    return entries


def app_resources():
    """(type, R name) -> resource name, of every resource that src/main/res defines."""
    found = {}
    for folder in os.listdir(app_res):
        kind = folder.split("-")[0]
        for name in os.listdir(os.path.join(app_res, folder)):
            if kind != "values":
                found[(kind, name.split(".")[0])] = name.split(".")[0]
                continue
            text = open(os.path.join(app_res, folder, name), encoding="utf-8").read()
            for k, n in re.findall(r'<(color|string|style|dimen)\s+name="([^"]+)"', text):
                found[(k, n.replace(".", "_"))] = n
    return found


def write_app_res(entries, ids):
    dst = os.path.join(res_dir, "app")
    shutil.copytree(app_res, dst)
    defined = app_resources()
    lines = ['<?xml version="1.0" encoding="utf-8"?>', "<resources>"]
    for kind, name, value in entries:
        if kind == "id" or (kind, name) in defined:
            lines.append(f'    <public type="{kind}" name="{defined.get((kind, name), name)}" id="0x{value:08x}"/>')
    for name in sorted(ids | {n for k, n, _ in entries if k == "id"}):
        lines.append(f'    <item type="id" name="{name}"/>')
    lines.append("</resources>")
    open(os.path.join(dst, "values", "public.xml"), "w").write("\n".join(lines) + "\n")
    return defined


def read_symbols(path):
    final, styleables, current = {}, [], None
    for line in open(path, encoding="utf-8"):
        parts = line.split()
        if len(parts) < 4:
            continue
        if parts[0] == "int[]":
            current = [parts[2], [int(v.strip(","), 16) for v in parts[4:-1] if v.strip(",")], {}]
            styleables.append(current)
        elif parts[1] == "styleable":
            current[2][int(parts[3])] = parts[2][len(current[0]) + 1:]
        else:
            final[(parts[1], parts[2])] = int(parts[3], 16)
    return final, styleables


def write_library_r(pkg, symbols, final, out):
    plain, styleables = symbols
    by_type = {}
    for (kind, name), _ in plain.items():
        by_type.setdefault(kind, []).append(f"    public static final int {name} = 0x{final.get((kind, name), 0):x};")
    for name, values, attrs in styleables:
        pairs = []
        for index, attr in attrs.items():
            attr_id = values[index] if attr.startswith("android_") else final.get(("attr", attr), 0)
            pairs.append((attr_id if attr_id else 0x7fffffff, attr_id, attr))
        pairs.sort()
        body = by_type.setdefault("styleable", [])
        body.append(f"    public static final int[] {name} = {{ {', '.join(f'0x{p[1]:x}' for p in pairs)} }};")
        body.extend(f"    public static final int {name}_{p[2]} = {i};" for i, p in enumerate(pairs))
    path = os.path.join(out, *pkg.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8") as f:
        f.write(f"package {pkg};\n\npublic final class R {{\n")
        for kind, body in by_type.items():
            f.write(f"  public static final class {kind} {{\n" + "\n".join(f"  {b}" for b in body) + "\n  }\n")
        f.write("}\n")


def main():
    for d in (res_dir, os.path.join(target, "generated-sources", "r"), os.path.join(target, "aapt")):
        shutil.rmtree(d, ignore_errors=True)
    os.makedirs(classes, exist_ok=True)
    libs = [unpack(a) for a in aars]
    macros = {}
    for lib in libs:
        values = os.path.join(lib, "res", "values", "values.xml")
        if os.path.isfile(values):
            macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(values, encoding="utf-8").read()))
    res_dirs, packages = [], {}
    for lib in libs:
        if os.path.isdir(os.path.join(lib, "res")) and os.listdir(os.path.join(lib, "res")):
            dst = os.path.join(res_dir, os.path.basename(lib))
            clean_res(os.path.join(lib, "res"), dst, macros)
            res_dirs.append(dst)
        r_txt = os.path.join(lib, "R.txt")
        if os.path.isfile(r_txt) and os.path.getsize(r_txt):
            pkg = re.search(r'package="([^"]+)"', open(os.path.join(lib, "AndroidManifest.xml"), encoding="utf-8").read()).group(1)
            packages.setdefault(pkg, []).append(r_txt)
    ids = set()
    for d in [app_res] + res_dirs:
        for dirpath, _, files in os.walk(d):
            for name in files:
                if name.endswith(".xml"):
                    ids.update(re.findall(r'"@\+id/(\w+)"', open(os.path.join(dirpath, name), encoding="utf-8").read()))
    entries = read_r_java()
    defined = write_app_res(entries, ids)
    aapt_out = os.path.join(target, "aapt")
    os.makedirs(os.path.join(aapt_out, "gen"))
    cmd = ["aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors", "-M", manifest, "-I", framework,
           "--min-sdk-version", "24", "--target-sdk-version", "35", "-F", os.path.join(target, "resources.ap_"),
           "-J", os.path.join(aapt_out, "gen"), "--output-text-symbols", aapt_out, "-S", os.path.join(res_dir, "app")]
    for d in res_dirs:
        cmd += ["-S", d]
    subprocess.run(cmd, check=True)
    final, _ = read_symbols(os.path.join(aapt_out, "R.txt"))
    wrong = [f"R.{k}.{n} = {v} in R.java, {final.get((k, n))} from aapt" for k, n, v in entries
             if ((k, n) in defined or k == "id") and final.get((k, n)) != v]
    if wrong:
        sys.exit("Resource ids differ from R.java:\n" + "\n".join(wrong))
    for pkg, files in packages.items():
        if pkg == app_pkg:
            continue
        plain, styleables = {}, []
        for r_txt in files:
            p, s = read_symbols(r_txt)
            plain.update(p)
            styleables += s
        write_library_r(pkg, (plain, styleables), final, os.path.join(target, "generated-sources", "r"))
    config = os.path.join(target, "generated-test-resources", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write(f"android_resource_apk={os.path.join(target, 'resources.ap_')}\n"
                f"android_merged_manifest={manifest}\nandroid_custom_package={app_pkg}\n")


main()
