#!/usr/bin/env bash
# Stand-in for the hot folder of an ABBYY FineReader recognition server (outside software): watches
# the input folder and, for each image put there, writes its text as <name>.txt into the output
# folder (empty when nothing is recognised), then removes the image. Recognition is handed on to
# tesseract (Debian package tesseract-ocr). Files whose names begin with '.' are not taken.
# Usage: abbyfolder.sh INPUT OUTPUT [LANGUAGES]   (the abbyfolder.input/output of rentario-abbyfolder.xml)
set -u
in=${1:?input folder}; out=${2:?output folder}; lang=${3:-eng}
mkdir -p "$in" "$out"
while sleep 1; do
	for f in "$in"/*; do
		[ -f "$f" ] || continue
		name=$(basename "$f"); name=${name%.*}
		tesseract "$f" "$out/.$name" -l "$lang" 2>/dev/null || : > "$out/.$name.txt"
		mv "$out/.$name.txt" "$out/$name.txt"
		rm -f "$f"
	done
done
