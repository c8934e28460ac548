#!/usr/bin/env python3
"""Android part of the Maven build (generate-sources): unpacks the AARs that maven-dependency-plugin
copied to target/aar, puts their classes into target/classes, compiles src/main/res with every
library's res through Debian's aapt (API 29 framework) into target/resources.ap_, and writes R.java
for the app and for each library package under target/generated-sources/r.

aapt1 knows the API 29 framework only, so the library resources are rewritten on the way
(see ../shared/android-build.md) and the R.styleable entries of the framework attributes that had to
be dropped are put back with their real ids, read from android-all's android.R$attr.
Usage: build/android.py <build directory> <android-all.jar>
"""
import os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
T = sys.argv[1]
AAR, X = f'{T}/aar', f'{T}/aar-x'
GEN = f'{T}/generated-sources/r'


def framework_attrs():
    out = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r'android:attr/(\w+):', out))


def android_attr_ids(jar):
    out = subprocess.run(['javap', '-constants', '-cp', jar, 'android.R$attr'], capture_output=True, text=True).stdout
    return {m[0]: int(m[1]) for m in re.findall(r'int (\w+) = (-?\d+);', out)}


def unpack():
    libs = []
    for aar in sorted(os.listdir(AAR)):
        stem, dest = aar[:-4], f'{X}/{aar[:-4]}'
        if not os.path.isdir(dest) or os.path.getmtime(dest) < os.path.getmtime(f'{AAR}/{aar}'):
            shutil.rmtree(dest, ignore_errors=True)
            zipfile.ZipFile(f'{AAR}/{aar}').extractall(dest)
        stamp = f'{T}/classes/.aar-{stem}'
        if os.path.exists(f'{dest}/classes.jar') and not os.path.exists(stamp):
            with zipfile.ZipFile(f'{dest}/classes.jar') as z:
                z.extractall(f'{T}/classes', [n for n in z.namelist() if n != 'META-INF/MANIFEST.MF'])
            open(stamp, 'w').close()
        package = re.search(r'package="([\w.]+)"', open(f'{dest}/AndroidManifest.xml').read()).group(1)
        libs.append((stem, package))
    return libs


def rewrite_res(stem, known, dropped):
    src, dest = f'{X}/{stem}/res', f'{X}/{stem}/res-aapt'
    if not os.path.isdir(src):
        return None
    shutil.rmtree(dest, ignore_errors=True)
    values = [f'{src}/{d}/{f}' for d in os.listdir(src) if d.startswith('values') for f in os.listdir(f'{src}/{d}')]
    macros = {}
    for p in values:
        macros.update(re.findall(r'<macro name="(\w+)">([^<]*)</macro>', open(p, encoding='utf-8').read()))

    def unknown(name):
        return name not in known

    for d in os.listdir(src):
        if re.search(r'-v(\d+)', d) and int(re.search(r'-v(\d+)', d).group(1)) >= 30:
            continue
        os.makedirs(f'{dest}/{d}')
        for f in os.listdir(f'{src}/{d}'):
            p = f'{src}/{d}/{f}'
            if not f.endswith('.xml'):
                shutil.copy(p, f'{dest}/{d}/{f}')
                continue
            s = open(p, encoding='utf-8').read()
            s = re.sub(r'<!--.*?-->', '', s, flags=re.S)
            s = re.sub(r'<macro name="\w+">[^<]*</macro>', '', s)
            s = re.sub(r'@macro/(\w+)', lambda m: macros[m.group(1)], s)
            s = re.sub(r'<id name="([\w.]+)"\s*(/>|></id>)', r'<item type="id" name="\1"/>', s)
            s = re.sub(r'<dimen name="([\w.]+)">([-\d.]+%)</dimen>',
                       r'<item type="dimen" format="fraction" name="\1">\2</item>', s)
            s = re.sub(r'<item name="android:(\w+)"[^>]*>[^<]*</item>',
                       lambda m: '' if unknown(m.group(1)) else m.group(0), s)
            s = re.sub(r'\sandroid:(\w+)="[^"]*"', lambda m: '' if unknown(m.group(1)) else m.group(0), s)
            if d.startswith('layout') or d.startswith('xml'):
                s = s.replace('"@id/', '"@+id/')

            def styleable(m):
                seen, body = set(), []
                for a in re.finditer(r'<attr\b([^>]*?)(/>|>.*?</attr>)', m.group(2), re.S):
                    name, text = re.search(r'name="([\w:]+)"', a.group(1)).group(1), a.group(0)
                    if name in seen:
                        continue
                    seen.add(name)
                    if name.startswith('android:'):
                        if unknown(name[8:]):
                            dropped.setdefault(m.group(1), set()).add(name[8:])
                            continue
                        text = re.sub(r'\sformat="[^"]*"', '', text)
                    body.append(text)
                return f'<declare-styleable name="{m.group(1)}">{"".join(body)}</declare-styleable>'

            s = re.sub(r'<declare-styleable name="(\w+)">(.*?)</declare-styleable>', styleable, s, flags=re.S)
            open(f'{dest}/{d}/{f}', 'w', encoding='utf-8').write(s)
    return dest if os.path.isdir(dest) else None


