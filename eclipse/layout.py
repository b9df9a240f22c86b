#!/usr/bin/env python3
"""Lays out Eclipse 3.3 with the RNZ plug-ins under one folder (default: target/eclipse).

    python3 eclipse/layout.py [eclipse folder] [--classes MODULE=DIR ...]

Run after `mvn package` (eclipse/run.sh does both and starts Eclipse). It takes
- the Eclipse 3.3 bundles: the `provided` org.eclipse.* and icu4j dependencies of the root pom.xml, from the
  local Maven repository only (no download); each is laid out as plugins/<Bundle-SymbolicName>_<Bundle-Version>.jar
  read from its own MANIFEST.MF; icu4j, a plain jar, gets an OSGi manifest (see WRAPPED);
- the stand-ins of stubs/: stubs/ide-application is a bundle jar itself; the classes of stubs/jco (and of
  stubs/swt-win32, stubs/ccvs when built) are wrapped into bundles exporting all their packages (see STAND_INS);
- our plug-ins, one bundle per plug-in class: the descriptor files under bundles/<bundle id>/ (META-INF/MANIFEST.MF,
  plugin.xml, icons, properties ...) plus the compiled classes and resources of the packages that the bundle owns
  (see PACKAGES), taken from 001_rnz/target/classes and 002_payroll/target/classes;
and writes configuration/config.ini. At assembly, Export-Package is set to the packages present in each bundle and
a Bundle-Activator whose class is not in the build yet is left out (with a note), so the bundles follow the compiler
exclude lists. It also checks each bundle: every class named in a plugin.xml must be in it, and every
bundle that the compiled sources import from must be required (warnings name the file).
It also writes jre/: the JDK's Java 8 API for the workbench's Installed JRE (see java8_api).
"""
import os
import re
import shutil
import sys
import xml.etree.ElementTree as ET
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
M2 = os.environ.get('M2_REPO') or os.path.join(os.path.expanduser('~'), '.m2', 'repository')
VERSION = '1.0.0'

# Our bundles: bundle id -> (module, owned package prefixes). A class goes to the bundle with the longest
# matching prefix in its module; '' takes the rest of the module.
PACKAGES = {
    'com.sap.rnz': ('001_rnz', ['']),
    'com.sap.rnz.rcp': ('001_rnz', ['com.sap.rnz.rcp']),
    'com.sap.rnz.javatopayroll': ('001_rnz', ['com.sap.rnz.javatopayroll']),
    'com.sap.rnz.licenser': ('001_rnz', ['com.sap.rnz.licenser']),
    # templates/: the New wizards' templates, read as bundle entries of the configurator (wizards.Template)
    'com.sap.rnz.payrollconfigurator': ('001_rnz', ['com.sap.rnz.payrollconfigurator', 'com.sap.rnz.payrollproject',
                                                    'templates']),
    'com.sap.rnz.payroll.debugger': ('001_rnz', ['com.sap.rnz.payroll.debugger']),
    'com.sap.rnz.payroll.player': ('002_payroll', ['']),
}

# Stand-ins of stubs/ whose classes are wrapped into a bundle: folder -> bundle id.
STAND_INS = {
    'jco': 'com.sap.mw.jco',
    'swt-win32': 'org.eclipse.swt.internal.win32.standin',
    'ccvs': 'org.eclipse.team.cvs.standin',
}

# Plain jars among the Eclipse dependencies: groupId:artifactId -> Bundle-SymbolicName.
WRAPPED = {'com.ibm.icu:icu4j': 'com.ibm.icu'}

warnings = []


def warn(msg):
    warnings.append(msg)
    print('WARNING: ' + msg)


# ---------------------------------------------------------------- manifests

def parse_manifest(text):
    text = text.replace('\r\n', '\n').replace('\r', '\n')
    text = re.sub(r'\n ', '', text)
    headers = {}
    for line in text.split('\n'):
        if ':' in line:
            k, v = line.split(':', 1)
            headers[k.strip()] = v.strip()
    return headers


