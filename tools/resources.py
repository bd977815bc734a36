#!/usr/bin/env python3
"""Builds the Android side of the app for Maven (run in generate-sources; argument: target dir).

1. Unpacks each AAR that maven-dependency-plugin copied: its classes.jar and libs/*.jar into
   target/classes (test-only AARs into target/test-classes), its res/ into target/aar-res, mended
   where Debian's aapt 1 cannot read newer library resources.
2. Runs aapt over src/main/res and the libraries' res: the resource apk, and R for the app and for
   each library whose classes use their own R.
3. androidx/cardview/R.java in the tree holds fixed ids, attrs among them at 0x7f03xxxx.
   src/main/res/values/public.xml pins them, but aapt 1 wants attr as type 0x01, so the attrs are
   pinned at 0x7f01xxxx and types 0x01 and 0x03 are swapped afterwards in resources.arsc, in every
   compiled XML of the apk and in the generated R sources.
4. Writes com/android/tools/test_config.properties, where Robolectric looks for the app.
"""
import os, re, shutil, struct, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else os.path.join(ROOT, "target"))
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
# The old support library is here for Glide 3's class references only; its resources would clash
# with androidx's.
CLASSES_ONLY = ("support-",)
MANIFEST = os.path.join(ROOT, "src/main/AndroidManifest.xml")
APP_RES = os.path.join(ROOT, "src/main/res")
ASSETS = os.path.join(ROOT, "src/main/assets")
APK = os.path.join(TARGET, "resources.ap_")
R_DIR = os.path.join(TARGET, "generated-sources/r")


def aar_name(f):
    return re.sub(r"-[0-9][^-]*\.aar$", "", f)


def unpack(aar, classes_dir, res_root):
    """Unpacks one AAR; returns (manifest package, res dir or None, classes use their own R)."""
    name = aar_name(os.path.basename(aar))
    with zipfile.ZipFile(aar) as z:
        package = re.search(rb'package="([^"]+)"', z.read("AndroidManifest.xml")).group(1).decode()
        uses_r = False
        for entry in z.namelist():
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                jar = os.path.join(TARGET, "aar-jars", name + "-" + os.path.basename(entry))
                os.makedirs(os.path.dirname(jar), exist_ok=True)
                with open(jar, "wb") as out:
                    out.write(z.read(entry))
                with zipfile.ZipFile(jar) as j:
                    for c in j.namelist():
                        if c.endswith("/") or c.startswith("META-INF/"):
                            continue
                        data = j.read(c)
                        uses_r |= (package.replace(".", "/") + "/R$").encode() in data
                        dest = os.path.join(classes_dir, c)
                        os.makedirs(os.path.dirname(dest), exist_ok=True)
                        with open(dest, "wb") as out:
                            out.write(data)
        res = [e for e in z.namelist() if e.startswith("res/") and not e.endswith("/")]
        if not res or name.startswith(CLASSES_ONLY):
            return package, None, uses_r
        res_dir = os.path.join(res_root, name, "res")
        shutil.rmtree(os.path.dirname(res_dir), ignore_errors=True)
        for e in res:
            dest = os.path.join(res_root, name, e)
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            with open(dest, "wb") as out:
                out.write(mend(e, z.read(e)))
        return package, res_dir, uses_r


