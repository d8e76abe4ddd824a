#!/usr/bin/env python3
"""Runs before the compilers (generate-sources).

1. Copies the sources of src/main/java and stubs/java, less the files on the exclude list of build/app/pom.xml
   (property excluded.sources, one glob a line, relative to src/main/java), to target/src.
2. Runs Debian's aapt over src/main/res and the AARs' res (patched copies: aapt 1 reads resources written for
   aapt2 only after small edits), writing the R classes of the app and of the R packages the code imports, and the
   resource apk Robolectric loads.
3. Writes an R class for each AAR with resources, holding that library's own symbols with the app's values.
"""
import fnmatch, os, re, shutil, subprocess, sys

base, target, aars = sys.argv[1:4]
root = os.path.normpath(os.path.join(base, '..', '..'))
excludes = [l.strip() for l in os.environ.get('EXCLUDES', '').splitlines() if l.strip()]
# the R packages the code imports besides the app's own
EXTRA_PACKAGES = ['com.android.laihuabase', 'com.android.business', 'linx.com.egltool', 'com.android.guide',
                  'com.belrelia.mediakit', 'com.yalantis.ucrop']
FRAMEWORK_RES = '/usr/share/android-framework-res/framework-res.apk'


def copy_sources():
    out = os.path.join(target, 'src')
    shutil.rmtree(out, ignore_errors=True)
    for src_root, filtered in ((os.path.join(root, 'src/main/java'), True), (os.path.join(root, 'stubs/java'), False)):
        for d, _, files in os.walk(src_root):
            for f in files:
                path = os.path.join(d, f)
                rel = os.path.relpath(path, src_root)
                if filtered and any(fnmatch.fnmatch(rel, pattern) for pattern in excludes):
                    continue
                dest = os.path.join(out, rel)
                os.makedirs(os.path.dirname(dest), exist_ok=True)
                shutil.copy2(path, dest)


def patched_library_res():
    """The res folders of the AARs, patched for aapt 1; returns [(package, R.txt, res dir)]."""
    libs = []
    names = sorted(f[:-4] for f in os.listdir(os.path.join(aars, 'aar')) if f.endswith('.aar'))
    for name in names:
        lib = os.path.join(aars, 'unpacked', name)
        res = os.path.join(lib, 'res')
        if not os.path.isdir(res):
            continue
        package = re.search(r'package="([^"]+)"', open(os.path.join(lib, 'AndroidManifest.xml')).read()).group(1)
        copy = os.path.join(target, 'lib-res', name)
        shutil.rmtree(copy, ignore_errors=True)
        shutil.copytree(res, copy)
        for d, _, files in os.walk(copy):
            for f in files:
                if not f.endswith('.xml'):
                    continue
                p = os.path.join(d, f)
                s = open(p, encoding='utf-8').read()
                t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
                t = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', t)
                t = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', t)
                if '/layout' in d:
                    t = t.replace('"@id/', '"@+id/')
                if t != s:
                    open(p, 'w', encoding='utf-8').write(t)
        libs.append((package, os.path.join(lib, 'R.txt'), copy))
    return libs


def run_aapt(libs):
    gen = os.path.join(target, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', os.path.join(root, 'src/main/AndroidManifest.xml'), '-I', FRAMEWORK_RES,
           '-S', os.path.join(root, 'src/main/res')]
    for _, _, res in libs:
        cmd += ['-S', res]
    assets = os.path.join(root, 'src/main/assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    cmd += ['-J', gen, '--extra-packages', ':'.join(EXTRA_PACKAGES), '--output-text-symbols', target,
            '-F', os.path.join(target, 'app-resources.ap_')]
    subprocess.run(cmd, check=True)
    return gen


def library_r_classes(libs, gen):
    values = {}
    for line in open(os.path.join(target, 'R.txt')):
        kind, rtype, name, value = line.rstrip('\n').split(' ', 3)
        values[(rtype, name)] = (kind, value)
    for package, rtxt, _ in libs:
        if package in EXTRA_PACKAGES or not os.path.exists(rtxt):
            continue
        types = {}
        for line in open(rtxt):
            parts = line.split(' ', 3)
            if len(parts) == 4 and (parts[1], parts[2]) in values:
                types.setdefault(parts[1], []).append(parts[2])
        out = ['package %s;\n\npublic final class R {' % package]
        for rtype in sorted(types):
            out.append('  public static final class %s {' % rtype)
            for name in sorted(set(types[rtype])):
                kind, value = values[(rtype, name)]
                out.append('    public static final %s %s = %s;' % (kind, name, value))
            out.append('  }')
        out.append('}\n')
        path = os.path.join(gen, *package.split('.'), 'R.java')
        os.makedirs(os.path.dirname(path), exist_ok=True)
        open(path, 'w').write('\n'.join(out))


copy_sources()
libraries = patched_library_res()
library_r_classes(libraries, run_aapt(libraries))