def read_jar_manifest(path):
    with zipfile.ZipFile(path) as z:
        try:
            return parse_manifest(z.read('META-INF/MANIFEST.MF').decode('utf-8'))
        except KeyError:
            return {}


def write_manifest(headers):
    """Manifest text with lines wrapped at 72 bytes."""
    out = []
    for k, v in headers.items():
        line = ('%s: %s' % (k, v)).encode('utf-8')
        out.append(line[:72])
        line = line[72:]
        while line:
            out.append(b' ' + line[:71])
            line = line[71:]
    return b'\r\n'.join(out) + b'\r\n\r\n'


def clauses(value):
    """The comma separated clauses of a manifest header (commas inside quotes do not split)."""
    out, cur, quoted = [], '', False
    for c in value or '':
        if c == '"':
            quoted = not quoted
        if c == ',' and not quoted:
            out.append(cur.strip())
            cur = ''
        else:
            cur += c
    if cur.strip():
        out.append(cur.strip())
    return out


def bsn_of(headers):
    return headers.get('Bundle-SymbolicName', '').split(';')[0].strip()


# ---------------------------------------------------------------- the root pom

def pom_dependencies():
    ns = {'m': 'http://maven.apache.org/POM/4.0.0'}
    tree = ET.parse(os.path.join(ROOT, 'pom.xml'))
    deps = []
    for d in tree.getroot().findall('m:dependencies/m:dependency', ns):
        g, a, v = (d.find('m:' + t, ns).text.strip() for t in ('groupId', 'artifactId', 'version'))
        scope = d.find('m:scope', ns)
        if scope is not None and scope.text.strip() == 'provided':
            deps.append((g, a, v))
    return deps


# ---------------------------------------------------------------- jars

def packages_of(names):
    pkgs = set()
    for n in names:
        if n.endswith('.class') and '/' in n:
            pkgs.add(n.rsplit('/', 1)[0].replace('/', '.'))
    return sorted(pkgs)


def write_jar(path, headers, entries):
    """entries: list of (name, bytes or source path)."""
    with zipfile.ZipFile(path, 'w', zipfile.ZIP_DEFLATED) as z:
        z.writestr('META-INF/MANIFEST.MF', write_manifest(headers))
        for name, data in entries:
            if isinstance(data, bytes):
                z.writestr(name, data)
            else:
                z.write(data, name)


def files_under(folder):
    for d, _, fs in os.walk(folder):
        for f in sorted(fs):
            p = os.path.join(d, f)
            yield os.path.relpath(p, folder).replace(os.sep, '/'), p


def wrap(jar_or_dir, bsn, version, plugins, extra=None):
    """Makes a bundle of a plain jar or class folder, exporting all its packages."""
    if os.path.isdir(jar_or_dir):
        entries = [(n, p) for n, p in files_under(jar_or_dir)]
    else:
        with zipfile.ZipFile(jar_or_dir) as z:
            entries = [(n, z.read(n)) for n in z.namelist()
                       if not n.endswith('/') and n != 'META-INF/MANIFEST.MF'
                       and not re.match(r'META-INF/[^/]+\.(SF|RSA|DSA)$', n)]
    pkgs = packages_of(n for n, _ in entries)
    headers = {
        'Manifest-Version': '1.0',
        'Bundle-ManifestVersion': '2',
        'Bundle-SymbolicName': bsn,
        'Bundle-Version': version,
        'Bundle-Name': bsn,
    }
    headers.update(extra or {})
    if pkgs:
        headers['Export-Package'] = ','.join('%s;version="%s"' % (p, version) for p in pkgs)
    target = os.path.join(plugins, '%s_%s.jar' % (bsn, version))
    write_jar(target, headers, entries)
    return target, headers


# ---------------------------------------------------------------- layout

