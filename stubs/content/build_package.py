#!/usr/bin/env python3
"""Builds the sample content package that the content server stand-in serves.

Usage: build_package.py OUTPUT_DIR
Writes OUTPUT_DIR/sample-1-1.zip: document.sqlite from schema.sql and sample.sql, the plugin, and
plain placeholder media (solid-colour PNG images, a second of silent WAV audio, and a video file
that is only a placeholder: tests give the player its length).
"""
import io, os, sqlite3, struct, sys, tempfile, wave, zipfile, zlib

HERE = os.path.dirname(os.path.abspath(__file__))


def png(rgb, size=64):
    row = b'\x00' + bytes(rgb) * size
    chunk = lambda kind, data: struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * size)) + chunk(b'IEND', b''))


def wav(seconds=1, rate=8000):
    out = io.BytesIO()
    with wave.open(out, 'wb') as w:
        w.setnchannels(1)
        w.setsampwidth(1)
        w.setframerate(rate)
        w.writeframes(b'\x80' * rate * seconds)
    return out.getvalue()


def database():
    with tempfile.TemporaryDirectory() as tmp:
        path = os.path.join(tmp, 'document.sqlite')
        db = sqlite3.connect(path)
        for name in ('schema.sql', 'sample.sql'):
            with open(os.path.join(HERE, name), encoding='utf-8') as f:
                db.executescript(f.read())
        db.commit()
        db.close()
        with open(path, 'rb') as f:
            return f.read()


def main(output):
    os.makedirs(output, exist_ok=True)
    files = {
        'document.sqlite': database(),
        'media/audio.wav': wav(),
        'media/video.mp4': b'placeholder video\n',
        'images/image1.png': png((200, 40, 40)),
        'images/image2.png': png((40, 160, 40)),
        'images/image3.png': png((40, 40, 200)),
    }
    with open(os.path.join(HERE, 'plugin', 'index.html'), 'rb') as f:
        files['plugin/index.html'] = f.read()
    with zipfile.ZipFile(os.path.join(output, 'sample-1-1.zip'), 'w', zipfile.ZIP_DEFLATED) as z:
        for name, data in sorted(files.items()):
            z.writestr(zipfile.ZipInfo(name, (2020, 1, 1, 0, 0, 0)), data)


if __name__ == '__main__':
    main(sys.argv[1])
