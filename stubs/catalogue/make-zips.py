#!/usr/bin/env python3
"""Writes contents/bookN.zip: each holds a document.dbx in the document form that the engine
stand-in (stubs/src/com/soltaren/hypermedia/core/CoreLib.java) reads. book1 is stored without
compression and has many pages, so that a download of it runs long enough to be seen and stopped."""
import zipfile
books = {
    "book1": ("Sea Animals", 0, [(f"Sea {n}", f"Page {n} of the sea book. The whale, the seal, the octopus and the crab "
                                   f"live in the sea; here the turtle number {n} swims past the reef and the kelp.")
                                  for n in range(1, 81)]),
    "book2": ("Counting Fun", 1, [("One", "One red apple."), ("Two", "Two blue birds."), ("Three", "Three green frogs.")]),
    "book3": ("Colors", 0, [("Red", "Red is the colour of the apple."), ("Blue", "Blue is the colour of the sky.")]),
    "book4": ("Shapes", 0, [("Circle", "A circle is round."), ("Square", "A square has four sides.")]),
    "book5": ("Letters A-Z", 1, [("A", "A is for apple."), ("B", "B is for ball.")]),
    "book6": ("Music Box", 0, [("Song", "The music box plays a song.")]),
    "book7": ("Weather", 0, [("Sun", "The sun is shining."), ("Rain", "The rain is falling.")]),
}
for book, (title, orientation, pages) in books.items():
    lines = ["hypermedia-document 3", "size 1024 768", f"orientation {orientation}",
             "toolbar bookmarks textsearch aspect contents", f"# {title}"]
    for name, text in pages:
        lines += [f"page {name}", "scenes 2", f"text {text}"]
    method = zipfile.ZIP_STORED if book == "book1" else zipfile.ZIP_DEFLATED
    with zipfile.ZipFile(f"contents/{book}.zip", "w", method) as z:
        z.writestr(zipfile.ZipInfo("document.dbx", (2024, 1, 1, 0, 0, 0)), "\n".join(lines) + "\n", compress_type=method)