def eclipse_bundles(plugins):
    """Copies the Eclipse 3.3 bundles; returns {bsn: headers}."""
    found = {}
    for g, a, v in pom_dependencies():
        if not (g.startswith('org.eclipse') or '%s:%s' % (g, a) in WRAPPED):
            continue
        jar = os.path.join(M2, g.replace('.', '/'), a, v, '%s-%s.jar' % (a, v))
        if not os.path.exists(jar):
            sys.exit('not in the local Maven repository (run mvn -B verify first): %s:%s:%s' % (g, a, v))
        headers = read_jar_manifest(jar)
        if bsn_of(headers):
            bsn, ver = bsn_of(headers), headers['Bundle-Version']
            shutil.copyfile(jar, os.path.join(plugins, '%s_%s.jar' % (bsn, ver)))
        elif '%s:%s' % (g, a) in WRAPPED:
            bsn = WRAPPED['%s:%s' % (g, a)]
            _, headers = wrap(jar, bsn, v, plugins)
        else:
            sys.exit('not an OSGi bundle: %s:%s:%s' % (g, a, v))
        found[bsn] = headers
    return found


def stand_in_bundles(plugins):
    found = {}
    app = os.path.join(ROOT, 'stubs', 'ide-application', 'target', 'stub-ide-application-1.0.0-SNAPSHOT.jar')
    if not os.path.exists(app):
        sys.exit('missing %s: build stubs/ide-application first' % app)
    headers = read_jar_manifest(app)
    shutil.copyfile(app, os.path.join(plugins, '%s_%s.jar' % (bsn_of(headers), headers['Bundle-Version'])))
    found[bsn_of(headers)] = headers
    for folder, bsn in STAND_INS.items():
        classes = os.path.join(ROOT, 'stubs', folder, 'target', 'classes')
        if os.path.isdir(classes):
            _, headers = wrap(classes, bsn, VERSION, plugins, {
                'Bundle-Name': 'Stand-in (stubs/%s)' % folder,
                'Require-Bundle': 'org.eclipse.core.runtime;resolution:=optional,org.eclipse.swt;resolution:=optional,'
                                  'org.eclipse.ui;resolution:=optional,org.eclipse.team.core;resolution:=optional,'
                                  'org.eclipse.team.ui;resolution:=optional',
                'Eclipse-LazyStart': 'true',
                'Bundle-RequiredExecutionEnvironment': 'J2SE-1.5'})
            found[bsn] = headers
    return found


def class_dirs(argv):
    """The compiled classes of each module: MODULE/target/classes, or the folders given as --classes MODULE=DIR."""
    dirs = dict((m, os.path.join(ROOT, m, 'target', 'classes')) for m, _ in PACKAGES.values())
    for i, a in enumerate(argv):
        if a == '--classes' and i + 1 < len(argv):
            m, d = argv[i + 1].split('=', 1)
            dirs[m] = os.path.abspath(d)
    return dirs


def owner(module, rel):
    """The bundle that owns a file of a module's classes folder."""
    pkg = rel.rsplit('/', 1)[0].replace('/', '.') if '/' in rel else ''
    best, best_len = None, -1
    for bid, (mod, prefixes) in PACKAGES.items():
        if mod != module:
            continue
        for p in prefixes:
            if (p == '' or pkg == p or pkg.startswith(p + '.')) and len(p) > best_len:
                best, best_len = bid, len(p)
    return best


def class_names_in_plugin_xml(path):
    """Every class that a plugin.xml names (class attributes, <class class=...> and <run class=...>)."""
    names = set()
    for el in ET.parse(path).iter():
        for attr in ('class', 'delegate', 'factory'):
            v = el.get(attr)
            if v and re.match(r'^[\w.$]+(:.*)?$', v):
                names.add(v.split(':')[0])
    return names


