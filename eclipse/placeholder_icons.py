#!/usr/bin/env python3
"""Writes the blank (plain grey) placeholder icons that the plug-ins name, into bundles/<id>/icons/.

    python3 eclipse/placeholder_icons.py

The code and plugin.xml files name the icons; the originals are not in the repository. Each placeholder
is a plain grey GIF (or PNG), so that toolbar buttons can be seen, of the size the code expects: 16x16, the wizard images of
payrollconfigurator's icons/52/ 52x52. Existing files are kept; -force writes them anew.
"""
import os
import struct
import sys
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))

ICONS = {
    'com.sap.rnz.rcp': ['icons/columns.gif', 'icons/sorter.gif', 'icons/filter.gif'],
    'com.sap.rnz.licenser': ['icons/licenser.gif'],
    'com.sap.rnz.payrollconfigurator': ['icons/enable/' + n for n in (
        'r3.gif', 'pin.gif', 'dates.gif', 'r3_write.gif', 'r3_twowaycompare.gif', 'addwagetype.gif',
        'groupbycountry.gif', 'groupbysystem.gif', 'changes.gif', 'additions.gif', 'deletions.gif',
        'collapseall.gif', 'collapseall2.gif', 'flatLayout.gif', 'hierarchicalLayout.gif', 'add.gif', 'edit.gif',
        'expandall.gif', 'expandall2.gif', 'filter.gif', 'shortcut.gif', 'empty.gif')]
        + ['icons/52/rule_obj.gif', 'icons/52/schema_obj.gif', 'icons/52/wage_type_obj.gif']
        + ['icons/full/obj16/repository_rep.gif', 'icons/full/obj16/bfolder_obj.gif'],
    'com.sap.rnz.payroll.debugger': ['icons/' + n for n in (
        'open_log.gif', 'filter.gif', 'az_sort.gif', 'info.gif', 'table1.gif', 'table0.gif', 'table11.gif',
        'view.gif', 'table_header.gif', 'disabled/table_header.gif', 'add.gif', 'disabled/add.gif', 'remove.gif',
        'disabled/remove.gif', 'change.gif', 'disabled/change.gif', 'nochange.gif', 'disabled/nochange.gif',
        'history.gif', 'sync.gif', 'removeall.gif', 'search.gif', 'period.gif', 'schema.gif', 'function.gif',
        'rule.gif', 'operation.gif', 'wagetype.gif', 'filter_op.gif', 'diff_add.GIF', 'diff_delete.GIF',
        'diff_change.GIF', 'h_expand.gif', 'h_collapse.gif')],
    'com.sap.rnz.payroll.player': ['icons/enabled/' + n for n in (
        'add.gif', 'az_sort.gif', 'change.gif', 'deselect_all.gif', 'diff_add.GIF', 'diff_change.GIF',
        'diff_delete.GIF', 'filter.gif', 'filter_op.gif', 'function.gif', 'h_collapse.gif', 'h_expand.gif',
        'history.gif', 'info.gif', 'input.gif', 'nav_go.gif', 'nav_pause.gif', 'nav_resume.gif', 'nav_stepinto.gif',
        'nav_stepover.gif', 'nav_stop.gif', 'nochange.gif', 'open.gif', 'open_log.gif', 'operation.gif',
        'output.gif', 'period.gif', 'processing.gif', 'remove.gif', 'removeall.gif', 'removeone.gif', 'rule.gif',
        'schema.gif', 'search.gif', 'select_all.gif', 'sync.gif', 'table1.gif', 'table11.gif', 'table2.gif',
        'table_header.gif', 'wagetype.gif')]
        + ['icons/disabled/' + n for n in (
        'add.gif', 'change.gif', 'deselect_all.gif', 'input.gif', 'nav_go.gif', 'nav_pause.gif', 'nav_resume.gif',
        'nav_stepinto.gif', 'nav_stepover.gif', 'nav_stop.gif', 'nochange.gif', 'open.gif', 'output.gif',
        'remove.gif', 'removeall.gif', 'removeone.gif', 'select_all.gif', 'table_header.gif')],
}


def placeholder_gif(width, height):
    """A GIF89a of one grey colour. The LZW stream sends a clear code before every two pixels,
    so that the codes stay 3 bits wide."""
    codes = []
    for i in range(width * height):
        if i % 2 == 0:
            codes.append(4)  # clear
        codes.append(0)
    codes.append(5)  # end of information
    bits, nbits, data = 0, 0, bytearray()
    for c in codes:
        bits |= c << nbits
        nbits += 3
        while nbits >= 8:
            data.append(bits & 0xFF)
            bits >>= 8
            nbits -= 8
    if nbits:
        data.append(bits & 0xFF)
    blocks = bytearray()
    for i in range(0, len(data), 255):
        chunk = data[i:i + 255]
        blocks += bytes([len(chunk)]) + chunk
    return (b'GIF89a' + struct.pack('<HHBBB', width, height, 0x80, 0, 0)
            + b'\x80\x80\x80\x00\x00\x00'
            + b'\x21\xf9\x04\x00\x00\x00\x00\x00'
            + b'\x2c' + struct.pack('<HHHHB', 0, 0, width, height, 0)
            + b'\x02' + bytes(blocks) + b'\x00\x3b')


def placeholder_png(width, height):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF)
    raw = b''.join(b'\x00' + b'\x80\x80\x80\xff' * width for _ in range(height))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def size_of(path):
    return (52, 52) if '/52/' in path else (16, 16)


def main():
    written = 0
    for bid, paths in ICONS.items():
        for rel in paths:
            target = os.path.join(ROOT, 'bundles', bid, rel)
            if os.path.exists(target) and '-force' not in sys.argv:
                continue
            os.makedirs(os.path.dirname(target), exist_ok=True)
            w, h = size_of(rel)
            with open(target, 'wb') as f:
                f.write(placeholder_png(w, h) if rel.lower().endswith('.png') else placeholder_gif(w, h))
            written += 1
    print('%d placeholder icons written' % written)


if __name__ == '__main__':
    main()
