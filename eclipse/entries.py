#!/usr/bin/env python3
"""Keeps the plugin.xml files of bundles/ in step with the build.

    python3 eclipse/entries.py [-apply] [--classes MODULE=DIR ...]

Declarations of entry classes that are not in the build yet stay in plugin.xml as comments starting with
"NOT IN THE BUILD YET". This lists, per bundle, the declared classes missing from the build (an error: the
start would log a class-not-found) and the waiting declarations whose classes are now in the build; with -apply
it turns those on (removes their comment markers). The build is 001_rnz/target/classes and
002_payroll/target/classes (after mvn package), or the folders given with --classes (e.g. the javac checker's).
"""
import os
import re
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import layout  # noqa: E402

WAITING = re.compile(r'([ \t]*)<!-- NOT IN THE BUILD YET\n(.*?)\n[ \t]*-->\n', re.S)
CLASS_ATTR = re.compile(r'\b(?:class|delegate|contributorClass)="([\w.$]+)"')


def built_classes(class_dirs):
    names = set()
    for d in class_dirs.values():
        for rel, _ in layout.files_under(d):
            if rel.endswith('.class'):
                names.add(rel[:-6].replace('/', '.'))
    return names


def main(argv):
    apply = '-apply' in argv
    class_dirs = layout.class_dirs(argv)
    built = built_classes(class_dirs)
    errors = 0
    for bid in sorted(layout.PACKAGES):
        path = os.path.join(layout.ROOT, 'bundles', bid, 'plugin.xml')
        if not os.path.exists(path):
            continue
        with open(path, encoding='utf-8') as f:
            text = f.read()
        active = WAITING.sub('', text)
        for cls in sorted(set(CLASS_ATTR.findall(active))):
            if cls not in built and not cls.startswith('org.eclipse.'):
                print('%s: declared but not in the build: %s' % (bid, cls))
                errors += 1
        ready = []

        def turn_on(m):
            classes = [c for c in CLASS_ATTR.findall(m.group(2)) if not c.startswith('org.eclipse.')]
            if classes and all(c in built for c in classes):
                ready.append(classes)
                return m.group(2) + '\n'
            return m.group(0)
        new_text = WAITING.sub(turn_on, text)
        waiting = [c for m in WAITING.finditer(new_text) for c in CLASS_ATTR.findall(m.group(2))
                   if not c.startswith("org.eclipse.")]
        for classes in ready:
            print('%s: %s %s' % (bid, 'turned on' if apply else 'in the build now, can be turned on:', ', '.join(classes)))
        for c in waiting:
            print('%s: waiting for %s' % (bid, c))
        if apply and ready:
            with open(path, 'w', encoding='utf-8') as f:
                f.write(new_text)
    return 1 if errors else 0


if __name__ == '__main__':
    sys.exit(main(sys.argv[1:]))
