"""Points the class files given on the command line from the old support library at AndroidX, as the
Android build's jetifier does: every name android/support/v4/view/ViewPager in the constant pool becomes
androidx/viewpager/widget/ViewPager (the view-pager transformers were built against the old library)."""
import struct, sys

OLD, NEW = b'android/support/v4/view/ViewPager', b'androidx/viewpager/widget/ViewPager'
SIZES = {3: 4, 4: 4, 5: 8, 6: 8, 7: 2, 8: 2, 9: 4, 10: 4, 11: 4, 12: 4, 15: 3, 16: 2, 17: 4, 18: 4, 19: 2, 20: 2}

for path in sys.argv[1:]:
    data = open(path, 'rb').read()
    count = struct.unpack('>H', data[8:10])[0]
    out, pos, i = [data[:10]], 10, 1
    while i < count:
        tag = data[pos]
        if tag == 1:
            n = struct.unpack('>H', data[pos + 1:pos + 3])[0]
            text = data[pos + 3:pos + 3 + n].replace(OLD, NEW)
            out.append(bytes([1]) + struct.pack('>H', len(text)) + text)
            pos += 3 + n
        else:
            out.append(data[pos:pos + 1 + SIZES[tag]])
            pos += 1 + SIZES[tag]
        i += 2 if tag in (5, 6) else 1
    out.append(data[pos:])
    open(path, 'wb').write(b''.join(out))