def our_bundles(plugins, exporters, dirs):
    bundles_dir = os.path.join(ROOT, 'bundles')
    contents = {bid: [] for bid in PACKAGES}
    for module in sorted(set(m for m, _ in PACKAGES.values())):
        classes = dirs[module]
        if not os.path.isdir(classes):
            sys.exit('missing %s: run mvn package first' % classes)
        for rel, path in files_under(classes):
            contents[owner(module, rel)].append((rel, path))
    found = {}
    for bid in PACKAGES:
        folder = os.path.join(bundles_dir, bid)
        with open(os.path.join(folder, 'META-INF', 'MANIFEST.MF'), encoding='utf-8') as f:
            headers = parse_manifest(f.read())
        entries = [(n, p) for n, p in files_under(folder) if n != 'META-INF/MANIFEST.MF']
        entries += contents[bid]
        names = set(n for n, _ in entries)
        activator = headers.get('Bundle-Activator')
        if activator and activator.replace('.', '/') + '.class' not in names:
            print('note: %s: activator %s is not in the build yet, left out' % (bid, activator))
            del headers['Bundle-Activator']
        pkgs = packages_of(names)
        if pkgs:
            headers['Export-Package'] = ','.join(pkgs)
        if os.path.exists(os.path.join(folder, 'plugin.xml')):
            for cls in sorted(class_names_in_plugin_xml(os.path.join(folder, 'plugin.xml'))):
                if cls.replace('.', '/') + '.class' not in names and not cls.startswith('org.eclipse.'):
                    warn('%s/plugin.xml names %s, which is not in the build' % (bid, cls))
            for el in ET.parse(os.path.join(folder, 'plugin.xml')).iter():
                for attr in ('icon', 'image', 'bannerImage'):
                    if el.get(attr) and el.get(attr) not in names:
                        warn('%s/plugin.xml names the image %s, which the bundle lacks' % (bid, el.get(attr)))
        write_jar(os.path.join(plugins, '%s_%s.jar' % (bid, headers['Bundle-Version'])), headers, entries)
        found[bid] = headers
        for p in pkgs:
            exporters.setdefault(p, bid)
        print('%-34s %4d classes, activator %s' % (bid, sum(1 for n in names if n.endswith('.class')),
                                                    headers.get('Bundle-Activator', '-')))
    return found


def check_requirements(everything, exporters, dirs):
    """Warns when a compiled source imports a package of a bundle that its bundle does not require."""
    def visible(bid):
        seen, todo = set(), [bid]
        while todo:
            b = todo.pop()
            for cl in clauses(everything.get(b, {}).get('Require-Bundle')):
                name = cl.split(';')[0].strip()
                if name in seen:
                    continue
                if b == bid or 'visibility:=reexport' in cl.replace(' ', ''):
                    seen.add(name)
                    todo.append(name)
        imports = set(cl.split(';')[0].strip() for cl in clauses(everything.get(bid, {}).get('Import-Package')))
        return seen, imports
    for bid, (module, _) in PACKAGES.items():
        required, imported = visible(bid)
        src = os.path.join(ROOT, module, 'src', 'main', 'java')
        for rel, _ in files_under(dirs[module]):
            if not rel.endswith('.class') or '$' in rel or owner(module, rel) != bid:
                continue
            java = os.path.join(src, rel[:-6] + '.java')
            if not os.path.exists(java):
                continue
            with open(java, encoding='latin-1') as f:
                text = f.read()
            pkgs = set(re.findall(r'^import\s+(?:static\s+)?([a-z]\w*(?:\.[a-z_]\w*)*)\.(?:[A-Z]|\*)', text, re.M))
            # qualified names in the code (not in string literals such as "org.eclipse.jdt.launching.JRE_CONTAINER")
            code = re.sub(r'"(?:\\.|[^"\\\n])*"', '""', text)
            pkgs |= set(re.findall(r'\b((?:org\.eclipse|com\.sap)(?:\.[a-z_]\w*)+)\.[A-Z]', code))
            for p in sorted(pkgs):
                b = exporters.get(p)
                if b and b != bid and b not in required and p not in imported:
                    warn('%s: %s uses %s of %s, which the bundle does not require' % (bid, rel[:-6], p, b))


