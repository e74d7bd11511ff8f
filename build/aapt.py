#!/usr/bin/env python3
"""Ресурсы для сборки Maven: распаковывает AAR-библиотеки (классы в target/classes,
тестовые в target/test-classes), пишет values/public.xml из R.java (id ресурсов не
меняются), собирает apk через aapt и R-классы библиотек. Аргумент: каталог target."""
import glob, os, re, shutil, subprocess, sys, zipfile

target = os.path.abspath(sys.argv[1])
root = os.path.dirname(target)
main_res = os.path.join(root, "src/main/res")
unpacked, public_res = os.path.join(target, "aar"), os.path.join(target, "public-res")
gen, apk = os.path.join(target, "generated-sources/aapt"), os.path.join(target, "resources.ap_")
for d in (unpacked, public_res, gen):
    shutil.rmtree(d, ignore_errors=True)
os.makedirs(os.path.join(target, "tmp"), exist_ok=True)

res_dirs, packages = [], []
for scope, classes in (("main", "classes"), ("test", "test-classes")):
    for aar in sorted(glob.glob(os.path.join(target, "aars", scope, "*", "*.aar"))):
        out = os.path.join(unpacked, os.path.basename(aar)[:-4])
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        if os.path.exists(os.path.join(out, "classes.jar")):
            with zipfile.ZipFile(os.path.join(out, "classes.jar")) as z:
                z.extractall(os.path.join(target, classes))
        if scope == "test":
            continue
        manifest = open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()
        packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
        res = os.path.join(out, "res")
        if os.path.isdir(res) and os.listdir(res):
            res_dirs.append(res)
            for xml in glob.glob(os.path.join(res, "values*", "*.xml")):
                text = open(xml, encoding="utf-8").read()
                fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                if fixed != text:
                    open(xml, "w", encoding="utf-8").write(fixed)
shutil.rmtree(os.path.join(target, "aars"), ignore_errors=True)


def existing(kind):
    names = set()
    for d in glob.glob(os.path.join(main_res, kind + "*")):
        names.update(os.path.splitext(os.path.splitext(f)[0])[0] for f in os.listdir(d))
    for xml in glob.glob(os.path.join(main_res, "values*", "*.xml")):
        names.update(re.findall(r'<%s\s+name="([^"]+)"' % kind, open(xml, encoding="utf-8").read()))
    return names


r_java = open(os.path.join(root, "src/main/java/com/weldero/nav/R.java"), encoding="utf-8").read()
lines = ['<?xml version="1.0" encoding="utf-8"?>', "<resources>"]
for kind, body in re.findall(r"static final class (\w+) \{(.*?)\n  \}", r_java, re.S):
    names = None if kind == "id" else existing(kind)
    for name, value in re.findall(r"int (\w+) = (0x[0-9a-f]+);", body):
        if kind == "id":
            lines.append('  <item type="id" name="%s"/>' % name)
        if names is None or name in names:
            lines.append('  <public type="%s" name="%s" id="%s"/>' % (kind, name, value))
os.makedirs(os.path.join(public_res, "values"))
open(os.path.join(public_res, "values", "public.xml"), "w", encoding="utf-8").write("\n".join(lines + ["</resources>", ""]))

os.makedirs(gen)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
       "-M", os.path.join(root, "src/main/AndroidManifest.xml"),
       "-I", "/usr/share/android-framework-res/framework-res.apk",
       "-S", os.path.join(public_res), "-S", main_res]
for res in res_dirs:
    cmd += ["-S", res]
if os.path.isdir(os.path.join(root, "src/main/assets")):
    cmd += ["-A", os.path.join(root, "src/main/assets")]
cmd += ["--extra-packages", ":".join(packages), "-J", gen, "-F", apk]
subprocess.run(cmd, check=True)
os.remove(os.path.join(gen, "com/weldero/nav/R.java"))