def put_back(r_java, dropped, ids):
    """Adds the dropped framework attributes to their styleables in one generated R.java."""
    s = open(r_java, encoding='utf-8').read()
    for name, attrs in dropped.items():
        m = re.search(r'public static final int\[\] %s = \{([^}]*)\};' % name, s)
        if not m:
            continue
        values = [int(v, 16) for v in re.findall(r'0x[0-9a-fA-F]+', m.group(1))]
        consts = dict((int(i), n) for n, i in re.findall(r'public static final int %s_(\w+) = (\d+);' % name, s))
        entries = [(v, consts[i]) for i, v in enumerate(values)] + [(ids[a], 'android_' + a) for a in attrs]
        entries.sort()
        s = s.replace(m.group(0), 'public static final int[] %s = {\n            %s\n        };' % (
            name, ', '.join('0x%08x' % v for v, _ in entries)))
        s = re.sub(r'\s*public static final int %s_\w+ = \d+;' % name, '', s)
        block = ''.join('\n        public static final int %s_%s = %d;' % (name, n, i) for i, (_, n) in enumerate(entries))
        s = s.replace('public static final int[] %s = {' % name, block.lstrip() + '\n        public static final int[] %s = {' % name, 1)
    open(r_java, 'w', encoding='utf-8').write(s)


def main():
    jar = sys.argv[2]
    known = framework_attrs()
    libs = unpack()
    dropped, res_dirs = {}, []
    for stem, _ in libs:
        d = rewrite_res(stem, known, dropped)
        if d:
            res_dirs += ['-S', d]
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    packages = sorted({p for _, p in libs} - {'evtalor.nonstop.cam'})
    subprocess.run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
                    '-M', 'src/main/AndroidManifest.xml', '-S', 'src/main/res', *res_dirs, '-I', FRAMEWORK,
                    '-J', GEN, '--extra-packages', ':'.join(packages), '-F', f'{T}/resources.ap_'], check=True)
    ids = android_attr_ids(jar)
    for root, _, files in os.walk(GEN):
        for f in files:
            put_back(os.path.join(root, f), dropped, ids)
    os.makedirs(f'{T}/test-classes/com/android/tools', exist_ok=True)
    with open(f'{T}/test-classes/com/android/tools/test_config.properties', 'w') as f:
        f.write(f'android_resource_apk={os.path.abspath(T)}/resources.ap_\n'
                f'android_merged_manifest={os.path.abspath("src/main/AndroidManifest.xml")}\n'
                'android_custom_package=evtalor.nonstop.cam\n')


if __name__ == '__main__':
    main()