def java8_api(eclipse):
    """jdt.launching 3.3 finds no system library in a JDK 17 (no rt.jar, no sun.boot.class.path), so it takes the JDK
    for no JRE and Java projects do not compile. The JDK's lib/ct.sym holds the Java 8 API as class files without code
    (entries <releases>/<module>/<path>.sig, '8' among the releases), which JDT 3.3 reads: they become
    jre/java8-api.jar, and jre/libraryInfos.xml names it as the JDK's system library in the form of jdt.launching's
    cache of detected libraries (run.sh puts it into the workspace). Without ct.sym, nothing is written."""
    home = os.path.dirname(os.path.dirname(os.path.realpath(shutil.which('java'))))
    ct_sym = os.path.join(home, 'lib', 'ct.sym')
    if not os.path.exists(ct_sym):
        warn('no %s: Java projects get no JRE system library' % ct_sym)
        return
    jar = os.path.join(eclipse, 'jre', 'java8-api.jar')
    os.makedirs(os.path.dirname(jar), exist_ok=True)
    with zipfile.ZipFile(ct_sym) as z, zipfile.ZipFile(jar, 'w', zipfile.ZIP_DEFLATED) as out:
        for n in z.namelist():
            parts = n.split('/', 2)
            if len(parts) == 3 and '8' in parts[0] and n.endswith('.sig'):
                out.writestr(parts[2][:-4] + '.class', z.read(n))
    with open(os.path.join(home, 'release')) as f:
        version = re.search(r'^JAVA_VERSION="(.*)"', f.read(), re.M).group(1)
    with open(os.path.join(eclipse, 'jre', 'libraryInfos.xml'), 'w') as f:
        f.write('<?xml version="1.0" encoding="UTF-8"?>\n<libraryInfos>\n<libraryInfo home="%s" version="%s"><bootpath>'
                '<entry path="%s"/></bootpath><extensionDirs/><endorsedDirs/></libraryInfo>\n</libraryInfos>\n'
                % (home, version, jar))


def config_ini(eclipse, plugins, application):
    osgi = [f for f in os.listdir(plugins) if f.startswith('org.eclipse.osgi_')][0]
    conf = os.path.join(eclipse, 'configuration')
    os.makedirs(conf, exist_ok=True)
    with open(os.path.join(conf, 'config.ini'), 'w') as f:
        f.write('# Written by eclipse/layout.py\n')
        f.write('osgi.bundles=org.eclipse.equinox.common@2:start, org.eclipse.update.configurator@3:start, '
                'org.eclipse.core.runtime@start\n')
        f.write('osgi.bundles.defaultStartLevel=4\n')
        f.write('eclipse.application=%s\n' % application)
        f.write('osgi.ws=gtk\nosgi.os=linux\nosgi.arch=x86_64\n')
        # Without it Equinox 3.3 on Java 17 knows no execution environment and drops every J2SE-1.x bundle.
        f.write('osgi.java.profile=jar:file:%s!/JavaSE-1.6.profile\n' % os.path.join(os.path.abspath(plugins), osgi))


def main():
    args = [a for i, a in enumerate(sys.argv[1:]) if a != '--classes' and (i == 0 or sys.argv[i] != '--classes')]
    eclipse = os.path.abspath(args[0] if args else os.path.join(ROOT, 'target', 'eclipse'))
    dirs = class_dirs(sys.argv[1:])
    plugins = os.path.join(eclipse, 'plugins')
    shutil.rmtree(plugins, ignore_errors=True)
    os.makedirs(plugins)
    everything = eclipse_bundles(plugins)
    everything.update(stand_in_bundles(plugins))
    exporters = {}
    for bsn, h in everything.items():
        for cl in clauses(h.get('Export-Package')):
            exporters.setdefault(cl.split(';')[0].strip(), bsn)
    everything.update(our_bundles(plugins, exporters, dirs))
    check_requirements(everything, exporters, dirs)
    config_ini(eclipse, plugins, 'org.eclipse.ui.ide.workbench')
    java8_api(eclipse)
    print('laid out %d bundles in %s (%d warnings)' % (len(os.listdir(plugins)), plugins, len(warnings)))


if __name__ == '__main__':
    main()