def mend(path, data):
    """What aapt 1 cannot read in newer library resources."""
    if not path.endswith(".xml"):
        return data
    text = data.decode("utf-8")
    if "/values" in path:
        text = re.sub(r"<id name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
        text = re.sub(r"<id name=\"([^\"]+)\">\s*</id>", r'<item type="id" name="\1"/>', text)
        text = re.sub(r"<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"", r'<attr name="\1"', text)
        text = re.sub(r"(<attr name=\"android:[^\"]+\")\s+format=\"[^\"]*\"", r"\1", text)
    else:
        text = re.sub(r"\"@id/", "\"@+id/", text)
    return text.encode("utf-8")


# ---- swapping resource types 0x01 and 0x03 ----

def swap_id(v):
    if v >> 16 == 0x7F01:
        return 0x7F030000 | (v & 0xFFFF)
    if v >> 16 == 0x7F03:
        return 0x7F010000 | (v & 0xFFFF)
    return v


REF_TYPES = (0x01, 0x02, 0x07, 0x08)  # reference, attribute, dynamic reference, dynamic attribute


def swap_value(buf, off):
    """A Res_value at off: size(2) res0(1) dataType(1) data(4)."""
    if buf[off + 3] in REF_TYPES:
        struct.pack_into("<I", buf, off + 4, swap_id(struct.unpack_from("<I", buf, off + 4)[0]))


def swap_u32(buf, off):
    struct.pack_into("<I", buf, off, swap_id(struct.unpack_from("<I", buf, off)[0]))


def swap_xml(buf):
    """A compiled XML file: the resource map and every typed value."""
    _, header_size, size = struct.unpack_from("<HHI", buf, 0)
    off = header_size
    while off < size:
        ctype, chead, csize = struct.unpack_from("<HHI", buf, off)
        if ctype == 0x0180:  # resource map
            for i in range(off + chead, off + csize, 4):
                swap_u32(buf, i)
        elif ctype == 0x0102:  # start element
            ext = off + chead
            attr_start, attr_size, attr_count = struct.unpack_from("<HHH", buf, ext + 8)
            for i in range(attr_count):
                swap_value(buf, ext + attr_start + i * attr_size + 12)
        elif ctype == 0x0104:  # cdata
            swap_value(buf, off + chead + 4)
        off += csize


def swap_arsc(buf):
    _, header_size, size = struct.unpack_from("<HHI", buf, 0)
    off = header_size
    while off < size:
        ctype, chead, csize = struct.unpack_from("<HHI", buf, off)
        if ctype == 0x0200:
            swap_package(buf, off, chead, csize)
        off += csize


def swap_package(buf, pkg, head, size):
    type_strings = pkg + struct.unpack_from("<I", buf, pkg + 268)[0]
    # the type names: entry i names type i + 1
    _, pool_head, _, count = struct.unpack_from("<HHII", buf, type_strings)
    if count >= 3:
        offsets = type_strings + pool_head
        a, c = struct.unpack_from("<I", buf, offsets)[0], struct.unpack_from("<I", buf, offsets + 8)[0]
        struct.pack_into("<I", buf, offsets, c)
        struct.pack_into("<I", buf, offsets + 8, a)
        flags_at = type_strings + 16
        struct.pack_into("<I", buf, flags_at, struct.unpack_from("<I", buf, flags_at)[0] & ~1)
    off = pkg + head
    while off < pkg + size:
        ctype, chead, csize = struct.unpack_from("<HHI", buf, off)
        if ctype in (0x0201, 0x0202):
            if buf[off + 8] in (1, 3):
                buf[off + 8] = 4 - buf[off + 8]
        if ctype == 0x0201:
            entry_count, entries_start = struct.unpack_from("<II", buf, off + 12)
            for i in range(entry_count):
                eo = struct.unpack_from("<I", buf, off + chead + 4 * i)[0]
                if eo == 0xFFFFFFFF:
                    continue
                e = off + entries_start + eo
                esize, eflags = struct.unpack_from("<HH", buf, e)
                if eflags & 0x0001:  # a bag: parent, count, then (name, value) pairs
                    swap_u32(buf, e + 8)
                    count = struct.unpack_from("<I", buf, e + 12)[0]
                    m = e + esize
                    for _ in range(count):
                        swap_u32(buf, m)
                        swap_value(buf, m + 4)
                        m += 12
                else:
                    swap_value(buf, e + esize)
        off += csize


def swap_apk(apk):
    tmp = apk + ".tmp"
    with zipfile.ZipFile(apk) as src, zipfile.ZipFile(tmp, "w") as dst:
        for info in src.infolist():
            data = bytearray(src.read(info))
            if info.filename == "resources.arsc":
                swap_arsc(data)
            elif info.filename.endswith(".xml") and data[:2] == b"\x03\x00":
                swap_xml(data)
            dst.writestr(info, bytes(data), compress_type=info.compress_type)
    os.replace(tmp, apk)


def swap_r_sources(root):
    for d, _, files in os.walk(root):
        for f in files:
            p = os.path.join(d, f)
            text = open(p).read()
            text = re.sub(r"0x7f0([13])([0-9a-f]{4})", lambda m: "0x7f0%d%s" % (4 - int(m.group(1)), m.group(2)), text)
            open(p, "w").write(text)


def main():
    classes = os.path.join(TARGET, "classes")
    test_classes = os.path.join(TARGET, "test-classes")
    res_root = os.path.join(TARGET, "aar-res")
    main_aars = sorted(os.listdir(os.path.join(TARGET, "aar/main")))
    test_dir = os.path.join(TARGET, "aar/test")
    test_aars = sorted(set(os.listdir(test_dir)) - set(main_aars)) if os.path.isdir(test_dir) else []
    lib_res, packages = [], []
    for f in main_aars:
        package, res, uses_r = unpack(os.path.join(TARGET, "aar/main", f), classes, res_root)
        if res:
            lib_res.append(res)
        if uses_r and package != "androidx.cardview":
            packages.append(package)
    for f in test_aars:
        unpack(os.path.join(test_dir, f), test_classes, os.path.join(TARGET, "aar-res-test"))

    shutil.rmtree(R_DIR, ignore_errors=True)
    os.makedirs(R_DIR)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", MANIFEST, "-I", FRAMEWORK, "-J", R_DIR, "-F", APK, "-S", APP_RES]
    for res in lib_res:
        cmd += ["-S", res]
    if packages:
        cmd += ["--extra-packages", ":".join(packages)]
    if os.path.isdir(ASSETS):
        cmd += ["-A", ASSETS]
    subprocess.run(cmd, check=True)
    swap_apk(APK)
    swap_r_sources(R_DIR)

    config = os.path.join(test_classes, "com/android/tools/test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, "w") as out:
        out.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.app.tca\n"
                  % (MANIFEST, APK))


if __name__ == "__main__":
    main()
